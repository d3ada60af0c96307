/*
 * Defines the SQL and parameter binding that Room uses to add catalog item rows while leaving any
 * already conflicting row untouched. createQuery supplies a statement with 21 positional
 * placeholders, and bind fills them from one CatalogItemEntity. Each column's place in the list
 * must match the index passed to its bind call.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CatalogItemInsertIgnoreAdapter : EntityInsertAdapter<CatalogItemEntity>() {
    /**
     * Under OR IGNORE, an insert that breaks a uniqueness constraint is skipped without error, and
     * the stored row keeps its old values.
     */
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `catalog_items` (`id`,`profileCode`,`designation`,`baseUsdCents`,`itemType`,`barcode`,`active`,`organizationCode`,`siteCode`,`categoryId`,`taxId`,`stockTracked`,`minimumStockQuantity`,`parentItemId`,`catalogRole`,`variantSignature`,`baseUomCode`,`sellUomCode`,`stockItemId`,`baseQuantityPerSaleUnit`,`packagingLabel`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CatalogItemEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.profileCode)
        statement.bindText(3, entity.designation)
        statement.bindLong(4, entity.baseUsdCents)
        statement.bindText(5, entity.itemType)
        val barcode = entity.barcode
        // Barcode is the one value here checked for null; a null barcode is stored as SQL NULL at
        // position 6 rather than as text.
        if (barcode == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, barcode)
        }
        // Booleans are stored as integers: true binds 1 and false binds 0.
        statement.bindLong(7, if (entity.active) 1L else 0L)
        statement.bindText(8, entity.organizationCode)
        statement.bindText(9, entity.siteCode)
        statement.bindText(10, entity.categoryId)
        statement.bindText(11, entity.taxId)
        statement.bindLong(12, if (entity.stockTracked) 1L else 0L)
        statement.bindLong(13, entity.minimumStockQuantity.toLong())
        statement.bindText(14, entity.parentItemId)
        statement.bindText(15, entity.catalogRole)
        statement.bindText(16, entity.variantSignature)
        statement.bindText(17, entity.baseUomCode)
        statement.bindText(18, entity.sellUomCode)
        statement.bindText(19, entity.stockItemId)
        statement.bindLong(20, entity.baseQuantityPerSaleUnit.toLong())
        statement.bindText(21, entity.packagingLabel)
    }
}
