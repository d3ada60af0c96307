/*
 * Saves a local customer through Room, binding nine entity fields into createQuery's placeholders
 * in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class LocalCustomerInsertAdapter : EntityInsertAdapter<LocalCustomerEntity>() {
  /**
   * OR REPLACE overwrites the stored customer when the key or a unique column already exists.
   */
  protected override fun createQuery(): String =
    "INSERT OR REPLACE INTO `local_customers` (`id`,`organizationCode`,`siteCode`,`customerCode`,`name`,`phone`,`email`,`createdAtEpochMs`,`active`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LocalCustomerEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.customerCode)
    statement.bindText(5, entity.name)
    statement.bindText(6, entity.phone)
    statement.bindText(7, entity.email)
    statement.bindLong(8, entity.createdAtEpochMs)
    // active is the last column here, after createdAtEpochMs, and is bound as 1 or 0.
    statement.bindLong(9, if (entity.active) 1L else 0L)
  }
}
