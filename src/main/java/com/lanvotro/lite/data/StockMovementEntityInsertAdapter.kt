/*
 * Records one stock movement in stock_movements, with its item, type, source, location, and both
 * an unsigned and a signed quantity. An insert that conflicts on a key aborts.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class StockMovementEntityInsertAdapter() : EntityInsertAdapter<StockMovementEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `stock_movements` (`id`,`saleId`,`itemId`,`movementType`,`quantity`,`createdAtEpochMs`,`sourceType`,`sourceRef`,`locationId`,`signedQuantity`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: StockMovementEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.saleId)
        statement.bindText(3, entity.itemId)
        statement.bindText(4, entity.movementType)
        // quantity and signedQuantity are separate Int fields, both widened to Long and stored as
        // given. For example, a movement with quantity 5 and signedQuantity -5 keeps both values,
        // and nothing here derives one from the other.
        statement.bindLong(5, entity.quantity.toLong())
        statement.bindLong(6, entity.createdAtEpochMs)
        statement.bindText(7, entity.sourceType)
        statement.bindText(8, entity.sourceRef)
        statement.bindText(9, entity.locationId)
        statement.bindLong(10, entity.signedQuantity.toLong())
    }
}
