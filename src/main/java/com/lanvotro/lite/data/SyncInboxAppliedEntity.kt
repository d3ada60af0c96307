/*
 * Room table with one row per applied inbox change, keyed by its server sequence number.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "sync_inbox_applied",
    indices = [
        Index(value = ["entityType", "entityId"])
    ]
)
data class SyncInboxAppliedEntity(
    @PrimaryKey val serverSequence: Long,
    val entityType: String,
    val entityId: String,
    val organizationId: String,
    val siteId: String,
    val serverVersion: Long,
    val changeType: String,
    val payloadSha256: String,
    val appliedAtEpochMs: Long,
)
