/*
 * Turns a snapshot of sync recovery conditions into one recovery action, and offers stateless
 * checks for dropping the outbox, reset safety and retry delay. The decide checks run in a fixed
 * order: an unverified server generation change first, then network loss, then whether there is
 * work to resume.
 */
package com.lanvotro.lite.sync.resilience

import kotlin.ranges.coerceAtMost

object ResiliencePolicy {
    const val SCHEMA = "wolo-c6b6-resilience/1"
    const val MAX_BACKOFF_SECONDS = 900

    enum class RecoveryAction { NOOP, RETRY_NETWORK, RESUME_OUTBOX, REQUIRE_SERVER_RESTORE, BLOCK_UNSAFE_RESET }

    data class RecoveryState(
        val networkAvailable: Boolean,
        val pendingOutbox: Int,
        val processRestarted: Boolean,
        val serverGenerationChanged: Boolean,
        val serverRestoreVerified: Boolean,
    )

    fun decide(state: RecoveryState): RecoveryAction {
        require(state.pendingOutbox >= 0) { "pendingOutbox must be >= 0" }
        if (state.serverGenerationChanged && !state.serverRestoreVerified) {
            // An unverified generation change outranks network state. With pending entries, the
            // reset is blocked rather than only asking for a server restore.
            return if (state.pendingOutbox > 0) RecoveryAction.BLOCK_UNSAFE_RESET else RecoveryAction.REQUIRE_SERVER_RESTORE
        }
        if (!state.networkAvailable) return if (state.pendingOutbox > 0) RecoveryAction.RETRY_NETWORK else RecoveryAction.NOOP
        /**
         * Online with an empty outbox, a process restart still resumes the outbox; otherwise
         * nothing is done.
         */
        if (state.pendingOutbox <= 0 && !state.processRestarted) return RecoveryAction.NOOP
        return RecoveryAction.RESUME_OUTBOX
    }

    // Pending outbox entries are never dropped.
    fun mayDropPendingOutbox(pendingOutbox: Int): Boolean {
        require(pendingOutbox >= 0)
        return false
    }

    fun resetIsSafe(pendingOutbox: Int, encryptedBackupVerified: Boolean, serverRestoreVerified: Boolean): Boolean {
        require(pendingOutbox >= 0)
        return encryptedBackupVerified && serverRestoreVerified
    }

    // Exponential backoff (2^attempt seconds), capped at MAX_BACKOFF_SECONDS.
    fun boundedBackoffSeconds(attempt: Int): Int {
        require(attempt >= 0)
        // Clamping the attempt to 20 keeps the shift small. Attempt 9 gives 512 seconds, while
        // attempt 10 gives 1024, which is capped to 900.
        return (1L shl attempt.coerceAtMost(20)).coerceAtMost(MAX_BACKOFF_SECONDS.toLong()).toInt()
    }
}
