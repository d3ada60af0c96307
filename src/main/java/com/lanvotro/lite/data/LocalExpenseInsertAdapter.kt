/*
 * Inserts a local expense through Room; bind fills placeholders 1 to 10 of createQuery's statement
 * from the entity in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class LocalExpenseInsertAdapter : EntityInsertAdapter<LocalExpenseEntity>() {
  /**
   * OR ABORT makes a duplicate expense insert fail with an error rather than replace the earlier
   * one.
   */
  protected override fun createQuery(): String =
    "INSERT OR ABORT INTO `local_expenses` (`id`,`organizationCode`,`siteCode`,`label`,`category`,`amountMinor`,`currency`,`createdAtEpochMs`,`accountId`,`registerCode`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LocalExpenseEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.label)
    statement.bindText(5, entity.category)
    statement.bindLong(6, entity.amountMinor)
    statement.bindText(7, entity.currency)
    statement.bindLong(8, entity.createdAtEpochMs)
    // accountId and registerCode come last, after the timestamp, matching their column positions
    // in createQuery.
    statement.bindText(9, entity.accountId)
    statement.bindText(10, entity.registerCode)
  }
}
