/*
 * Inserts a per-payment-method total of a day closure through Room, binding the five entity fields
 * to the statement's placeholders in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class DayClosurePaymentTotalInsertAdapter : EntityInsertAdapter<DayClosurePaymentTotalEntity>() {
  /**
   * OR ABORT makes a conflicting row raise an error rather than overwrite a stored total.
   */
  protected override fun createQuery(): String =
    "INSERT OR ABORT INTO `day_closure_payment_totals` (`id`,`closureId`,`currency`,`paymentMethodCode`,`amountMinor`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DayClosurePaymentTotalEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.closureId)
    statement.bindText(3, entity.currency)
    statement.bindText(4, entity.paymentMethodCode)
    statement.bindLong(5, entity.amountMinor)
  }
}
