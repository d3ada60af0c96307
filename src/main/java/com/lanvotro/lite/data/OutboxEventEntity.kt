/*
 * Room row for a locally queued event, with a JSON payload and an idempotency key.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row built without a state gets LOCAL_ONLY.
 */
@Entity(tableName = "outbox_events")
data class OutboxEventEntity(
    @PrimaryKey val id: String,
    val eventType: String,
    val sourceId: String,
    val idempotencyKey: String,
    val payloadJson: String,
    val state: String = "LOCAL_ONLY",
    val createdAtEpochMs: Long,
)
