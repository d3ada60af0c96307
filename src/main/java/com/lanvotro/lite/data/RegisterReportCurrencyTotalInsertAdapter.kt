/*
 * Inserts one RegisterReportCurrencyTotalEntity into register_report_currency_totals through Room.
 * bind fills the fourteen placeholders in the same order as the column list, starting with id,
 * reportId and currency.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RegisterReportCurrencyTotalInsertAdapter: EntityInsertAdapter<RegisterReportCurrencyTotalEntity>() {
    /**
     * Adding or moving a column means editing this list and the bind indices together. A mismatch
     * writes values into the wrong columns without any error.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `register_report_currency_totals` (`id`,`reportId`,`currency`,`saleCount`,`subtotalMinor`,`discountMinor`,`netMinor`,`taxMinor`,`salesMinor`,`expensesMinor`,`cashPaymentsMinor`,`cashExpensesMinor`,`expectedCashMinor`,`netPositionMinor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RegisterReportCurrencyTotalEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.reportId)
        statement.bindText(3, entity.currency)
        // saleCount is widened to Long. Fields 5 to 14 are passed without conversion, so they are
        // already Long.
        statement.bindLong(4, entity.saleCount.toLong())
        statement.bindLong(5, entity.subtotalMinor)
        statement.bindLong(6, entity.discountMinor)
        statement.bindLong(7, entity.netMinor)
        statement.bindLong(8, entity.taxMinor)
        statement.bindLong(9, entity.salesMinor)
        statement.bindLong(10, entity.expensesMinor)
        statement.bindLong(11, entity.cashPaymentsMinor)
        statement.bindLong(12, entity.cashExpensesMinor)
        statement.bindLong(13, entity.expectedCashMinor)
        statement.bindLong(14, entity.netPositionMinor)
    }
}
