package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    val dao: WoloDao
) {
    // Verrou unique pour les écritures critiques.
    private val criticalWriteMutex = Mutex()

    /**
     * Bootstrap runs under the same lock and transaction as other critical writes, so the read
     * below never sees a half-built sector config.
     */
    suspend fun restaurantProductionSectorsNow(): List<RestaurantProductionSectorEntity> {
        // S'assurer que la config des secteurs existe avant la lecture.
        criticalWriteMutex.withLock { db.withTransaction { ensureRestaurantProductionBootstrapTx() } }
        return dao.restaurantProductionSectorsNow(
            // Périmètre limité à l'organisation et au site locaux.
            getLocalOrganizationCode(),
            getLocalSiteCode()
        )
    }

    suspend fun saveRestaurantProductionSector(
        id: String?,
        code: String,
        name: String,
        printerDeviceId: String,
        kdsDeviceId: String,
        sortOrder: Int,
        operatorCode: String
    ): String {
        require(code.isNotBlank()) { "Code secteur requis" }
        require(name.isNotBlank()) { "Nom secteur requis" }
        require(sortOrder >= 0) { "Ordre secteur invalide" }
        // Empêcher l'affectation d'une imprimante inconnue, inactive ou d'un mauvais device dans le registre local.
        if (printerDeviceId.isNotBlank()) {
            // A blank printer or KDS id skips validation and is stored as is, leaving that sector
            // without that device.
            val p = dao.hardwareDeviceNow(printerDeviceId)
            // A missing device fails with IllegalStateException; a disabled or wrong-type one
            // fails with IllegalArgumentException.
            check(p != null) { "Imprimante introuvable" }
            require(p.enabled && p.deviceType == "PRINTER") { "Le matÃ©riel choisi n'est pas une imprimante active" }
        }
        // Empêcher l'affectation d'un écran KDS inactif ou d'un mauvais device dans le registre local.
        if (kdsDeviceId.isNotBlank()) {
            val k = dao.hardwareDeviceNow(kdsDeviceId)
            check(k != null) { "Ã‰cran KDS introuvable" }
            require(k.enabled && k.deviceType == "KDS_DISPLAY") { "Le matÃ©riel choisi n'est pas un Ã©cran KDS actif" }
        }
        // One timestamp is shared by createdAt on first save, updatedAt and the audit event.
        val now = System.currentTimeMillis()
        // Sans id fourni, l'id est dérivé de l'organisation, du site et du code secteur.
        val sectorId = if (id.isNullOrBlank()) {
            "${getLocalOrganizationCode()}::${getLocalSiteCode()}::SECTOR::${code.trim().uppercase()}"
        } else {
            id
        }
        // A null result means a new sector; otherwise the original createdAt is kept.
        val existing = dao.restaurantProductionSectorNow(sectorId)
        // With organization ORG1, site S1 and code " grill ", the stored code is GRILL and the
        // derived id is ORG1::S1::SECTOR::GRILL.
        val entity = RestaurantProductionSectorEntity(
            id = sectorId,
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            code = code.trim().uppercase(),
            name = name.trim(),
            printerDeviceId = printerDeviceId,
            kdsDeviceId = kdsDeviceId,
            active = true,
            sortOrder = sortOrder,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            updatedAtEpochMs = now
        )
        criticalWriteMutex.withLock {
            // The upsert and its audit event commit together or not at all.
            db.withTransaction {
                dao.upsertRestaurantProductionSector(entity)
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "RESTAURANT_PRODUCTION_SECTOR_SAVED", sectorId,
                    "${entity.code} / ${entity.name} / printer=${entity.printerDeviceId} / kds=${entity.kdsDeviceId} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                    now
                ))
            }
        }
        return sectorId
    }
}
