/*
 * Writes an inventory transfer header as one row of inventory_transfers. Its lines are written
 * separately by InventoryTransferLineEntityInsertAdapter, which carries the transferId. An insert
 * that conflicts on a key aborts.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class InventoryTransferEntityInsertAdapter() : EntityInsertAdapter<InventoryTransferEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `inventory_transfers` (`id`,`fromLocationId`,`toLocationId`,`status`,`note`,`operatorCode`,`createdAtEpochMs`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: InventoryTransferEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.fromLocationId)
        statement.bindText(3, entity.toLocationId)
        statement.bindText(4, entity.status)
        statement.bindText(5, entity.note)
        statement.bindText(6, entity.operatorCode)
        // Both timestamps are bound from the entity as given. This adapter sets neither, so
        // callers must supply createdAtEpochMs and updatedAtEpochMs.
        statement.bindLong(7, entity.createdAtEpochMs)
        statement.bindLong(8, entity.updatedAtEpochMs)
    }
}
