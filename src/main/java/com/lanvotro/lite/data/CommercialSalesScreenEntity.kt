package com.lanvotro.lite.data

/**
 * Only the two display modes have defaults; every other field must be supplied.
 */
data class CommercialSalesScreenEntity(
    val id: String,
    val workspaceId: String,
    val profileCode: String,
    val enabled: Boolean,
    val isDefault: Boolean,
    val sortOrder: Int,
    val layoutMode: String = "TOP_MENU",
    val productDisplayMode: String = "GRID_WITH_IMAGE",
    val updatedAtEpochMs: Long
)
