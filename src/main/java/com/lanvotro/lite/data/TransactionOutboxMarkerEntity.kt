/*
 * Room entity for a table that holds at most one marker per entity type and id, since those two
 * columns together form the primary key.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index

/**
 * The two indexes support lookups filtered by organization, site and state, and scans by state
 * narrowed or ordered by change time.
 */
@Entity(
    tableName = "transaction_outbox_markers",
    primaryKeys = ["entityType", "entityId"],
    indices = [
        Index(value = ["organizationId", "siteId", "state"]),
        Index(value = ["state", "changedAtEpochMs"])
    ]
)
data class TransactionOutboxMarkerEntity(
    val entityType: String,
    val entityId: String,
    val generation: Long,
    val organizationId: String,
    val siteId: String,
    val actorUserId: String,
    val operationType: String,
    val state: String,
    val changedAtEpochMs: Long,
    val lastOperationId: String,
    val lastError: String,
)
