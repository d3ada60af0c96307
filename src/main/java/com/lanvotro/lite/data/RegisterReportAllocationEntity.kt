/*
 * Room entity for register_report_allocations rows, each tying a report, currency and rule to a
 * stored rule name, percentageBps and amountMinor.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one allocation per report, currency and rule combination.
 */
@Entity(
    tableName = "register_report_allocations",
    indices = [
        Index(value = ["reportId", "currency", "ruleId"], unique = true)
    ]
)
data class RegisterReportAllocationEntity(
    @PrimaryKey val id: String,
    val reportId: String,
    val currency: String,
    val ruleId: String,
    val ruleNameSnapshot: String,
    val percentageBps: Int,
    val amountMinor: Long
)
