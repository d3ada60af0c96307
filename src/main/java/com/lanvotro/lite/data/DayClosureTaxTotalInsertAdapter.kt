/*
 * Inserts a per-tax total of a day closure through Room; bind fills the nine placeholders of
 * createQuery's statement in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class DayClosureTaxTotalInsertAdapter : EntityInsertAdapter<DayClosureTaxTotalEntity>() {
  /**
   * OR ABORT rejects a conflicting row with an error instead of replacing the stored one.
   */
  protected override fun createQuery(): String =
    "INSERT OR ABORT INTO `day_closure_tax_totals` (`id`,`closureId`,`currency`,`taxId`,`taxNameSnapshot`,`taxRateBps`,`netMinor`,`taxMinor`,`grossMinor`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DayClosureTaxTotalEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.closureId)
    statement.bindText(3, entity.currency)
    statement.bindText(4, entity.taxId)
    statement.bindText(5, entity.taxNameSnapshot)
    // taxRateBps is widened to Long for bindLong, so a rate of 1600 is stored as the integer 1600
    // with no scaling.
    statement.bindLong(6, entity.taxRateBps.toLong())
    statement.bindLong(7, entity.netMinor)
    statement.bindLong(8, entity.taxMinor)
    statement.bindLong(9, entity.grossMinor)
  }
}
