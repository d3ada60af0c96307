/*
 * Writes an inventory location as one row of inventory_locations. It upserts with OR REPLACE and
 * maps the location's two flags to integers.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class InventoryLocationEntityInsertAdapter() : EntityInsertAdapter<InventoryLocationEntity>() {
    /**
     * The nine placeholders map one-to-one to the nine columns. Adding a column therefore needs
     * both a new placeholder and a bind at the next index.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `inventory_locations` (`id`,`organizationCode`,`siteCode`,`code`,`name`,`locationType`,`isDefault`,`active`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: InventoryLocationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        statement.bindText(4, entity.code)
        statement.bindText(5, entity.name)
        statement.bindText(6, entity.locationType)
        // SQLite has no boolean type, so true is stored as 1 and false as 0. For example,
        // isDefault = true binds 1L and active = false binds 0L.
        statement.bindLong(7, if (entity.isDefault) 1L else 0L)
        statement.bindLong(8, if (entity.active) 1L else 0L)
        statement.bindLong(9, entity.createdAtEpochMs)
    }
}
