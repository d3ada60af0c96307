package com.lanvotro.lite.data

/**
 * The amount is whole minor units in a Long, so it never needs floating-point rounding.
 */
data class DayClosureAdjustmentEntity(
    val id: String,
    val closureId: String,
    val currency: String,
    val amountMinor: Long,
    val reason: String,
    val operatorCode: String,
    val operatorNameSnapshot: String,
    val previousAdjustmentHash: String,
    val adjustmentHash: String,
    val createdAtEpochMs: Long
)
