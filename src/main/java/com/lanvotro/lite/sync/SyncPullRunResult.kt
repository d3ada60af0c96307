/*
 * Outcome of a pull run: Applied reports inserted and duplicate counts with the new cursor,
 * sequence and paging flag, and ResetRequired carries no data.
 */
package com.lanvotro.lite.sync

sealed class SyncPullRunResult {
    data class Applied(
        val insertedCount: Int,
        val duplicateCount: Int,
        val nextCursor: String,
        val lastServerSequence: Long,
        val hasMore: Boolean
    ) : SyncPullRunResult()

    data object ResetRequired : SyncPullRunResult()

    data class ReviewRequired(val code: String, val message: String) : SyncPullRunResult()

    data class Retry(val code: String, val message: String) : SyncPullRunResult()
}
