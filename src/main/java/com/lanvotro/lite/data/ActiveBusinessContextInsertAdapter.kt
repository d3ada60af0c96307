/*
 * Maps ActiveBusinessContextEntity onto the active_business_contexts table for Room inserts:
 * createQuery gives the SQL, and bind fills its nine placeholders for each entity. Because of OR
 * REPLACE, an insert that clashes on a unique or primary key replaces the stored row.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ActiveBusinessContextInsertAdapter : EntityInsertAdapter<ActiveBusinessContextEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `active_business_contexts` (`id`,`organizationCode`,`siteCode`,`profileCode`,`contextType`,`contextRef`,`contextLabel`,`payloadJson`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ActiveBusinessContextEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.profileCode)
    statement.bindText(5, entity.contextType)
    statement.bindText(6, entity.contextRef)
    statement.bindText(7, entity.contextLabel)
    // payloadJson goes in as plain text, and nothing here parses it.
    statement.bindText(8, entity.payloadJson)
    statement.bindLong(9, entity.updatedAtEpochMs)
  }
}
