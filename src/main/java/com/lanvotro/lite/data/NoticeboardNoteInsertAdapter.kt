/*
 * Inserts NoticeboardNoteEntity rows into noticeboard_notes via Room with INSERT OR ABORT, so a
 * note whose unique or primary key already exists fails with a constraint error instead of
 * overwriting the stored note. bind sets the six parameters in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class NoticeboardNoteInsertAdapter : EntityInsertAdapter<NoticeboardNoteEntity>() {
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `noticeboard_notes` (`id`,`organizationCode`,`siteCode`,`title`,`body`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: NoticeboardNoteEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.organizationCode)
    statement.bindText(3, entity.siteCode)
    statement.bindText(4, entity.title)
    statement.bindText(5, entity.body)
    statement.bindLong(6, entity.createdAtEpochMs)
  }
}
