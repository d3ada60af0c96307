/*
 * Stores a sale's JSON payload as one row of specialized_context, linked to the sale by saleId and
 * tagged with profileCode. An insert that conflicts on a key aborts.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SpecializedContextEntityInsertAdapter() : EntityInsertAdapter<SpecializedContextEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `specialized_context` (`id`,`saleId`,`profileCode`,`payloadJson`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SpecializedContextEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.saleId)
        statement.bindText(3, entity.profileCode)
        // The payload is written as text without any parsing.
        statement.bindText(4, entity.payloadJson)
    }
}
