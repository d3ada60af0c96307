/*
 * Inserts one per-currency total row of a day closure through Room; createQuery names fourteen
 * columns, and bind fills each placeholder from the matching entity field in that order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class DayClosureCurrencyTotalInsertAdapter : EntityInsertAdapter<DayClosureCurrencyTotalEntity>() {
  /**
   * OR ABORT turns a duplicate-key insert into an error instead of replacing an earlier total.
   */
  protected override fun createQuery(): String =
    "INSERT OR ABORT INTO `day_closure_currency_totals` (`id`,`closureId`,`currency`,`saleCount`,`subtotalMinor`,`discountMinor`,`netMinor`,`taxMinor`,`salesMinor`,`expensesMinor`,`cashExpensesMinor`,`cashPaymentsMinor`,`expectedCashMinor`,`netPositionMinor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DayClosureCurrencyTotalEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.closureId)
    statement.bindText(3, entity.currency)
    // saleCount is widened to Long for bindLong, so 12 binds 12; the remaining amounts are already
    // Long and bind unchanged.
    statement.bindLong(4, entity.saleCount.toLong())
    statement.bindLong(5, entity.subtotalMinor)
    statement.bindLong(6, entity.discountMinor)
    statement.bindLong(7, entity.netMinor)
    statement.bindLong(8, entity.taxMinor)
    statement.bindLong(9, entity.salesMinor)
    statement.bindLong(10, entity.expensesMinor)
    statement.bindLong(11, entity.cashExpensesMinor)
    statement.bindLong(12, entity.cashPaymentsMinor)
    statement.bindLong(13, entity.expectedCashMinor)
    statement.bindLong(14, entity.netPositionMinor)
  }
}
