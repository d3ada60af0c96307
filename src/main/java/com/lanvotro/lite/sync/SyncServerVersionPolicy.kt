/*
 * Decides whether an incoming server version may be materialized over the stored one: it throws
 * SyncMaterializationReviewException for invalid, older or conflicting versions and otherwise
 * reports whether the write is a repeat.
 */
package com.lanvotro.lite.sync

import com.lanvotro.lite.data.SyncEntityVersionEntity

object SyncServerVersionPolicy {
    fun evaluate(
        current: SyncEntityVersionEntity?,
        incomingVersion: Long,
        incomingPayloadSha256: String,
        incomingTombstone: Boolean,
    ): SyncVersionDecision {
        if (incomingVersion <= 0) {
            throw SyncMaterializationReviewException("INVALID_SERVER_VERSION", "serverVersion doit être strictement positif.")
        }
        if (current == null) return SyncVersionDecision(idempotent = false)
        if (incomingVersion < current.serverVersion) {
            throw SyncMaterializationReviewException("SERVER_VERSION_REGRESSION", "La version serveur est antérieure à la version déjà matérialisée.")
        }
        // Example: stored version 7; incoming 7 with the same hash and tombstone is idempotent, 7
        // with another hash collides, 6 regresses, 8 proceeds.
        if (incomingVersion == current.serverVersion) {
            if (current.payloadSha256 != incomingPayloadSha256 || current.tombstone != incomingTombstone) {
                throw SyncMaterializationReviewException("SERVER_VERSION_COLLISION", "Même serverVersion avec un état ou payload différent.")
            }
            return SyncVersionDecision(idempotent = true)
        }
        return SyncVersionDecision(idempotent = false)
    }
}
