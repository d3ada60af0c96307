/*
 * Writes an inventory reconciliation as one row of inventory_reconciliations. An insert that
 * conflicts on a key aborts rather than replacing an existing record.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class InventoryReconciliationEntityInsertAdapter() : EntityInsertAdapter<InventoryReconciliationEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `inventory_reconciliations` (`id`,`locationId`,`itemId`,`systemQuantityBefore`,`countedQuantity`,`deltaQuantity`,`reason`,`operatorCode`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: InventoryReconciliationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.locationId)
        statement.bindText(3, entity.itemId)
        // The three quantities are widened from Int to Long for bindLong, which keeps every value,
        // negatives included. For example, a deltaQuantity of -3 binds as -3L. The delta is stored
        // as given and is not recomputed from the other two quantities.
        statement.bindLong(4, entity.systemQuantityBefore.toLong())
        statement.bindLong(5, entity.countedQuantity.toLong())
        statement.bindLong(6, entity.deltaQuantity.toLong())
        statement.bindText(7, entity.reason)
        statement.bindText(8, entity.operatorCode)
        statement.bindLong(9, entity.createdAtEpochMs)
    }
}
