package com.lanvotro.lite.sync.conflict

/**
 * Apply decision emitted by [ConflictEngine].
 */
sealed class ConflictDecision {
    object IgnoreRemoteLocalOnly : ConflictDecision()
    object AcceptRemote : ConflictDecision()
    object Noop : ConflictDecision()
    object KeepLocalAndRepush : ConflictDecision()
    /**
     * Reject and ManualConflict carry a readable reason; the other outcomes are singletons with no
     * data.
     */
    data class Reject(val reason: String) : ConflictDecision()
    data class ManualConflict(val reason: String) : ConflictDecision()
}
