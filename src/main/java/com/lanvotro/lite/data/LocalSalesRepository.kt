package com.lanvotro.lite.data

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    /**
     * Provides the active local scope for each repository call.
     */
    private val localScopeProvider: () -> LocalScope,
    /**
     * Called when a sync is required.
     */
    private val onSyncRequired: () -> Unit = {},
) {
    private val dao = db.dao()

    /** Serializes the locked bootstrap writes. */
    private val criticalWriteMutex = Mutex()

    /**
     * Organization and site of the active local scope; every read is scoped by them.
     */
    private val localOrganizationCode: String
        get() = localScopeProvider().requireReady().organizationId

    private val localSiteCode: String
        get() = localScopeProvider().requireReady().siteId

    fun localOrganizationId(): String = localOrganizationCode

    fun localSiteId(): String = localSiteCode

    /**
     * Safety net for the main restaurant layout.
     *
     * Creates one default dining area when the site has no zone, and twelve placeable tables when it
     * has no table. Callers run it inside a Room transaction; the count checks keep repeated runs from
     * creating duplicates.
     */
    private suspend fun ensureRestaurantLayoutBootstrapTx() {
        // One timestamp is shared by all rows created in this run.
        val now = System.currentTimeMillis()
        // Read the scope once so every row created in this run carries the same organization and
        // site.
        val organizationId = localOrganizationCode
        val siteId = localSiteCode

        var zones = dao.restaurantZonesNow(organizationId, siteId)
        if (dao.restaurantZoneCountAll(organizationId, siteId) == 0) {
            val zone = RestaurantZoneEntity(
                id = "$organizationId::$siteId::ZONE::MAIN",
                organizationId = organizationId,
                siteId = siteId,
                code = "SALLE",
                name = "Salle principale",
                kind = "DINING",
                isActive = true,
                sortOrder = 10,
                createdAt = now,
                updatedAt = now,
            )
            dao.upsertRestaurantZone(zone)
            zones = listOf(zone)
        }

        if (dao.restaurantTableCountAll(organizationId, siteId) == 0) {
            // Falls back to the main zone id when the read list is empty even though the count was
            // not zero.
            val defaultZoneId = zones.firstOrNull()?.id ?: "$organizationId::$siteId::ZONE::MAIN"
            // Tables fill a 4-column, 3-row grid: index 5 gives T06 at x=1, y=1, round with 6
            // seats because 6 is a multiple of 3.
            repeat(12) { index ->
                val tableNumber = index + 1
                // Ids are built from the code (T01 to T12), so a repeated upsert replaces the same
                // row rather than adding one.
                val code = "T%02d".format(tableNumber)
                dao.upsertRestaurantTable(
                    RestaurantTableEntity(
                        id = "$organizationId::$siteId::TABLE::$code",
                        organizationId = organizationId,
                        siteId = siteId,
                        zoneId = defaultZoneId,
                        code = code,
                        label = "Table %02d".format(tableNumber),
                        shape = if (tableNumber % 3 == 0) "ROUND" else "SQUARE",
                        seats = if (tableNumber % 3 == 0) 6 else 4,
                        status = "AVAILABLE",
                        x = (index % 4),
                        y = (index / 4),
                        isActive = true,
                        sortOrder = tableNumber * 10,
                        createdAt = now,
                        updatedAt = now,
                    ),
                )
            }
        }
    }

    suspend fun restaurantZonesNow(): List<RestaurantZoneEntity> {
        // The lock keeps concurrent callers from interleaving the count checks and inserts; the
        // read below runs after it is released.
        criticalWriteMutex.withLock {
            db.withTransaction { ensureRestaurantLayoutBootstrapTx() }
        }
        return dao.restaurantZonesNow(localOrganizationCode, localSiteCode)
    }

    suspend fun restaurantTablesNow(): List<RestaurantTableEntity> {
        criticalWriteMutex.withLock {
            db.withTransaction { ensureRestaurantLayoutBootstrapTx() }
        }
        return dao.restaurantTablesNow(localOrganizationCode, localSiteCode)
    }

}
