/*
 * Room table row for one order per contextKey, storing status, totals, item count, an idempotency
 * key and timestamps beside fields OpenOrderDraft shares.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "open_orders",
    indices = [
        Index(value = ["profileCode", "updatedAtEpochMs"]),
        Index(value = ["profileCode", "status"])
    ]
)
/**
 * totalMinor counts minor currency units, e.g. 1250 for 12.50 in a two-decimal currency.
 */
data class OpenOrderEntity(
    @PrimaryKey val contextKey: String,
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
