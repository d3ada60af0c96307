package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
) {
    private val criticalWriteMutex = Mutex()

    // Validates the input, checks the zone and any existing table, then writes the table and its audit event
    // under the critical write lock inside a database transaction.
    suspend fun saveRestaurantTable(
        id: String?,
        zoneId: String,
        code: String,
        name: String,
        furnitureType: String,
        capacity: Int,
        availabilityStatus: String,
        positionX: Int,
        positionY: Int,
        sortOrder: Int,
        operatorCode: String,
    ): String {
        require(zoneId.isNotBlank()) { "Zone requise" }
        require(code.isNotBlank()) { "Code table requis" }
        require(name.isNotBlank()) { "Nom table requis" }
        require(furnitureType in setOf("ROUND", "SQUARE", "RECTANGLE", "BOOTH", "SOFA", "BAR")) { "Type de mobilier invalide" }
        require(capacity in 1..99) { "Capacité invalide" }
        require(availabilityStatus in setOf("AVAILABLE", "RESERVED", "UNAVAILABLE")) { "Statut table invalide" }
        require(positionX >= 0 && positionY >= 0) { "Position invalide" }
        require(sortOrder >= 0) { "Ordre table invalide" }
        // A missing zone throws IllegalStateException; the checks above throw
        // IllegalArgumentException.
        val zone = dao.restaurantZoneNow(zoneId) ?: error("Zone introuvable")
        require(zone.active) { "Zone inactive" }

        val now = System.currentTimeMillis()
        val organizationCode = getLocalOrganizationCode()
        val siteCode = getLocalSiteCode()
        // A blank id, or one matching no stored table, gets a new random id and creation time, so
        // an unknown id creates a new table instead of failing.
        val existing = if (id.isNullOrBlank()) null else dao.restaurantTableNow(id)
        // The saved table is always active, with code trimmed and uppercased.
        val item = RestaurantTableEntity(
            id = existing?.id ?: UUID.randomUUID().toString(),
            organizationCode = organizationCode,
            siteCode = siteCode,
            zoneId = zoneId,
            code = code.trim().uppercase(),
            name = name.trim(),
            furnitureType = furnitureType,
            capacity = capacity,
            availabilityStatus = availabilityStatus,
            positionX = positionX,
            positionY = positionY,
            active = true,
            sortOrder = sortOrder,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            updatedAtEpochMs = now,
        )
        // The mutex serializes writes through this repository instance only; the zone and
        // existing-table reads above run outside it.
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertRestaurantTable(item)
                // The table and its audit row commit or roll back together; a blank operator code
                // is recorded as LOCAL.
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "RESTAURANT_TABLE_SAVED", item.id, "${item.code} / zone=${item.zoneId} / ${item.furnitureType} / capacity=${item.capacity} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
            }
        }
        return item.id
    }

}
