/*
 * Room entity for one stock change of an item, with separate indexes so movements can be looked up
 * by item or by sale.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "stock_movements",
    indices = [
        Index(value = ["itemId"]),
        Index(value = ["saleId"])
    ]
)
/**
 * Unless given, sourceRef defaults to saleId, sourceType to SALE, locationId to an empty string
 * and signedQuantity to 0.
 */
data class StockMovementEntity(
    @PrimaryKey val id: String,
    val saleId: String,
    val itemId: String,
    val movementType: String,
    val quantity: Int,
    val createdAtEpochMs: Long,
    val sourceType: String = "SALE",
    val sourceRef: String = saleId,
    val locationId: String = "",
    val signedQuantity: Int = 0
)
