package com.lanvotro.lite.data

/**
 * Holds the draft's context fields but no repeatedItemIds; equality also compares timestamps and
 * status.
 */
data class OpenOrderEntity(
    val contextKey: String,
    val profileCode: String,
    val contextType: String,
    val contextRef: String,
    val contextLabel: String,
    val status: String,
    val currency: String,
    val totalMinor: Long,
    val itemCount: Int,
    val specializedPayloadJson: String,
    val note: String,
    val checkoutIdempotencyKey: String,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
