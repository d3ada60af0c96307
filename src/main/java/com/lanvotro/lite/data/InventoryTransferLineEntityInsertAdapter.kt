/*
 * Writes one line of an inventory transfer as a row of inventory_transfer_lines, linked to its
 * header by transferId. An insert that conflicts on a key aborts.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class InventoryTransferLineEntityInsertAdapter() : EntityInsertAdapter<InventoryTransferLineEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `inventory_transfer_lines` (`id`,`transferId`,`itemId`,`quantity`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: InventoryTransferLineEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.transferId)
        statement.bindText(3, entity.itemId)
        // The Int quantity widens to Long with no loss; 12 binds as 12L.
        statement.bindLong(4, entity.quantity.toLong())
    }
}
