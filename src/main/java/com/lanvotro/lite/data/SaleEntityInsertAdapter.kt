/*
 * Writes one sale header into local_sales across twenty-six columns. These cover totals, payment,
 * fx snapshot, discounts, customer snapshots and the register code. Lines, payments, stock
 * movements, cancellations, rate snapshots and specialized context are written by their own
 * adapters and refer back to the sale through saleId. An insert that conflicts on a key aborts.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SaleEntityInsertAdapter() : EntityInsertAdapter<SaleEntity>() {
    /**
     * The subtotal, discount, promotion, customer and register columns come after syncState, so
     * their binds run from 16 to 26. Each index below must match its position in this list.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `local_sales` (`id`,`idempotencyKey`,`profileCode`,`organizationCode`,`siteCode`,`operatorCode`,`currency`,`totalMinor`,`netTotalMinor`,`taxTotalMinor`,`paymentMethodCode`,`paymentAccountId`,`fxSnapshot`,`createdAtEpochMs`,`syncState`,`subtotalMinor`,`discountTotalMinor`,`checkoutMode`,`discountType`,`discountValue`,`promotionCode`,`customerId`,`customerNameSnapshot`,`customerPhoneSnapshot`,`customerEmailSnapshot`,`registerCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SaleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.idempotencyKey)
        statement.bindText(3, entity.profileCode)
        statement.bindText(4, entity.organizationCode)
        statement.bindText(5, entity.siteCode)
        statement.bindText(6, entity.operatorCode)
        statement.bindText(7, entity.currency)
        // Money fields ending in Minor are Longs bound unchanged. Nothing here checks how
        // totalMinor, netTotalMinor and taxTotalMinor relate to each other.
        statement.bindLong(8, entity.totalMinor)
        statement.bindLong(9, entity.netTotalMinor)
        statement.bindLong(10, entity.taxTotalMinor)
        statement.bindText(11, entity.paymentMethodCode)
        statement.bindText(12, entity.paymentAccountId)
        statement.bindText(13, entity.fxSnapshot)
        statement.bindLong(14, entity.createdAtEpochMs)
        statement.bindText(15, entity.syncState)
        statement.bindLong(16, entity.subtotalMinor)
        statement.bindLong(17, entity.discountTotalMinor)
        statement.bindText(18, entity.checkoutMode)
        statement.bindText(19, entity.discountType)
        // discountValue is a Long bound unchanged, and discountType is stored beside it as text.
        // How the two combine is not decided in this adapter.
        statement.bindLong(20, entity.discountValue)
        statement.bindText(21, entity.promotionCode)
        // The customer's name, phone and email are copied into the sale row as text alongside
        // customerId.
        statement.bindText(22, entity.customerId)
        statement.bindText(23, entity.customerNameSnapshot)
        statement.bindText(24, entity.customerPhoneSnapshot)
        statement.bindText(25, entity.customerEmailSnapshot)
        statement.bindText(26, entity.registerCode)
    }
}
