/*
 * Room entity recording one stock count for an item at a location: the system quantity before, the
 * counted quantity, their stored delta, reason and operator.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index serves queries filtering by location, then item, ordered by creation time;
 * queries on itemId alone cannot use it.
 */
@Entity(
    tableName = "inventory_reconciliations",
    indices = [
        Index(value = ["locationId", "itemId", "createdAtEpochMs"])
    ]
)
data class InventoryReconciliationEntity(
    @PrimaryKey val id: String,
    val locationId: String,
    val itemId: String,
    val systemQuantityBefore: Int,
    val countedQuantity: Int,
    val deltaQuantity: Int,
    val reason: String,
    val operatorCode: String,
    val createdAtEpochMs: Long
)
