/*
 * Checks server sequence numbers from a pulled page and computes the highest sequence seen so far.
 */
package com.lanvotro.lite.sync

object SyncPullReplayPolicy {
    fun validatePageOrder(sequences: List<Long>) {
        var previous: Long? = null
        // Each sequence must be greater than the one before it, so [3, 5, 5] fails on the second 5
        // with IllegalArgumentException.
        sequences.forEach { sequence ->
            require(previous == null || sequence > previous!!) {
                "Séquence pull non strictement croissante dans la page."
            }
            previous = sequence
        }
    }

    // A sequence at or below the current one is only accepted if it was already applied.
    fun validateReplayOrNew(
        sequence: Long,
        currentSequence: Long,
        alreadyApplied: Boolean
    ) {
        require(sequence > currentSequence || alreadyApplied) {
            "Replay serveur référence une séquence absente de l’inbox."
        }
    }

    fun nextLastServerSequence(currentSequence: Long, sequences: List<Long>): Long {
        // An empty list keeps the current value, and current 7 with [4, 9] gives 9.
        return maxOf(currentSequence, sequences.maxOrNull() ?: currentSequence)
    }
}
