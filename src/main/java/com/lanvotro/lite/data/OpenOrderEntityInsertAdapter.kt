/*
 * Upserts an open order into open_orders with OR REPLACE, so saving an order that conflicts on a
 * key replaces its row instead of failing. Its lines are stored separately through
 * OpenOrderLineEntityInsertAdapter.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class OpenOrderEntityInsertAdapter() : EntityInsertAdapter<OpenOrderEntity>() {
    /**
     * The fourteen placeholders match the fourteen columns in order. The bind indices below must
     * follow the same order, or values land in the wrong columns.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `open_orders` (`contextKey`,`profileCode`,`contextType`,`contextRef`,`contextLabel`,`status`,`currency`,`totalMinor`,`itemCount`,`specializedPayloadJson`,`note`,`checkoutIdempotencyKey`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OpenOrderEntity) {
        statement.bindText(1, entity.contextKey)
        statement.bindText(2, entity.profileCode)
        statement.bindText(3, entity.contextType)
        statement.bindText(4, entity.contextRef)
        statement.bindText(5, entity.contextLabel)
        statement.bindText(6, entity.status)
        statement.bindText(7, entity.currency)
        // totalMinor is already a Long and binds directly, while itemCount is an Int widened to
        // Long.
        statement.bindLong(8, entity.totalMinor)
        statement.bindLong(9, entity.itemCount.toLong())
        // The JSON payload is bound as plain text; no parsing or validation happens here.
        statement.bindText(10, entity.specializedPayloadJson)
        statement.bindText(11, entity.note)
        statement.bindText(12, entity.checkoutIdempotencyKey)
        statement.bindLong(13, entity.createdAtEpochMs)
        statement.bindLong(14, entity.updatedAtEpochMs)
    }
}
