package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.domain.SalesProfile
import java.util.UUID

class LocalSalesRepository(
    private val dao: WoloDao,
    private val db: WoloDatabase
) {
    suspend fun saveCatalogCategory(
        id: String?,
        profile: SalesProfile,
        name: String
    ): String {
        require(name.isNotBlank()) { "Nom catÃ©gorie requis" }
        // The row's updatedAt and the audit event share this one timestamp.
        val timestamp = System.currentTimeMillis()
        // A null or blank id creates a new category under a random UUID; any other id upserts that
        // row.
        val entity = CatalogCategoryEntity(
            id = id.takeIf { !it.isNullOrBlank() } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            profileCode = profile.name,
            name = name.trim(),
            active = true,
            updatedAt = timestamp
        )
        // The upsert and its audit row commit together, so a failed audit insert leaves no
        // unaudited category change.
        db.withTransaction {
            dao.upsertCatalogCategory(entity)
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    "CATALOG_CATEGORY_SAVED",
                    entity.id,
                    "${profile.name} / ${entity.name}",
                    timestamp
                )
            )
        }
        return entity.id
    }

    suspend fun deactivateCatalogCategory(id: String) {
        // Deactivation and its "soft-delete" audit event commit in one transaction.
        db.withTransaction {
            dao.deactivateCatalogCategory(id)
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    "CATALOG_CATEGORY_DEACTIVATED",
                    id,
                    "soft-delete",
                    System.currentTimeMillis()
                )
            )
        }
    }

    suspend fun uomsNow(): List<UnitOfMeasureEntity> {
        // Default units are inserted on every call before reading, so the returned list includes
        // them even on a fresh database.
        dao.insertUoms(defaultUoms())
        return dao.uomsNow()
    }

    suspend fun resolveCatalogCode(profile: SalesProfile, raw: String): CatalogItemEntity? {
        val clean = raw.trim()
        // Whitespace-only input returns null without querying.
        if (clean.isBlank()) return null
        // A barcode alias wins only if it points to an active item of the same profile; otherwise fall back to the legacy code.
        return dao.catalogBarcodeAliasNow(clean)?.let { alias -> dao.catalogItemNow(alias.itemId)?.takeIf { it.active && it.profileCode == profile.name } }
            ?: dao.catalogItemByLegacyCode(profile.name, clean)
    }

    suspend fun catalogChildrenNow(parentItemId: String): List<CatalogItemEntity> = dao.catalogChildrenNow(parentItemId)
    suspend fun variantDimensionsNow(parentItemId: String): List<VariantDimensionEntity> = dao.variantDimensionsNow(parentItemId)
    suspend fun variantValuesNow(dimensionId: String): List<VariantValueEntity> = dao.variantValuesNow(dimensionId)
    suspend fun catalogBarcodesNow(itemId: String): List<CatalogBarcodeAliasEntity> = dao.catalogBarcodesNow(itemId)

}
