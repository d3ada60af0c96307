package com.lanvotro.lite.data

/**
 * Two events are equal only when every field matches, including createdAtEpochMs.
 */
data class AuditEventEntity(
    val id: String,
    val eventType: String,
    val sourceId: String,
    val message: String,
    val createdAtEpochMs: Long,
)
