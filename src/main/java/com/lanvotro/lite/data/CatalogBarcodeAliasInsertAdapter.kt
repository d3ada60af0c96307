/*
 * Writes a CatalogBarcodeAliasEntity into catalog_barcode_aliases through Room. createQuery
 * supplies the SQL, and bind fills its five placeholders in column order.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CatalogBarcodeAliasInsertAdapter: EntityInsertAdapter<CatalogBarcodeAliasEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_barcode_aliases` (`id`,`itemId`,`barcode`,`label`,`active`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CatalogBarcodeAliasEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.itemId)
        statement.bindText(3, entity.barcode)
        statement.bindText(4, entity.label)
        // SQLite has no boolean type, so active is stored as 1 for true and 0 for false.
        statement.bindLong(5, if (entity.active) 1L else 0L)
    }
}
