/*
 * Rewrites an existing inventory_transfers row from an InventoryTransferEntity through Room,
 * matching the row by id. createQuery gives the UPDATE, and bind fills its nine placeholders.
 */
package com.lanvotro.lite.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class InventoryTransferUpdateAdapter: EntityDeleteOrUpdateAdapter<InventoryTransferEntity>() {
    /**
     * UPDATE OR ABORT stops the statement on a constraint clash. When no row has this id, nothing
     * changes and no error is raised.
     */
    protected override fun createQuery(): String = "UPDATE OR ABORT `inventory_transfers` SET `id` = ?,`fromLocationId` = ?,`toLocationId` = ?,`status` = ?,`note` = ?,`operatorCode` = ?,`createdAtEpochMs` = ?,`updatedAtEpochMs` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: InventoryTransferEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.fromLocationId)
        statement.bindText(3, entity.toLocationId)
        statement.bindText(4, entity.status)
        statement.bindText(5, entity.note)
        statement.bindText(6, entity.operatorCode)
        statement.bindLong(7, entity.createdAtEpochMs)
        statement.bindLong(8, entity.updatedAtEpochMs)
        // Placeholder 9 is the WHERE id and gets the same id as placeholder 1, so the key column
        // is set to its own value and never moves.
        statement.bindText(9, entity.id)
    }
}
