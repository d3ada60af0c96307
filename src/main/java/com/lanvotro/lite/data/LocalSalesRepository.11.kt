package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.domain.SalesProfile
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
    private val criticalWriteMutex: Mutex,
) {
    suspend fun deactivateHardwareDevice(id: String, operatorCode: String) {
        // Built-in system devices can never be deactivated, even when no route uses them.
        require(
            id !in setOf(
                "BUILTIN-CAMERA-SCANNER",
                "SYSTEM-PRINT-ANDROID",
            )
        ) { "Le périphérique système intégré ne peut pas être supprimé" }
        require(dao.activeHardwareRouteCountForDevice(id) == 0) { "Ce matériel est encore affecté à un profil" }
        // One timestamp is shared by the deactivation and its audit event so both carry the same
        // time.
        val now = System.currentTimeMillis()
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.deactivateHardwareDevice(id, now)
                // A blank operator code is recorded as "LOCAL".
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "HARDWARE_DEVICE_DEACTIVATED",
                        localEntityId = id,
                        payloadJson = "operator=${operatorCode.ifBlank { "LOCAL" }}",
                        timestampMillis = now,
                    )
                )
            }
        }
    }

    private fun expectedHardwareTypeForRole(roleCode: String): String = when (roleCode) {
        "RECEIPT_PRINTER" -> "PRINTER"
        "BARCODE_SCANNER" -> "SCANNER"
        "CASH_DRAWER" -> "CASH_DRAWER"
        "CUSTOMER_DISPLAY" -> "CUSTOMER_DISPLAY"
        "KDS_DISPLAY" -> "KDS_DISPLAY"
        "SCALE" -> "SCALE"
        else -> error("Rôle matériel inconnu")
    }

    suspend fun saveHardwareRoute(profile: SalesProfile, roleCode: String, deviceId: String, operatorCode: String) {
        // An unknown role code throws here, before any device lookup.
        val expectedType = expectedHardwareTypeForRole(roleCode)
        val device = dao.hardwareDeviceNow(deviceId) ?: error("Matériel introuvable")
        require(device.enabled) { "Matériel inactif" }
        require(device.deviceType == expectedType) { "Matériel incompatible : attendu=$expectedType" }
        val now = System.currentTimeMillis()
        // The id is built only from organization, site, profile name and role, so saving the same
        // role for a profile again replaces the earlier device through the upsert, e.g. role
        // "SCALE" always maps to "…::<profile>::SCALE".
        val route = HardwareRouteEntity(
            id = "$localOrganizationCode::$localSiteCode::${profile.name}::$roleCode",
            organizationCode = localOrganizationCode,
            siteCode = localSiteCode,
            profile = profile.name,
            roleCode = roleCode,
            deviceId = device.id,
            enabled = true,
            updatedAtMillis = now,
        )
        criticalWriteMutex.withLock {
            // The route and its audit event commit together; if either insert fails, neither is
            // kept.
            db.withTransaction {
                dao.upsertHardwareRoute(route)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "HARDWARE_ROUTE_SAVED",
                        localEntityId = route.id,
                        payloadJson = "${profile.name} / $roleCode -> ${device.code} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        timestampMillis = now,
                    )
                )
            }
        }
    }

}
