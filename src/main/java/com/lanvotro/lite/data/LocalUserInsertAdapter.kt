/*
 * Lets Room write LocalUserEntity rows into local_users, including credential and lockout fields:
 * createQuery gives an INSERT OR REPLACE over fourteen columns, and bind fills them by position. A
 * key clash replaces the whole row, so every column, failedLoginCount and lockedUntilEpochMs among
 * them, takes the entity's values, and an entity built without the current counters resets them.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class LocalUserInsertAdapter : EntityInsertAdapter<LocalUserEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `local_users` (`id`,`organizationCode`,`siteCode`,`username`,`displayName`,`roleId`,`active`,`createdAtEpochMs`,`credentialSaltB64`,`credentialHashB64`,`credentialIterations`,`failedLoginCount`,`lockedUntilEpochMs`,`credentialChangedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LocalUserEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.username)
    statement.bindText(5, entity.displayName)
    statement.bindText(6, entity.roleId)
    statement.bindLong(7, if (entity.active) 1L else 0L)
    statement.bindLong(8, entity.createdAtEpochMs)
    statement.bindText(9, entity.credentialSaltB64)
    statement.bindText(10, entity.credentialHashB64)
    // The Int fields are widened with toLong because the statement binds only longs, and the
    // widening cannot overflow.
    statement.bindLong(11, entity.credentialIterations.toLong())
    statement.bindLong(12, entity.failedLoginCount.toLong())
    statement.bindLong(13, entity.lockedUntilEpochMs)
    statement.bindLong(14, entity.credentialChangedAtEpochMs)
  }
}
