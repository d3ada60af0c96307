package com.lanvotro.lite.data

import android.content.Context
import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
        context: Context,
        private val authRepository: AuthRepository
    ) {
        private val db = WoloDatabase.getInstance(context)
        val dao: WoloDao = db.wolo()
        private val criticalWriteMutex = Mutex()

        suspend fun inventoryLocationsNow(): List<InventoryLocationEntity> {
            // Bootstrap runs before the query so the read sees the inventory setup.
            ensureInventoryBootstrap()
            return dao.inventoryLocationsNow()
        }

        suspend fun inventoryBalancesNow(): List<InventoryBalanceRow> {
            ensureInventoryBootstrap()
            return dao.inventoryBalancesNow()
        }

        suspend fun lowStockItemsNow(): List<LowStockAlertItem> {
            ensureInventoryBootstrap()
            val balances = dao.inventoryBalancesNow()
            // Quantities are summed across all locations, e.g. 3 in one location and 2 in another
            // give 5.
            val totalsByItem = balances.groupBy { it.itemId }.mapValues { (_, rows) -> rows.sumOf { it.quantity } }
            return dao.activeStockTrackedCatalogNow()
                .asSequence()
                .filter {
                    it.organizationCode == localOrganizationCode &&
                        it.siteCode == localSiteCode
                }
                .mapNotNull { item ->
                    // Items without a separate stock item are tracked under their own id.
                    val itemId = item.stockItemId.ifBlank { item.id }
                    // An item with no balance rows counts as zero stock, so it always alerts
                    // because the minimum is never negative.
                    val total = totalsByItem[itemId] ?: 0
                    // A negative minimum counts as zero, so such an item alerts only when its
                    // total is zero or below.
                    val minimum = item.minimumStockQuantity.coerceAtLeast(0)
                    // A total equal to the minimum also alerts.
                    if (total <= minimum) {
                        LowStockAlertItem(item.id, item.designation, total, minimum)
                    } else {
                        null
                    }
                }
                .sortedWith(
                    compareBy<LowStockAlertItem> { it.quantity }
                        .thenBy { it.itemDesignation.lowercase() }
                )
                .toList()
        }

        suspend fun inventoryQuantityNow(itemId: String, locationId: String): Int? =
            dao.inventoryQuantityNow(itemId, locationId)

        suspend fun saveInventoryLocation(
            id: String,
            organizationCode: String,
            siteCode: String,
            code: String,
            name: String,
            locationType: String,
            isDefault: Boolean,
            operatorCode: String
        ): String {
            // Input is checked before taking the lock, so invalid calls never wait on it.
            require(organizationCode.isNotBlank()) { "Organisation requise" }
            require(siteCode.isNotBlank()) { "Site requis" }
            require(code.isNotBlank()) { "Code dÃ©pÃ´t requis" }
            require(name.isNotBlank()) { "Nom dÃ©pÃ´t requis" }
            require(locationType in setOf("WAREHOUSE", "SHOP", "KITCHEN", "MOBILE", "OTHER")) { "Type dÃ©pÃ´t invalide" }
            // The mutex runs one critical write at a time in this repository, and the transaction
            // keeps the location save all-or-nothing.
            return criticalWriteMutex.withLock {
                db.withTransaction {
                    saveInventoryLocationTransaction(
                        id = id,
                        organizationCode = organizationCode,
                        siteCode = siteCode,
                        code = code,
                        name = name,
                        locationType = locationType,
                        isDefault = isDefault,
                        operatorCode = operatorCode
                    )
                }
            }
        }

    }
