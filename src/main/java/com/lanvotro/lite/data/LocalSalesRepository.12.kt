package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Restaurant production bootstrap and the read and save operations for the
// restaurant production configuration.
class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
    private val stockEngine: LocalStockEngine,
    private val productPhotoRepository: LocalProductPhotoRepository,
    private val appSettings: AppSettingsRepository,
    private val demoDataSeeder: DemoDataSeeder,
    private val deviceRuntimeClock: AndroidDeviceRuntimeClock,
    private val criticalWriteMutex: Mutex,
    private val externalBackupAutoTrigger: () -> Unit = {}
) {
    // Creates the default production config and default sectors when they are missing.
    // Must be called inside a transaction.
    private suspend fun ensureRestaurantProductionBootstrapTx() {
        val now = System.currentTimeMillis()
        // The ID is derived from organization and site, for example
        // "ORG::S1::RESTAURANT-PRODUCTION". Repeated bootstraps therefore upsert the same row
        // instead of adding new ones.
        val configId = getLocalOrganizationCode() + "::" + getLocalSiteCode() + "::RESTAURANT-PRODUCTION"
        // The defaults, with both flags true, are written only when no config exists. Saved flags
        // are never overwritten here.
        if (dao.restaurantProductionConfigNow(getLocalOrganizationCode(), getLocalSiteCode()) == null) {
            dao.upsertRestaurantProductionConfig(
                RestaurantProductionConfigEntity(
                    configId,
                    getLocalOrganizationCode(),
                    getLocalSiteCode(),
                    true,
                    true,
                    now
                )
            )
        }

        val existingSectors = dao.restaurantProductionSectorsNow(getLocalOrganizationCode(), getLocalSiteCode())
            .associateBy { it.code }
        val defaultSectors = listOf(
            Triple("GENERAL", "G\u00c3\u00a9n\u00c3\u00a9ral", 10),
            Triple("CUISINE", "Cuisine", 20),
            Triple("BAR", "Bar", 30),
            Triple("PIZZERIA", "Pizzeria", 40)
        )
        for ((code, name, sortOrder) in defaultSectors) {
            // Matching is by code only, so an existing sector keeps its name, order and flags.
            // Only missing codes are added.
            if (existingSectors[code] == null) {
                dao.upsertRestaurantProductionSector(
                    RestaurantProductionSectorEntity(
                        getLocalOrganizationCode() + "::" + getLocalSiteCode() + "::SECTOR::" + code,
                        getLocalOrganizationCode(),
                        getLocalSiteCode(),
                        code,
                        name,
                        "",
                        "",
                        true,
                        sortOrder,
                        now,
                        now
                    )
                )
            }
        }
    }

    suspend fun restaurantProductionConfigNow(): RestaurantProductionConfigEntity {
        // The shared mutex keeps this bootstrap from running at the same time as other critical
        // writes that take the same lock.
        criticalWriteMutex.withLock {
            db.withTransaction {
                ensureRestaurantProductionBootstrapTx()
            }
        }
        // This read runs after the lock and transaction are released. The bootstrap has just
        // inserted the row if it was missing, so the error fires only if the row is gone again by
        // now.
        return dao.restaurantProductionConfigNow(getLocalOrganizationCode(), getLocalSiteCode())
            ?: error("Configuration production introuvable")
    }

    suspend fun saveRestaurantProductionConfig(
        productionEnabled: Boolean,
        productionTicketEnabled: Boolean,
        operatorCode: String
    ) {
        // The timestamp is taken before waiting on the mutex, so it can be earlier than the actual
        // write.
        val now = System.currentTimeMillis()

        criticalWriteMutex.withLock {
            db.withTransaction {
                // Running the bootstrap in the same transaction means saving works on a site that
                // has no config yet.
                ensureRestaurantProductionBootstrapTx()
                val current = dao.restaurantProductionConfigNow(
                    getLocalOrganizationCode(),
                    getLocalSiteCode()
                ) ?: error("Configuration production introuvable")

                // The copy keeps the ID, organization and site. Only the two flags and the update
                // time change.
                val saved = current.copy(
                    productionEnabled = productionEnabled,
                    productionTicketEnabled = productionTicketEnabled,
                    updatedAtEpochMillis = now
                )

                dao.upsertRestaurantProductionConfig(saved)
                // The audit row commits or rolls back together with the config. A blank operator
                // is recorded as LOCAL.
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "RESTAURANT_PRODUCTION_CONFIG_SAVED",
                        targetId = saved.id,
                        details = "enabled=$productionEnabled / bon=$productionTicketEnabled / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMillis = now
                    )
                )
            }
        }
    }
}
