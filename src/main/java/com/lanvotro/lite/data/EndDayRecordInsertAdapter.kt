/*
 * Inserts an end day record through Room, binding the entity's eight fields to createQuery's
 * placeholders in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class EndDayRecordInsertAdapter : EntityInsertAdapter<EndDayRecordEntity>() {
  /**
   * OR ABORT makes a record whose key already exists fail with an error instead of being
   * overwritten.
   */
  protected override fun createQuery(): String =
    "INSERT OR ABORT INTO `end_day_records` (`id`,`organizationCode`,`siteCode`,`currency`,`salesMinor`,`expenseMinor`,`expectedCashMinor`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: EndDayRecordEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.currency)
    // The three amounts and the timestamp bind as Long values without any conversion.
    statement.bindLong(5, entity.salesMinor)
    statement.bindLong(6, entity.expenseMinor)
    statement.bindLong(7, entity.expectedCashMinor)
    statement.bindLong(8, entity.createdAtEpochMs)
  }
}
