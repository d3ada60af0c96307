/*
 * Result of pushing one outbox operation: Ack carries the server result JSON, while Retry,
 * Conflict and ReviewRequired add a code and a message, and their server JSON defaults to empty.
 */
package com.lanvotro.lite.sync

sealed class SyncPushOutcome {
    data class Ack(val serverResultJson: String) : SyncPushOutcome()
    data class Retry(val code: String, val message: String, val serverResultJson: String = "") : SyncPushOutcome()
    data class Conflict(val code: String, val message: String, val serverResultJson: String = "") : SyncPushOutcome()
    data class ReviewRequired(val code: String, val message: String, val serverResultJson: String = "") : SyncPushOutcome()
}
