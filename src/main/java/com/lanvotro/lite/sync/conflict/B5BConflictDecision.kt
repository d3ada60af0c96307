package com.lanvotro.lite.sync.conflict

/**
 * Apply decision emitted by [B5BConflictEngineV1].
 */
sealed class B5BConflictDecision {
    object IgnoreRemoteLocalOnly : B5BConflictDecision()
    object AcceptRemote : B5BConflictDecision()
    object Noop : B5BConflictDecision()
    object KeepLocalAndRepush : B5BConflictDecision()
    /**
     * Reject and ManualConflict carry a readable reason; the other outcomes are singletons with no
     * data.
     */
    data class Reject(val reason: String) : B5BConflictDecision()
    data class ManualConflict(val reason: String) : B5BConflictDecision()
}
