/*
 * Writes a control reporting configuration entity into the control_reporting_config table through
 * Room: createQuery supplies a twelve-column insert, and bind fills its placeholders from the
 * entity in the same column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ControlReportingConfigInsertAdapter : EntityInsertAdapter<ControlReportingConfigEntity>() {
  /**
   * OR REPLACE means a row that clashes with an existing key or unique constraint replaces the
   * stored row instead of failing.
   */
  protected override fun createQuery(): String =
    "INSERT OR REPLACE INTO `control_reporting_config` (`id`,`organizationCode`,`siteCode`,`enabled`,`controlEmail`,`cancellationNotificationEnabled`,`dailyReportEnabled`,`dailyReportLocalTime`,`timezoneId`,`updatedByOperatorCode`,`updatedAtEpochMs`,`syncState`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ControlReportingConfigEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    // The three flags are stored as integers, so enabled = true binds 1 and false binds 0; each
    // index must stay aligned with its column in createQuery.
    statement.bindLong(4, if (entity.enabled) 1L else 0L)
    statement.bindText(5, entity.controlEmail)
    statement.bindLong(6, if (entity.cancellationNotificationEnabled) 1L else 0L)
    statement.bindLong(7, if (entity.dailyReportEnabled) 1L else 0L)
    statement.bindText(8, entity.dailyReportLocalTime)
    statement.bindText(9, entity.timezoneId)
    statement.bindText(10, entity.updatedByOperatorCode)
    statement.bindLong(11, entity.updatedAtEpochMs)
    statement.bindText(12, entity.syncState)
  }
}
