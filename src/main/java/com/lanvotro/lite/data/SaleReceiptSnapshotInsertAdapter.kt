/*
 * Saves a sale's receipt text snapshot through Room, binding its four fields to createQuery's
 * placeholders in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class SaleReceiptSnapshotInsertAdapter : EntityInsertAdapter<SaleReceiptSnapshotEntity>() {
  /**
   * OR REPLACE lets a snapshot whose key already exists be overwritten by the newer one.
   */
  protected override fun createQuery(): String =
    "INSERT OR REPLACE INTO `sale_receipt_snapshots` (`id`,`saleId`,`receiptText`,`createdAtEpochMs`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SaleReceiptSnapshotEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.saleId)
    statement.bindText(3, entity.receiptText)
    statement.bindLong(4, entity.createdAtEpochMs)
  }
}
