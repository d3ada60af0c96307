/*
 * Inserts one RegisterShiftEntity into register_shifts through Room. createQuery gives an INSERT
 * OR ABORT over fifteen columns, and bind copies the entity's identifying, opening and closing
 * fields into the placeholders in that order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RegisterShiftInsertAdapter: EntityInsertAdapter<RegisterShiftEntity>() {
    /**
     * OR ABORT turns a second insert with an existing key into an error, so this adapter only
     * creates shifts and never edits one.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `register_shifts` (`id`,`organizationCode`,`siteCode`,`registerCode`,`registerNameSnapshot`,`businessDate`,`sequenceNumber`,`status`,`openedAtEpochMs`,`openedByOperatorCode`,`openedByOperatorNameSnapshot`,`closedAtEpochMs`,`closedByOperatorCode`,`closedByOperatorNameSnapshot`,`note`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RegisterShiftEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        statement.bindText(4, entity.registerCode)
        statement.bindText(5, entity.registerNameSnapshot)
        statement.bindText(6, entity.businessDate)
        // sequenceNumber is widened to Long for bindLong.
        statement.bindLong(7, entity.sequenceNumber.toLong())
        statement.bindText(8, entity.status)
        statement.bindLong(9, entity.openedAtEpochMs)
        statement.bindText(10, entity.openedByOperatorCode)
        statement.bindText(11, entity.openedByOperatorNameSnapshot)
        // closedAtEpochMs is bound with bindLong, the same way as openedAtEpochMs, so the entity
        // must hold a Long value here.
        statement.bindLong(12, entity.closedAtEpochMs)
        statement.bindText(13, entity.closedByOperatorCode)
        statement.bindText(14, entity.closedByOperatorNameSnapshot)
        statement.bindText(15, entity.note)
    }
}
