/*
 * Inserts an immutable day closure row through Room; createQuery lists fifteen columns, and bind
 * copies each entity field into the placeholder with the same position.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ImmutableDayClosureInsertAdapter : EntityInsertAdapter<ImmutableDayClosureEntity>() {
  /**
   * OR ABORT keeps an existing closure from being overwritten: a conflicting insert raises an
   * error and leaves the stored row as it was.
   */
  protected override fun createQuery(): String =
    "INSERT OR ABORT INTO `immutable_day_closures` (`id`,`organizationCode`,`siteCode`,`registerCode`,`registerNameSnapshot`,`businessDate`,`fromEpochMs`,`toEpochMs`,`status`,`operatorCode`,`operatorNameSnapshot`,`previousClosureHash`,`closureHash`,`reportText`,`closedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ImmutableDayClosureEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.registerCode)
    statement.bindText(5, entity.registerNameSnapshot)
    statement.bindText(6, entity.businessDate)
    // fromEpochMs and toEpochMs bind as Long values, while businessDate above is stored as text.
    statement.bindLong(7, entity.fromEpochMs)
    statement.bindLong(8, entity.toEpochMs)
    statement.bindText(9, entity.status)
    statement.bindText(10, entity.operatorCode)
    statement.bindText(11, entity.operatorNameSnapshot)
    // Both hashes and reportText are stored exactly as the entity holds them; this adapter
    // computes none of them.
    statement.bindText(12, entity.previousClosureHash)
    statement.bindText(13, entity.closureHash)
    statement.bindText(14, entity.reportText)
    statement.bindLong(15, entity.closedAtEpochMs)
  }
}
