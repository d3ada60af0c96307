/*
 * Inserts a local register through Room, binding eight entity fields to createQuery's placeholders
 * in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class LocalRegisterInsertAdapter : EntityInsertAdapter<LocalRegisterEntity>() {
  /**
   * OR IGNORE skips a conflicting row without an error, so an existing register keeps its stored
   * values.
   */
  protected override fun createQuery(): String =
    "INSERT OR IGNORE INTO `local_registers` (`id`,`organizationCode`,`siteCode`,`code`,`name`,`isDefault`,`active`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LocalRegisterEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.code)
    statement.bindText(5, entity.name)
    // isDefault and active are stored as 1 or 0; for example, a default, inactive register binds 1
    // and then 0.
    statement.bindLong(6, if (entity.isDefault) 1L else 0L)
    statement.bindLong(7, if (entity.active) 1L else 0L)
    statement.bindLong(8, entity.createdAtEpochMs)
  }
}
