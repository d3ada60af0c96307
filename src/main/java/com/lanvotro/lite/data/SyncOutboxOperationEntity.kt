/*
 * Defines the Room table of queued sync operations, one row per operationId, holding the JSON
 * payload, its state, attempt count, lease fields, last outcome and server result as plain
 * columns.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The last index leads with state, so queries filtering on state can also range-scan
 * nextAttemptAtEpochMs; the other two serve lookups by organization and site, or by entity.
 */
@Entity(
    tableName = "sync_outbox_operations",
    indices = [
        Index(value = ["organizationId", "siteId", "state"]),
        Index(value = ["entityType", "entityId"]),
        Index(value = ["state", "nextAttemptAtEpochMs"])
    ]
)
data class SyncOutboxOperationEntity(
    @PrimaryKey val operationId: String,
    val entityType: String,
    val entityId: String,
    val operationType: String,
    val organizationId: String,
    val siteId: String,
    val actorUserId: String,
    val baseVersion: Long?,
    val occurredAtClientEpochMs: Long,
    val schemaVersion: Int,
    val payloadJson: String,
    val payloadSha256: String,
    val state: String,
    val attemptCount: Int,
    val nextAttemptAtEpochMs: Long,
    val leaseToken: String,
    val leaseUntilEpochMs: Long,
    val lastOutcome: String,
    val lastErrorCode: String,
    val lastErrorMessage: String,
    val serverResultJson: String,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
)
