/*
 * Pulls one page of server changes for a scope and applies it to the local Room database. The
 * stored cursor for the scope supplies the opaque cursor sent to the transport and the last
 * applied server sequence. Retry and review outcomes from the transport are passed straight back
 * to the caller. A page is checked for order and then written inside one transaction: one inbox
 * receipt per change, materialization for receipts that are new, and the updated cursor. A reset
 * page only flags the cursor.
 */
package com.lanvotro.lite.sync

import androidx.room.withTransaction
import com.lanvotro.lite.data.SyncCursorEntity
import com.lanvotro.lite.data.SyncInboxAppliedEntity
import com.lanvotro.lite.data.WoloDao
import com.lanvotro.lite.data.WoloDatabase

class SyncPullEngine(
    private val database: WoloDatabase,
    private val dao: WoloDao,
    private val transport: SyncPullTransport = HttpsSyncPullTransport(),
) {
    /**
     * With no stored cursor, an empty cursor string and sequence 0 are used. Only
     * SyncMaterializationReviewException is turned into ReviewRequired; any other exception
     * reaches the caller.
     */
    suspend fun pullOnePage(
        config: SyncRuntimeConfig,
        scopeKey: String = DEFAULT_SCOPE_KEY,
        limit: Int = SyncWorkerPullCoordinator.DEFAULT_PAGE_LIMIT,
    ): SyncPullRunResult {
        val cursor = dao.syncCursorNow(scopeKey)
        val outcome = transport.pull(
            config = config,
            cursor = cursor?.opaqueCursor.orEmpty(),
            limit = limit,
        )
        return when (outcome) {
            is SyncPullOutcome.Retry -> SyncPullRunResult.Retry(outcome.code, outcome.message)
            is SyncPullOutcome.ReviewRequired -> SyncPullRunResult.ReviewRequired(outcome.code, outcome.message)
            is SyncPullOutcome.Page -> {
                val currentSequence = cursor?.lastServerSequence ?: 0L
                try {
                    applyPageAtomically(scopeKey, currentSequence, outcome.value)
                } catch (exception: SyncMaterializationReviewException) {
                    SyncPullRunResult.ReviewRequired(exception.code, exception.message ?: exception.code)
                }
            }
        }
    }

    private suspend fun applyPageAtomically(
        scopeKey: String,
        currentSequence: Long,
        page: SyncPullPage,
    ): SyncPullRunResult {
        // On reset, the opaque cursor is cleared and resetRequired is set, but lastServerSequence
        // keeps its old value. None of the page's changes are applied.
        if (page.resetRequired) {
            database.withTransaction {
                dao.upsertSyncCursor(
                    SyncCursorEntity(
                        scopeKey = scopeKey,
                        opaqueCursor = "",
                        lastServerSequence = currentSequence,
                        resetRequired = true,
                        updatedAtEpochMs = System.currentTimeMillis(),
                    )
                )
            }
            return SyncPullRunResult.ResetRequired
        }

        val sequences = page.changes.map { change -> change.serverSequence }
        // The order check runs before any write, so a page it rejects leaves the database
        // untouched.
        SyncPullReplayPolicy.validatePageOrder(sequences)
        var applied = 0
        var duplicates = 0
        val nextLastServerSequence = SyncPullReplayPolicy.nextLastServerSequence(currentSequence, sequences)

        database.withTransaction {
            page.changes.forEach { change ->
                if (change.serverSequence <= currentSequence) {
                    val priorReceipt = dao.syncInboxSequenceExists(change.serverSequence) == 1
                    SyncPullReplayPolicy.validateReplayOrNew(
                        sequence = change.serverSequence,
                        currentSequence = currentSequence,
                        alreadyApplied = priorReceipt,
                    )
                }
                val payloadHash = SyncPayload.sha256Hex(change.payloadJson)
                val receiptId = dao.insertSyncInboxApplied(
                    SyncInboxAppliedEntity(
                        serverSequence = change.serverSequence,
                        entityType = change.entityType,
                        entityId = change.entityId,
                        organizationId = change.organizationId,
                        siteId = change.siteId,
                        serverVersion = change.serverVersion,
                        changeType = change.changeType,
                        payloadSha256 = payloadHash,
                        appliedAtEpochMs = System.currentTimeMillis(),
                    )
                )
                // -1 means the receipt was already recorded, so the change counts as a duplicate
                if (receiptId == -1L) {
                    duplicates += 1
                } else {
                    // Only changes whose receipt insert did not return -1 are materialized and
                    // counted as applied.
                    SyncReferenceMaterializer(database, dao).materialize(change, payloadHash)
                    applied += 1
                }
            }
            // The cursor is written in the same transaction as the receipts. If any step throws,
            // the whole transaction rolls back, so the cursor never moves past changes that were
            // not stored.
            dao.upsertSyncCursor(
                SyncCursorEntity(
                    scopeKey = scopeKey,
                    opaqueCursor = page.nextCursor,
                    lastServerSequence = nextLastServerSequence,
                    resetRequired = false,
                    updatedAtEpochMs = System.currentTimeMillis(),
                )
            )
        }
        // The counts cover this page only. hasMore is passed through unchanged so the caller can
        // decide whether to pull again.
        return SyncPullRunResult.Applied(
            insertedCount = applied,
            duplicateCount = duplicates,
            nextCursor = page.nextCursor,
            lastServerSequence = nextLastServerSequence,
            hasMore = page.hasMore,
        )
    }

    companion object {
        const val DEFAULT_SCOPE_KEY: String = "default"
    }
}
