/*
 * Writes one payment of a sale as a row of local_payments, tied to the sale by saleId. An insert
 * that conflicts on a key aborts.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class PaymentEntityInsertAdapter() : EntityInsertAdapter<PaymentEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `local_payments` (`id`,`saleId`,`mode`,`amountMinor`,`currency`,`accountId`,`paymentMethodId`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PaymentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.saleId)
        statement.bindText(3, entity.mode)
        // amountMinor is a Long and binds without conversion. Its position follows the column
        // list, so reordering either the list or these binds breaks the mapping.
        statement.bindLong(4, entity.amountMinor)
        statement.bindText(5, entity.currency)
        statement.bindText(6, entity.accountId)
        statement.bindText(7, entity.paymentMethodId)
    }
}
