/*
 * Defines the Room table of sales screen profiles for each workspace, with enable and default
 * flags, a sort position and layout and display modes.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index rejects a second row with the same workspace and profile code, while the other
 * index supports listing a workspace's screens by sortOrder.
 */
@Entity(
    tableName = "commercial_sales_screens",
    indices = [
        Index(value = ["workspaceId", "sortOrder"]),
        Index(value = ["workspaceId", "profileCode"], unique = true)
    ]
)
data class CommercialSalesScreenEntity(
    @PrimaryKey val id: String,
    val workspaceId: String,
    val profileCode: String,
    val enabled: Boolean,
    val isDefault: Boolean,
    val sortOrder: Int,
    val layoutMode: String = "TOP_MENU",
    val productDisplayMode: String = "GRID_WITH_IMAGE",
    val updatedAtEpochMs: Long
)
