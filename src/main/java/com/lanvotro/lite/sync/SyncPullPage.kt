/*
 * One pulled page of changes, with its continuation cursor and flags.
 */
package com.lanvotro.lite.sync

data class SyncPullPage(
    val nextCursor: String,
    val hasMore: Boolean,
    val resetRequired: Boolean,
    val changes: List<SyncPullChange>
)
