package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao
) {
    // Validates a variant SKU, checks its parent and dimension values, then stores the new
    // catalog row, its variant assignments, an optional barcode alias and an audit event.
    suspend fun createVariantSku(
        parentItemId: String,
        sku: String,
        designation: String,
        selectedValueIds: List<String>,
        priceUsdCentsOverride: Long?,
        barcode: String
    ): String {
        require(sku.isNotBlank()) { "SKU variante requis" }
        require(designation.isNotBlank()) { "D\u00c3\u00a9signation variante requise" }
        require(selectedValueIds.isNotEmpty()) { "S\u00c3\u00a9lectionnez au moins une valeur de variante" }
        val parent = dao.catalogItemNow(parentItemId) ?: error("Article parent introuvable")
        require(parent.catalogRole == "SKU") { "Parent de variante invalide" }
        val normalizedCode = sku.trim().uppercase()
        // Uniqueness uses the trimmed, uppercased code, so " ab1" collides with "AB1".
        require(dao.catalogItemNow(normalizedCode) == null) { "SKU d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9" }
        val dimensionsById = dao.variantDimensionsNow(parent.id).associateBy { it.id }
        // Repeated ids are dropped first so the size check below compares against unique ids only.
        val uniqueSelected = selectedValueIds.distinct()
        val values = dao.variantValuesByIds(uniqueSelected)
        require(values.size == uniqueSelected.size) { "Valeur de variante introuvable" }
        val pairs = values.map { value ->
            val dimension = dimensionsById[value.dimensionId] ?: error("Valeur non li\u00c3\u00a9e \u00c3\u00a0 cet article")
            dimension to value
        }
        // Two distinct values from the same dimension would pass the lookup, so this rejects them.
        require(pairs.map { it.first.id }.distinct().size == pairs.size) {
            "Une seule valeur par dimension"
        }
        // Sorting by dimension id makes the signature independent of selection order, so picking M
        // then Red or Red then M gives the same "name=value|name=value" string for the duplicate
        // check below.
        val signature = pairs.sortedBy { it.first.id }
            .joinToString("|") { "${it.first.name}=${it.second.value}" }
        require(dao.catalogVariantBySignature(parent.id, signature) == null) {
            "Cette combinaison de variante existe d\u00c3\u00a9j\u00c3\u00a0"
        }
        // A null or negative override falls back to the parent price, so -5 yields
        // parent.baseUsdCents.
        val effectivePrice = priceUsdCentsOverride?.takeIf { it >= 0 } ?: parent.baseUsdCents
        val variant = parent.copy(
            id = normalizedCode,
            name = designation.trim(),
            baseUsdCents = effectivePrice,
            barcode = barcode.trim().takeIf { it.isNotBlank() },
            discountEof = true,
            parentItemId = parent.id,
            catalogRole = "VARIANT",
            variantSignature = signature,
            baseUomCode = parent.baseUomCode,
            itemCode = normalizedCode,
            variantCount = 1,
            updatedAtLabel = ""
        )
        db.withTransaction {
            dao.upsertCatalogItem(variant)
            // Clears any rows left under this id so only the current pairs remain.
            dao.deleteVariantAssignments(variant.id)
            dao.upsertVariantAssignments(
                pairs.map { (dimension, value) ->
                    VariantAssignmentEntity(
                        id = UUID.randomUUID().toString(),
                        variantItemId = variant.id,
                        dimensionId = dimension.id,
                        valueId = value.id
                    )
                }
            )
            val barcodeValue = barcode.trim()
            if (barcodeValue.isNotBlank()) {
                val existing = dao.catalogBarcodeAliasNow(barcodeValue)
                // The variant and its assignments are already written, so this failure rolls the
                // whole transaction back. An alias already on this variant keeps its id.
                require(existing == null || existing.itemId == variant.id) { "Code-barres d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9" }
                dao.upsertCatalogBarcodeAlias(
                    CatalogBarcodeAliasEntity(
                        existing?.id ?: UUID.randomUUID().toString(),
                        variant.id,
                        barcodeValue,
                        "Code variante",
                        true
                    )
                )
            }
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    "VARIANT_SKU_CREATED",
                    variant.id,
                    "${parent.id} / $signature",
                    System.currentTimeMillis()
                )
            )
        }
        return variant.id
    }

}
