package com.lanvotro.lite.data

import java.util.UUID

class LocalSalesRepository(
    private val dao: WoloDao
) {
    // Validates a barcode, links it to a catalog item and stores it as a barcode alias.
    suspend fun saveCatalogBarcodeAlias(itemId: String, barcode: String, secondaryLabel: String): String {
        require(barcode.isNotBlank()) { "Code-barres requis" }
        val item = dao.catalogItemNow(itemId) ?: error("SKU introuvable")
        val cleanBarcode = barcode.trim()
        val existing = dao.catalogBarcodeAliasNow(cleanBarcode)
        // A barcode already linked to this same item passes, so saving it again updates it.
        require(existing == null || existing.itemId == item.id) { "Code-barres d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9 par un autre SKU" }
        // Reusing the existing id makes the upsert overwrite that alias instead of adding a
        // duplicate.
        val alias = CatalogBarcodeAliasEntity(
            id = existing?.id ?: UUID.randomUUID().toString(),
            itemId = item.id,
            barcode = cleanBarcode,
            label = secondaryLabel.trim().ifBlank { "Code secondaire" },
            isActive = true
        )
        dao.upsertCatalogBarcodeAlias(alias)
        return alias.id
    }
}
