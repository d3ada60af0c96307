/*
 * Defines the closed set of outcomes a sync pull can report, so an exhaustive `when` over them
 * must handle every case.
 */
package com.lanvotro.lite.sync

sealed class SyncWorkerPullResult {
    data class Completed(
        val pagesApplied: Int,
        val insertedCount: Int,
        val duplicateCount: Int,
        val lastServerSequence: Long,
    ) : SyncWorkerPullResult()

    data class Retry(
        val code: String,
        val message: String,
    ) : SyncWorkerPullResult()

    data class ReviewRequired(
        val code: String,
        val message: String,
    ) : SyncWorkerPullResult()

    /**
     * Carries no data, so one shared instance stands for every reset outcome.
     */
    data object ResetRequired : SyncWorkerPullResult()

    data object MorePagesRemain : SyncWorkerPullResult()
}
