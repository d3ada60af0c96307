/*
 * Saves a SyncCursorEntity into sync_cursors through Room with INSERT OR REPLACE. Writing a cursor
 * whose key clashes with a stored row replaces that row.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncCursorInsertAdapter: EntityInsertAdapter<SyncCursorEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_cursors` (`scopeKey`,`opaqueCursor`,`lastServerSequence`,`resetRequired`,`updatedAtEpochMs`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncCursorEntity) {
        statement.bindText(1, entity.scopeKey)
        // opaqueCursor is stored as text, exactly as given, without being parsed.
        statement.bindText(2, entity.opaqueCursor)
        statement.bindLong(3, entity.lastServerSequence)
        // resetRequired is stored as 1 for true and 0 for false.
        statement.bindLong(4, if (entity.resetRequired) 1L else 0L)
        statement.bindLong(5, entity.updatedAtEpochMs)
    }
}
