/*
 * Drives SyncPullEngine one page at a time for a scope, summing inserted and duplicate counts
 * across applied pages. It stops at the first page without more data, returning Completed, or at
 * the first Retry, ReviewRequired or ResetRequired, which carry no counts; after maxPages applied
 * pages with more still pending it returns MorePagesRemain.
 */
package com.lanvotro.lite.sync

import com.lanvotro.lite.data.WoloDao
import com.lanvotro.lite.data.WoloDatabase

/**
 * Orchestration page-par-page du pull.
 */
class SyncWorkerPullCoordinator(
    private val database: WoloDatabase,
    private val dao: WoloDao,
) {
    suspend fun run(
        config: SyncRuntimeConfig,
        scopeKey: String,
        maxPages: Int = DEFAULT_MAX_PAGES,
        pageLimit: Int = DEFAULT_PAGE_LIMIT,
    ): SyncWorkerPullResult {
        // Out-of-range limits throw IllegalArgumentException before any page is pulled; with
        // defaults a run makes at most 4 page requests with limit 50.
        require(maxPages in 1..16)
        require(pageLimit in 1..100)

        val engine = SyncPullEngine(database, dao)
        val committedBefore = dao.syncCursorNow(scopeKey)?.lastServerSequence ?: 0L
        var pages = 0
        var inserted = 0
        var duplicates = 0

        while (pages < maxPages) {
            when (val one = engine.pullOnePage(config, scopeKey, pageLimit)) {
                is SyncPullRunResult.Applied -> {
                    pages++
                    inserted += one.insertedCount
                    duplicates += one.duplicateCount
                    // lastServerSequence comes from the final page alone, while the counts cover
                    // every page of this run.
                    if (!one.hasMore) {
                        return SyncWorkerPullResult.Completed(
                            pagesApplied = pages,
                            insertedCount = inserted,
                            duplicateCount = duplicates,
                            lastServerSequence = one.lastServerSequence,
                        )
                    }
                }

                is SyncPullRunResult.Retry -> {
                    return SyncWorkerPullResult.Retry(one.code, one.message)
                }

                is SyncPullRunResult.ReviewRequired -> {
                    return SyncWorkerPullResult.ReviewRequired(one.code, one.message)
                }

                SyncPullRunResult.ResetRequired -> {
                    return SyncWorkerPullResult.ResetRequired
                }
            }
        }

        return SyncWorkerPullResult.MorePagesRemain
    }

    companion object {
        const val DEFAULT_MAX_PAGES = 4
        const val DEFAULT_PAGE_LIMIT = 50
    }
}
