package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a sale also deletes its movements, and inserting a movement whose saleId matches no
 * sale fails.
 */
@Entity(
    tableName = "stock_movements",
    foreignKeys = [
        ForeignKey(
            entity = SaleEntity::class,
            parentColumns = ["id"],
            childColumns = ["saleId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["saleId"]), Index(value = ["itemId"]), Index(value = ["sourceType", "sourceRef"])
    ]
)
/**
 * sourceRef defaults to saleId; signedQuantity defaults to 0 rather than to quantity.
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
