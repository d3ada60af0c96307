/*
 * Room row recording one audit event's type, source, message and creation time.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "audit_events")
data class AuditEventEntity(
    @PrimaryKey val id: String,
    val eventType: String,
    val sourceId: String,
    val message: String,
    val createdAtEpochMs: Long,
)
