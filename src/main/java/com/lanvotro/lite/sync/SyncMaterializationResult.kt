package com.lanvotro.lite.sync

/** Résultat de la matérialisation d'un changement sync. */
data class SyncMaterializationResult(
    val entityType: String,
    val idempotent: Boolean,
    val tombstone: Boolean,
)
