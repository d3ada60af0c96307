/*
 * Room table of pharmacy stock lots, each row holding a quantity and epoch-millisecond expiry per
 * product and lot code.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * This index is not unique, so several rows may share organization, site, product name and lot
 * code.
 */
@Entity(
    tableName = "pharmacy_local_lots",
    indices = [
        Index(value = ["organizationCode", "siteCode", "productName", "lotCode"])
    ]
)
data class PharmacyLocalLotEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val productName: String,
    val lotCode: String,
    val expiryEpochMs: Long,
    val quantity: Int,
    val createdAtEpochMs: Long
)
