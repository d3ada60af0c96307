/*
 * Room entity recording a fee for a named student, class and period, with an amount in minor
 * units, a currency and a paid flag.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index is not unique, so several fee rows may share a student and period within one
 * organization and site.
 */
@Entity(
    tableName = "school_local_fees",
    indices = [
        Index(value = ["organizationCode", "siteCode", "studentName", "period"])
    ]
)
data class SchoolLocalFeeEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val studentName: String,
    val className: String,
    val period: String,
    val amountMinor: Long,
    val currency: String,
    val paid: Boolean,
    val createdAtEpochMs: Long
)
