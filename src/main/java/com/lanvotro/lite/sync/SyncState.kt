/*
 * String constants naming sync states; SyncStateMachine treats ACKED, CONFLICT and REVIEW_REQUIRED
 * as terminal.
 */
package com.lanvotro.lite.sync

object SyncState {
    const val PENDING = "PENDING"
    const val IN_FLIGHT = "IN_FLIGHT"
    const val ACKED = "ACKED"
    const val RETRY_WAIT = "RETRY_WAIT"
    const val CONFLICT = "CONFLICT"
    const val REVIEW_REQUIRED = "REVIEW_REQUIRED"
}
