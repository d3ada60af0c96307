/*
 * Room entity for a transfer header between two locations; status is a free-form String, and
 * update time is kept apart from creation time.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These indexes serve lookups by source location, or by source plus destination, and by status
 * ordered by update time.
 */
@Entity(
    tableName = "inventory_transfers",
    indices = [
        Index(value = ["fromLocationId", "toLocationId"]),
        Index(value = ["status", "updatedAtEpochMs"])
    ]
)
data class InventoryTransferEntity(
    @PrimaryKey val id: String,
    val fromLocationId: String,
    val toLocationId: String,
    val status: String,
    val note: String,
    val operatorCode: String,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
