package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
) {
    suspend fun saveVariantDimension(parentItemId: String, name: String): String {
        require(name.isNotBlank()) { "Nom de variante requis" }
        val parent = dao.catalogItemNow(parentItemId) ?: error("Article parent introuvable")
        require(parent.catalogRole == "SKU") { "Les dimensions doivent \u00c3\u00aatre rattach\u00c3\u00a9es \u00c3\u00a0 l'article parent" }
        val dimensions = dao.variantDimensionsNow(parentItemId)
        // Checked before inserting, so five existing dimensions still allow a sixth.
        require(dimensions.size < 6) { "Maximum 6 dimensions de variante" }
        val cleanName = name.trim()
        // Duplicates are matched on the trimmed name, ignoring case.
        require(dimensions.none { it.name.equals(cleanName, ignoreCase = true) }) { "Cette dimension existe d\u00c3\u00a9j\u00c3\u00a0" }
        val dimension = VariantDimensionEntity(
            id = UUID.randomUUID().toString(),
            parentItemId = parentItemId,
            name = cleanName,
            position = (dimensions.maxOfOrNull { it.position } ?: 0) + 1,
        )
        // The dimension and its audit event are written together, so neither is kept without the
        // other.
        db.withTransaction {
            dao.upsertVariantDimension(dimension)
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    "VARIANT_DIMENSION_CREATED",
                    dimension.id,
                    "${parent.id} / ${dimension.name} / position=${dimension.position}",
                    System.currentTimeMillis(),
                ),
            )
        }
        return dimension.id
    }

    suspend fun saveVariantValue(dimensionId: String, value: String): String {
        require(value.isNotBlank()) { "Valeur de variante requise" }
        val values = dao.variantValuesNow(dimensionId)
        val cleanValue = value.trim()
        require(values.none { it.value.equals(cleanValue, ignoreCase = true) }) { "Cette valeur existe d\u00c3\u00a9j\u00c3\u00a0" }
        val variantValue = VariantValueEntity(
            id = UUID.randomUUID().toString(),
            dimensionId = dimensionId,
            value = cleanValue,
            sortOrder = (values.maxOfOrNull { it.sortOrder } ?: 0) + 1,
        )
        dao.upsertVariantValue(variantValue)
        return variantValue.id
    }

    suspend fun updateCatalogBaseUom(itemId: String, uomCode: String) {
        val item = dao.catalogItemNow(itemId) ?: error("Article introuvable")
        require(item.catalogRole != "PACKAGING") { "Le packaging h\u00c3\u00a9rite de l'unit\u00c3\u00a9 de stock du SKU source" }
        val uom = uomsNow().firstOrNull { it.code == uomCode } ?: error("Unit\u00c3\u00a9 inconnue")
        if (item.baseUomCode != uom.code) {
            // The unit may be re-saved unchanged at any time; switching to another unit is refused
            // once the item has any stock movement.
            require(dao.stockMovementCountForItem(item.id) == 0) { "Impossible de changer l'unit\u00c3\u00a9 de stock apr\u00c3\u00a8s des mouvements" }
        }
        // Stock unit is reset to the base unit with factor 1; a blank stockItemId falls back to
        // the item's own id.
        dao.upsertCatalogItem(
            item.copy(
                baseUomCode = uom.code,
                stockUomCode = uom.code,
                stockItemId = item.stockItemId.ifBlank { item.id },
                stockConversionFactor = 1,
            ),
        )
    }

}
