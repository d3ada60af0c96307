/*
 * Room table storing, for each entity in an organization and site, its server version, deletion
 * flag and payload SHA-256 hash.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "sync_entity_versions",
    primaryKeys = ["entityType", "entityId", "organizationId", "siteId"],
    indices = [
        Index(value = ["serverVersion"]),
        Index(value = ["organizationId", "siteId", "entityType"])
    ]
)
data class SyncEntityVersionEntity(
    val entityType: String,
    val entityId: String,
    val organizationId: String,
    val siteId: String,
    val serverVersion: Long,
    val tombstone: Boolean,
    val payloadSha256: String,
    val updatedAtEpochMs: Long,
)
