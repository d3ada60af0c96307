/*
 * Room table of register reports holding rendered text, time window, scope codes, name snapshots
 * and the reportHash and previousReportHash strings.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Unique indexes let reportKey, and the organization/site/register/date/type/sequence tuple, each
 * match at most one report; the first index supports organization-and-site lookups by creation
 * time.
 */
@Entity(
    tableName = "register_reports",
    indices = [
        Index(value = ["organizationCode", "siteCode", "createdAtEpochMs"]),
        Index(value = ["organizationCode", "siteCode", "registerCode", "businessDate", "reportType", "reportSequence"], unique = true),
        Index(value = ["reportKey"], unique = true)
    ]
)
data class RegisterReportEntity(
    @PrimaryKey val id: String,
    val reportKey: String,
    val reportType: String,
    val reportSequence: Int,
    val shiftId: String,
    val organizationCode: String,
    val siteCode: String,
    val registerCode: String,
    val registerNameSnapshot: String,
    val businessDate: String,
    val fromEpochMs: Long,
    val toEpochMs: Long,
    val operatorCode: String,
    val operatorNameSnapshot: String,
    val previousReportHash: String,
    val reportHash: String,
    val reportText: String,
    val createdAtEpochMs: Long,
)
