/*
 * Room entity for a production sector of one organization and site, holding its code, name,
 * printer and KDS device ids, an active flag and a sort order.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one sector per code within an organization and site, while codes
 * may repeat across sites.
 */
@Entity(
    tableName = "restaurant_production_sectors",
    indices = [
        Index(value = ["organizationCode", "siteCode", "active"]),
        Index(value = ["organizationCode", "siteCode", "code"], unique = true)
    ]
)
data class RestaurantProductionSectorEntity(
    @PrimaryKey
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val code: String,
    val name: String,
    val printerDeviceId: String,
    val kdsDeviceId: String,
    val active: Boolean,
    val sortOrder: Int,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
