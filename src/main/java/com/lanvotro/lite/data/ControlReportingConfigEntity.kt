/*
 * Room row of control-reporting settings for an organization and site, naming a control email and
 * a timezone.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A new row defaults to enabled, both notices on, a daily report at 07:00 local time and sync
 * state LOCAL_PENDING.
 */
@Entity(tableName = "control_reporting_config")
data class ControlReportingConfigEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val enabled: Boolean = true,
    val controlEmail: String,
    val cancellationNotificationEnabled: Boolean = true,
    val dailyReportEnabled: Boolean = true,
    val dailyReportLocalTime: String = "07:00",
    val timezoneId: String,
    val updatedByOperatorCode: String,
    val updatedAtEpochMs: Long,
    val syncState: String = "LOCAL_PENDING"
)
