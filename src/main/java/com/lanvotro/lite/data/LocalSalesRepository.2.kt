package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao
) {

    private val criticalWriteMutex = Mutex()

    // Creates or updates a restaurant zone and records an audit event; returns the zone id.
    suspend fun saveRestaurantZone(
        id: String?,
        code: String,
        name: String,
        zoneType: String,
        sortOrder: Int,
        operatorCode: String
    ): String {
        require(code.isNotBlank()) { "Code zone requis" }
        require(name.isNotBlank()) { "Nom zone requis" }
        // The type must match exactly; it is stored as given, while code is trimmed and
        // uppercased.
        require(zoneType in setOf("DINING", "TERRACE", "VIP", "LOUNGE", "BAR")) { "Type de zone invalide" }
        require(sortOrder >= 0) { "Ordre zone invalide" }

        val now = System.currentTimeMillis()
        val organizationCode = getLocalOrganizationCode()
        val siteCode = getLocalSiteCode()
        // A null or blank id, or one with no stored zone, gets a fresh UUID; an existing zone
        // keeps its id and creation time.
        val existing = id?.takeIf { it.isNotBlank() }?.let { dao.restaurantZoneNow(it) }
        val zone = RestaurantZoneEntity(
            id = existing?.id ?: UUID.randomUUID().toString(),
            organizationCode = organizationCode,
            siteCode = siteCode,
            code = code.trim().uppercase(),
            name = name.trim(),
            zoneType = zoneType,
            active = true,
            sortOrder = sortOrder,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            updatedAtEpochMs = now
        )

        criticalWriteMutex.withLock {
            // The zone and its audit event commit together or not at all, and the mutex serializes
            // critical writes made through this repository instance.
            db.withTransaction {
                dao.upsertRestaurantZone(zone)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        action = "RESTAURANT_ZONE_SAVED",
                        referenceId = zone.id,
                        details = "${zone.code} / ${zone.zoneType} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now
                    )
                )
            }
        }

        return zone.id
    }

}
