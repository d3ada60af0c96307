/*
 * Result of one transport pull: a page to apply, a retryable failure, or one needing review.
 */
package com.lanvotro.lite.sync

sealed class SyncPullOutcome {
    data class Page(val value: SyncPullPage) : SyncPullOutcome()
    data class Retry(val code: String, val message: String) : SyncPullOutcome()
    data class ReviewRequired(val code: String, val message: String) : SyncPullOutcome()
}
