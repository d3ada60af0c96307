package com.lanvotro.lite.sync.conflict

/**
 * C6-B5 deterministic conflict classes.
 */
enum class B5BConflictClass {
    /**
     * Append/reconcile only. Never last-write-wins.
     */
    IMMUTABLE_LEDGER,

    /**
     * Deterministic version tie-breaker; equal-version divergence is a manual conflict.
     */
    MASTER_DATA,

    /**
     * Server remains authoritative. Remote accepted without timestamp override.
     */
    SERVER_AUTHORITY,

    /**
     * Never sync remotely.
     */
    LOCAL_ONLY,
}
