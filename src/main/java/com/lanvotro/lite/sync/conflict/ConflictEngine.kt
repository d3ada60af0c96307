/*
 * Decides how a pulled remote record merges with its local copy, using the conflict class looked
 * up for the remote entity type. resolve first requires both records to share the expected
 * organization and site, entity type and record id. It then compares version, payload hash and
 * tombstone flag in a way that depends on the class. requirePushAllowed uses the same lookup to
 * block outgoing pushes.
 */
package com.lanvotro.lite.sync.conflict

/**
 * Deterministic resolver for sync conflicts.
 *
 * Important rules:
 * - Wall-clock timestamps are never used to override device truth.
 * - Ledgers are append/reconcile, never last-write-wins.
 * - LOCAL_ONLY entities are never pushed or mutated by remote pull.
 */
object ConflictEngine {

    /**
     * local is null when the device holds no copy. Any failed check throws
     * IllegalArgumentException before a decision is returned.
     */
    fun resolve(expectedScope: SyncScope, local: VersionedRecord?, remote: VersionedRecord): ConflictDecision {
        ScopeGuard.requireSameScope(expectedScope, remote)
        if (local != null) ScopeGuard.requireSameScope(expectedScope, local)
        // When local is null, both identity checks pass, so a first pull only needs the scope
        // check.
        require(local == null || local.entityType == remote.entityType) { "C6-B5 entity type mismatch" }
        require(local == null || local.recordId == remote.recordId) { "C6-B5 record identity mismatch" }

        return when (GlobalConflictMap.requireClass(remote.entityType)) {
            ConflictClass.LOCAL_ONLY -> ConflictDecision.IgnoreRemoteLocalOnly

            // Two existing ledger copies that differ in any of the three fields are rejected, not
            // overwritten. For example, local version 3 against remote version 4 gives Reject.
            ConflictClass.IMMUTABLE_LEDGER -> {
                if (local == null) ConflictDecision.AcceptRemote
                else if (local.version == remote.version && local.payloadHash == remote.payloadHash && local.tombstone == remote.tombstone) {
                    ConflictDecision.Noop
                } else {
                    ConflictDecision.Reject("Immutable ledger divergence: append/reconcile; never last-write-wins")
                }
            }

            // Remote wins whenever local is missing or differs in any field, even when local has
            // the higher version.
            ConflictClass.SERVER_AUTHORITY -> {
                // Remote server state supersedes any stale local cache. No wall-clock comparison is used.
                if (local != null && local.version == remote.version && local.payloadHash == remote.payloadHash && local.tombstone == remote.tombstone) {
                    ConflictDecision.Noop
                } else {
                    ConflictDecision.AcceptRemote
                }
            }

            ConflictClass.MASTER_DATA -> {
                when {
                    local == null -> ConflictDecision.AcceptRemote
                    // With local at version 5, remote version 7 gives AcceptRemote and remote
                    // version 3 gives KeepLocalAndRepush. Equal versions fall through to the
                    // content check.
                    remote.version > local.version -> ConflictDecision.AcceptRemote
                    remote.version < local.version -> ConflictDecision.KeepLocalAndRepush
                    remote.payloadHash == local.payloadHash && remote.tombstone == local.tombstone -> ConflictDecision.Noop
                    else -> ConflictDecision.ManualConflict("Equal-version master-data divergence")
                }
            }
        }
    }

    fun requirePushAllowed(entityType: String) {
        require(GlobalConflictMap.requireClass(entityType) != ConflictClass.LOCAL_ONLY) {
            "C6-B5 LOCAL_ONLY entity must never be pushed"
        }
    }
}
