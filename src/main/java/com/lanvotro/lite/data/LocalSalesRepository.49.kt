package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.domain.SalesProfile
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
) {
    // Serializes critical write sequences such as the inventory bootstrap.
    private val criticalWriteMutex = Mutex()

    suspend fun saveCatalogItem(
        id: String?,
        profile: SalesProfile,
        designation: String,
        baseUsdCents: Long,
        itemType: String,
        barcode: String,
        categoryId: String?,
        taxId: String?,
        stockTracked: Boolean,
        minimumStockQuantity: Int,
    ): String {
        require(designation.isNotBlank()) { "DÃ©signation requise" }
        require(baseUsdCents >= 0) { "Prix invalide" }
        require(itemType == "PRODUCT" || itemType == "SERVICE") { "Type article invalide" }

        // A null or blank id means a new item, e.g. "ABC-1a2b3c4d": three profile-name characters
        // and eight UUID characters.
        val itemId = id?.takeIf { it.isNotBlank() } ?: "${profile.name.take(3)}-${UUID.randomUUID().toString().take(8)}"
        // Read before the upsert so that variant, unit and packaging fields survive an edit, and
        // so the audit type tells creation from update.
        val existing = dao.catalogItemNow(itemId)
        val now = System.currentTimeMillis()
        val localOrganizationCode = getLocalOrganizationCode()
        val localSiteCode = getLocalSiteCode()
        val item = CatalogItemEntity(
            id = itemId,
            profileName = profile.name,
            designation = designation.trim(),
            priceUsdCents = baseUsdCents,
            itemType = itemType,
            barcode = barcode.trim().takeIf { it.isNotBlank() },
            active = true,
            localOrganizationCode = localOrganizationCode,
            localSiteCode = localSiteCode,
            categoryId = categoryId,
            taxId = taxId,
            stockTracked = itemType == "PRODUCT" && stockTracked,
            minimumStockQuantity = if (itemType == "PRODUCT" && stockTracked) minimumStockQuantity.coerceAtLeast(0) else 0,
            parentItemId = existing?.parentItemId ?: "",
            catalogRole = existing?.catalogRole ?: "SKU",
            variantSignature = existing?.variantSignature ?: "",
            baseUomCode = existing?.baseUomCode ?: "EA",
            sellUomCode = existing?.sellUomCode ?: "EA",
            stockItemId = existing?.stockItemId?.takeIf { it.isNotBlank() } ?: itemId,
            baseQuantityPerSaleUnit = existing?.baseQuantityPerSaleUnit ?: 1,
            packagingLabel = existing?.packagingLabel ?: "",
        )
        // The item and its audit event commit together or not at all.
        db.withTransaction {
            dao.upsertCatalogItem(item)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = if (existing == null) "CATALOG_ITEM_CREATED" else "CATALOG_ITEM_UPDATED",
                    referenceId = item.id,
                    payload = "${profile.name} / ${item.itemType} / ${item.designation}",
                    createdAt = now,
                )
            )
        }
        return item.id
    }

    suspend fun deactivateCatalogItem(id: String) {
        db.withTransaction {
            dao.deactivateCatalogItem(id)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = "CATALOG_ITEM_DEACTIVATED",
                    referenceId = id,
                    payload = "soft-delete",
                    createdAt = System.currentTimeMillis(),
                )
            )
        }
    }

    private fun localDefaultLocationId(): String =
        "${getLocalOrganizationCode()}::${getLocalSiteCode()}::MAIN"

    /**
     * Expects to run inside a transaction. It returns the existing default location for this
     * organization and site, or creates one with an id such as "ORG::SITE::MAIN".
     */
    private suspend fun ensureDefaultInventoryLocationTx(): InventoryLocationEntity {
        val existing = dao.defaultInventoryLocationNow(getLocalOrganizationCode(), getLocalSiteCode())
        if (existing != null) return existing
        val location = InventoryLocationEntity(
            id = localDefaultLocationId(),
            localOrganizationCode = getLocalOrganizationCode(),
            localSiteCode = getLocalSiteCode(),
            locationCode = "MAIN",
            designation = "DÃ©pÃ´t principal",
            locationType = "WAREHOUSE",
            active = true,
            isDefault = true,
            createdAt = System.currentTimeMillis(),
        )
        dao.upsertInventoryLocation(location)
        return location
    }

    suspend fun ensureInventoryBootstrap(): InventoryLocationEntity {
        // The lock is taken before the transaction so two callers cannot both see no default
        // location and both insert one.
        return criticalWriteMutex.withLock {
            db.withTransaction {
                ensureDefaultInventoryLocationTx()
            }
        }
    }

}
