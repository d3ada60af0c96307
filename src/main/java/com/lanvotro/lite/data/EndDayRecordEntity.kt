/*
 * Room table row holding one end-of-day total of sales, expenses and expected cash for an
 * organization and site.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * No index here is unique, so a site can hold many records.
 */
@Entity(
    tableName = "end_day_records",
    indices = [
        Index(value = ["organizationCode", "siteCode", "createdAtEpochMs"])
    ]
)
/**
 * Amounts are in minor units of the stored currency, so 1999 in a two-decimal currency means
 * 19.99.
 */
data class EndDayRecordEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val currency: String,
    val salesMinor: Long,
    val expenseMinor: Long,
    val expectedCashMinor: Long,
    val createdAtEpochMs: Long,
)
