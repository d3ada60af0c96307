package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.Flow

class LocalSalesRepository(
    private val db: WoloDatabase,
    internal val dao: WoloDao
) {
    /**
     * Serializes critical writes made through this repository instance.
     */
    private val criticalWriteMutex = Mutex()

    suspend fun deactivateRestaurantProductionSector(id: String, operatorCode: String) {
        // One timestamp is shared by the deactivation and its audit row.
        val now = System.currentTimeMillis()
        criticalWriteMutex.withLock {
            db.withTransaction {
                // The sector is read inside the lock and transaction, so the GENERAL check applies
                // to the row actually deactivated. A failed check throws before any write, leaving
                // nothing to roll back.
                val current = dao.restaurantProductionSectorNow(id) ?: throw IllegalStateException("Secteur introuvable")
                require(current.code != "GENERAL") { "Le secteur GÃ©nÃ©ral ne peut pas Ãªtre dÃ©sactivÃ©" }
                dao.deactivateRestaurantProductionSector(id, now)
                // A blank operator code is recorded as LOCAL.
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "RESTAURANT_PRODUCTION_SECTOR_DEACTIVATED", id, "${current.code} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
            }
        }
    }

    suspend fun restaurantProductionRoutesNow(): List<RestaurantItemProductionRouteEntity> =
        dao.restaurantItemProductionRoutesNow(
            getLocalOrganizationCode(),
            getLocalSiteCode()
        )

    suspend fun saveRestaurantItemProductionRoute(itemId: String, sectorId: String, operatorCode: String) {
        val item = dao.catalogItemNow(itemId) ?: throw IllegalStateException("Article introuvable")
        require(item.profileCode == "RESTAURANT_BAR") { "Le routage production est rÃ©servÃ© aux articles Restaurant / Bar" }
        val sector = dao.restaurantProductionSectorNow(sectorId) ?: throw IllegalStateException("Secteur de production introuvable")
        require(sector.active) { "Secteur de production inactif" }
        val now = System.currentTimeMillis()
        // The id joins organization, site and item, so each item has at most one route per site,
        // and saving again replaces the previous sector. For example, item 42 maps to
        // "ORG::SITE::ITEM-SECTOR::42".
        val value = RestaurantItemProductionRouteEntity("${getLocalOrganizationCode()}::${getLocalSiteCode()}::ITEM-SECTOR::$itemId", getLocalOrganizationCode(), getLocalSiteCode(), itemId, sectorId, now)
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertRestaurantItemProductionRoute(value)
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "RESTAURANT_ITEM_PRODUCTION_ROUTE_SAVED", itemId, "${item.designation} -> ${sector.code} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
            }
        }
    }

    fun activeRestaurantKitchenTickets(): Flow<List<RestaurantKitchenTicketEntity>> = dao.activeRestaurantKitchenTickets(getLocalOrganizationCode(), getLocalSiteCode())
    fun restaurantKitchenTicketHistory(): Flow<List<RestaurantKitchenTicketEntity>> = dao.restaurantKitchenTicketHistory(getLocalOrganizationCode(), getLocalSiteCode())

}
