package com.lanvotro.lite.sync.conflict

/**
 * Deterministic conflict classes.
 */
enum class ConflictClass {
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
