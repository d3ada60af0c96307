/*
 * Lease and terminal checks over SyncState values, and a capped exponential retry delay with
 * per-operation jitter.
 */
package com.lanvotro.lite.sync

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object SyncStateMachine {
    private val terminal = setOf(SyncState.ACKED, SyncState.CONFLICT, SyncState.REVIEW_REQUIRED)

    fun canLease(state: String): Boolean = state == SyncState.PENDING || state == SyncState.RETRY_WAIT

    fun isTerminal(state: String): Boolean = state in terminal

    fun retryDelayMs(attemptCount: Int, operationId: String): Long {
        // Attempt 1 gives a 5 000 ms base; from attempt 9, 5 000 shl 8 exceeds the 900 000 cap, so
        // base stays 900 000.
        val exponent = (attemptCount.coerceIn(1, 16) - 1).coerceAtMost(8)
        val base = (5_000L shl exponent).coerceAtMost(15 * 60_000L)
        val digest = MessageDigest.getInstance("SHA-256").digest(operationId.toByteArray(StandardCharsets.UTF_8))
        val jitterRange = (base / 4L).coerceAtLeast(1L)
        // First two hash bytes (0..65 535) modulo base/4, so one id always gets the same jitter.
        val jitter = ((digest[0].toInt() and 0xff shl 8) or (digest[1].toInt() and 0xff)) % jitterRange
        return base + jitter
    }
}
