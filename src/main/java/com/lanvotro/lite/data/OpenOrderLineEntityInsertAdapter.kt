/*
 * Upserts one open-order line into open_order_lines. OR REPLACE lets a second save that conflicts
 * on a key overwrite the stored row instead of failing.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class OpenOrderLineEntityInsertAdapter() : EntityInsertAdapter<OpenOrderLineEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `open_order_lines` (`id`,`orderId`,`itemId`,`quantity`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OpenOrderLineEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.orderId)
        statement.bindText(3, entity.itemId)
        // The Int quantity widens to Long with no loss; 2 binds as 2L.
        statement.bindLong(4, entity.quantity.toLong())
    }
}
