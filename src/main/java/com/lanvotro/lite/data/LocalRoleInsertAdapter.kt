/*
 * Lets Room insert LocalRoleEntity rows into local_roles: createQuery returns the INSERT OR
 * REPLACE SQL and bind fills its seven parameters, so a key clash replaces the stored role.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class LocalRoleInsertAdapter : EntityInsertAdapter<LocalRoleEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `local_roles` (`id`,`organizationCode`,`siteCode`,`name`,`permissionsCsv`,`active`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LocalRoleEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.name)
    // permissionsCsv is written as a single text value, exactly as the entity holds it.
    statement.bindText(5, entity.permissionsCsv)
    statement.bindLong(6, if (entity.active) 1L else 0L)
    statement.bindLong(7, entity.createdAtEpochMs)
  }
}
