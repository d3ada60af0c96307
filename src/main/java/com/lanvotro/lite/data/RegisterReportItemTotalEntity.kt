/*
 * Room table row holding an item's quantity and minor-unit gross within one report and currency.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Unique index allows only one row per report, currency and item, whatever the id.
 */
@Entity(
    tableName = "register_report_item_totals",
    indices = [
        Index(value = ["reportId", "currency", "itemId"], unique = true)
    ]
)
data class RegisterReportItemTotalEntity(
    @PrimaryKey val id: String,
    val reportId: String,
    val currency: String,
    val itemId: String,
    val designationSnapshot: String,
    val itemTypeSnapshot: String,
    val quantity: Int,
    val grossMinor: Long,
)
