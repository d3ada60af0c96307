/*
 * Result of SyncServerVersionPolicy.evaluate; idempotent means the incoming version is already
 * materialized.
 */
package com.lanvotro.lite.sync

data class SyncVersionDecision(
    val idempotent: Boolean,
)
