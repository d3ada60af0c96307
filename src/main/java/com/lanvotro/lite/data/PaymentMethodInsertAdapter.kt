/*
 * Maps PaymentMethodEntity onto payment_methods for Room inserts: createQuery supplies an INSERT
 * OR REPLACE over ten columns, and bind fills them by 1-based index, so a clash on a unique or
 * primary key replaces the stored method.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class PaymentMethodInsertAdapter : EntityInsertAdapter<PaymentMethodEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `payment_methods` (`id`,`organizationCode`,`siteCode`,`code`,`name`,`methodType`,`accountId`,`isDefault`,`active`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PaymentMethodEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.code)
    statement.bindText(5, entity.name)
    statement.bindText(6, entity.methodType)
    // accountId is bound as text, and nothing here enforces a link to financial_accounts.
    statement.bindText(7, entity.accountId)
    statement.bindLong(8, if (entity.isDefault) 1L else 0L)
    statement.bindLong(9, if (entity.active) 1L else 0L)
    statement.bindLong(10, entity.createdAtEpochMs)
  }
}
