/*
 * Writes one sale line into local_sale_lines across twenty-three columns. These cover pricing,
 * tax, catalog snapshots, unit-of-measure conversion, stock linkage, discount and promotion. An
 * insert that conflicts on a key aborts.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SaleLineEntityInsertAdapter() : EntityInsertAdapter<SaleLineEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `local_sale_lines` (`id`,`saleId`,`itemId`,`designation`,`quantity`,`unitAmountMinor`,`lineAmountMinor`,`currency`,`itemType`,`taxId`,`taxNameSnapshot`,`taxRateBps`,`taxAmountMinor`,`netAmountMinor`,`catalogRoleSnapshot`,`variantSignatureSnapshot`,`sellUomCode`,`baseQuantityPerSaleUnit`,`stockItemId`,`baseStockQuantity`,`discountMinor`,`complimentaryQuantity`,`promotionCodeSnapshot`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SaleLineEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.saleId)
        statement.bindText(3, entity.itemId)
        statement.bindText(4, entity.designation)
        // The Int fields quantity, taxRateBps, baseQuantityPerSaleUnit, baseStockQuantity and
        // complimentaryQuantity are widened to Long without loss. For example, a quantity of 4
        // binds as 4L.
        statement.bindLong(5, entity.quantity.toLong())
        // unitAmountMinor and lineAmountMinor are bound as given. The line amount is not
        // recomputed here from the quantity and the unit amount.
        statement.bindLong(6, entity.unitAmountMinor)
        statement.bindLong(7, entity.lineAmountMinor)
        statement.bindText(8, entity.currency)
        statement.bindText(9, entity.itemType)
        statement.bindText(10, entity.taxId)
        statement.bindText(11, entity.taxNameSnapshot)
        statement.bindLong(12, entity.taxRateBps.toLong())
        // The tax and net amounts are stored as the entity carries them, next to the tax id, the
        // name snapshot and the rate. The row therefore holds the tax data the entity was built
        // with.
        statement.bindLong(13, entity.taxAmountMinor)
        statement.bindLong(14, entity.netAmountMinor)
        statement.bindText(15, entity.catalogRoleSnapshot)
        statement.bindText(16, entity.variantSignatureSnapshot)
        statement.bindText(17, entity.sellUomCode)
        // The conversion factor and the base stock quantity are stored side by side. This adapter
        // does not check that baseStockQuantity equals quantity times baseQuantityPerSaleUnit.
        statement.bindLong(18, entity.baseQuantityPerSaleUnit.toLong())
        statement.bindText(19, entity.stockItemId)
        statement.bindLong(20, entity.baseStockQuantity.toLong())
        statement.bindLong(21, entity.discountMinor)
        statement.bindLong(22, entity.complimentaryQuantity.toLong())
        statement.bindText(23, entity.promotionCodeSnapshot)
    }
}
