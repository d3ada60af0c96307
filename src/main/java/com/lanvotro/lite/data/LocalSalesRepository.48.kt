package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.Locale
import java.util.UUID

class LocalSalesRepository(private val db: WoloDatabase, private val dao: WoloDao) {
    suspend fun createPackagingSku(
        stockItemId: String,
        sku: String,
        label: String,
        baseQuantityPerSaleUnit: Int,
        sellUomCode: String,
        priceUsdCents: Long,
        barcode: String,
    ): String {
        require(sku.isNotBlank()) { "SKU packaging requis" }
        require(label.isNotBlank()) { "Libell\u00c3\u00a9 packaging requis" }
        // The factor is base units per sale unit, e.g. 24 means one sale unit stands for 24 units
        // of the source.
        require(baseQuantityPerSaleUnit > 0) { "Facteur de conversion invalide" }
        require(priceUsdCents >= 0L) { "Prix invalide" }

        val source = dao.catalogItemNow(stockItemId) ?: error("SKU source introuvable")
        require(source.itemType == "PRODUCT" && source.stockTracked) {
            "Le packaging doit consommer un produit suivi en stock"
        }
        // Packaging chains stay one level deep, so the factor always counts units of a stock SKU.
        require(source.catalogRole != "PACKAGING") {
            "Un packaging doit pointer vers un SKU de stock, pas vers un autre packaging"
        }

        // Locale.ROOT keeps the uppercased id independent of the device locale, and the uniqueness
        // check below runs on this normalized form.
        val normalizedSku = sku.trim().uppercase(Locale.ROOT)
        require(dao.catalogItemNow(normalizedSku) == null) { "SKU d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9" }
        val saleUom = uomsNow().firstOrNull { it.code == sellUomCode } ?: error("Unit\u00c3\u00a9 de vente inconnue")
        // Packaging rows point at the root stock item, falling back to the source itself.
        val rootId = source.parentItemId.ifBlank { source.id }
        // Every field not overridden here is inherited from the source item.
        val packaging = source.copy(
            id = normalizedSku,
            designation = "${source.designation} \u00c2\u00b7 ${label.trim()}",
            priceUsdCents = priceUsdCents,
            barcode = barcode.trim().ifBlank { null },
            stockTracked = true,
            parentItemId = rootId,
            catalogRole = "PACKAGING",
            saleUomCode = saleUom.code,
            sourceStockItemId = source.id,
            baseQuantityPerSaleUnit = baseQuantityPerSaleUnit,
            packagingLabel = label.trim(),
        )
        // Catalog row, barcode alias and audit entry commit together; a duplicate-barcode failure
        // inside rolls back the catalog upsert too.
        db.withTransaction {
            dao.upsertCatalogItem(packaging)
            if (barcode.isNotBlank()) {
                val normalizedBarcode = barcode.trim()
                val existing = dao.catalogBarcodeAliasNow(normalizedBarcode)
                // Re-adding a barcode already aliased to this same SKU is allowed, and reusing the
                // existing alias id makes the upsert replace that row.
                require(existing == null || existing.itemId == packaging.id) { "Code-barres d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9" }
                dao.upsertCatalogBarcodeAlias(
                    CatalogBarcodeAliasEntity(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        itemId = packaging.id,
                        barcode = normalizedBarcode,
                        label = label.trim(),
                        isPrimary = true,
                    ),
                )
            }
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = "PACKAGING_SKU_CREATED",
                    entityId = packaging.id,
                    detail = "${source.id} / factor=$baseQuantityPerSaleUnit / ${saleUom.code}",
                    createdAt = System.currentTimeMillis(),
                ),
            )
        }
        return packaging.id
    }

    suspend fun catalogImageUri(itemId: String): String =
        dao.catalogItemMediaNow(itemId)?.imageUri.orEmpty()

    suspend fun catalogImageUris(itemIds: List<String>): Map<String, String> {
        // An empty list skips the query; items without media are absent from the map.
        if (itemIds.isEmpty()) return emptyMap()
        return dao.catalogItemMediaForItems(itemIds.distinct()).associate { it.itemId to it.imageUri }
    }

    suspend fun saveCatalogItemImageUri(
        itemId: String,
        imageUri: String,
    ) {
        // A blank URI clears the image by deleting the row.
        if (imageUri.isBlank()) {
            dao.deleteCatalogItemMedia(itemId)
        } else {
            dao.upsertCatalogItemMedia(
                CatalogItemMediaEntity(
                    itemId = itemId,
                    imageUri = imageUri,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
        }
    }

}
