/*
 * Inserts a UnitOfMeasureEntity into uom_definitions through Room, binding id, code, name, family
 * and active to the five placeholders in that order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class UnitOfMeasureInsertAdapter: EntityInsertAdapter<UnitOfMeasureEntity>() {
    /**
     * OR IGNORE keeps an already stored row that clashes on a unique or primary key and drops the
     * new one without error.
     */
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `uom_definitions` (`id`,`code`,`name`,`family`,`active`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: UnitOfMeasureEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.code)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.family)
        statement.bindLong(5, if (entity.active) 1L else 0L)
    }
}
