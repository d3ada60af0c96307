package com.lanvotro.lite.data

/**
 * state defaults to "LOCAL_ONLY" when omitted, while createdAtEpochMs must always be supplied.
 */
data class OutboxEventEntity(
    val id: String,
    val eventType: String,
    val sourceId: String,
    val idempotencyKey: String,
    val payloadJson: String,
    val state: String = "LOCAL_ONLY",
    val createdAtEpochMs: Long,
)
