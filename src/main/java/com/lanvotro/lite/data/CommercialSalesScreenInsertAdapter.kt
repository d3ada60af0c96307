/*
 * Supplies Room with the SQL and bindings for saving a commercial sales screen row, replacing any
 * row that conflicts on a unique key. The nine values are bound by position in the same order as
 * the column list.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CommercialSalesScreenInsertAdapter : EntityInsertAdapter<CommercialSalesScreenEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `commercial_sales_screens` (`id`,`workspaceId`,`profileCode`,`enabled`,`isDefault`,`sortOrder`,`layoutMode`,`productDisplayMode`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CommercialSalesScreenEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.workspaceId)
        statement.bindText(3, entity.profileCode)
        // enabled and isDefault become 1 or 0, and sortOrder is an Int widened to Long.
        statement.bindLong(4, if (entity.enabled) 1L else 0L)
        statement.bindLong(5, if (entity.isDefault) 1L else 0L)
        statement.bindLong(6, entity.sortOrder.toLong())
        statement.bindText(7, entity.layoutMode)
        statement.bindText(8, entity.productDisplayMode)
        statement.bindLong(9, entity.updatedAtEpochMs)
    }
}
