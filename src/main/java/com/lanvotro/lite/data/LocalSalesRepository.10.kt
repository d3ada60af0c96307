package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
    private val criticalWriteMutex: Mutex,
) {
    suspend fun saveHardwareDevice(
        id: String?,
        code: String,
        name: String,
        deviceType: String,
        transport: String,
        endpoint: String,
        capabilityCsv: String,
        operatorCode: String,
    ): String {
        require(code.isNotBlank()) { "Code mat\u00c3\u00a9riel requis" }
        require(name.isNotBlank()) { "Nom mat\u00c3\u00a9riel requis" }
        // Type and transport must match exactly, case included. A failed check throws before
        // anything is written.
        require(
            deviceType in setOf(
                "PRINTER",
                "SCANNER",
                "SCALE",
                "KDS_DISPLAY",
                "CUSTOMER_DISPLAY",
                "CASH_DRAWER",
            )
        ) { "Type mat\u00c3\u00a9riel invalide" }
        require(
            transport in setOf(
                "INTERNAL",
                "USB",
                "BLUETOOTH",
                "LAN",
                "MANUAL",
                "SYSTEM",
            )
        ) { "Transport mat\u00c3\u00a9riel invalide" }

        val now = System.currentTimeMillis()
        // A null or blank id, or an id with no stored row, creates a new device under a fresh UUID
        // rather than the given id.
        val existing = id?.takeIf { it.isNotBlank() }?.let { dao.hardwareDeviceNow(it) }
        // For example, code " pr1 " is stored as "PR1". Locale.ROOT keeps the uppercasing
        // independent of the device locale.
        val device = HardwareDeviceEntity(
            id = existing?.id ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            code = code.trim().uppercase(Locale.ROOT),
            name = name.trim(),
            deviceType = deviceType,
            transport = transport,
            endpoint = endpoint.trim(),
            capabilitiesCsv = capabilityCsv.trim(),
                driverMode = when {
                // The endpoint match ignores case but uses the untrimmed value.
                deviceType == "SCANNER" && transport == "INTERNAL" && endpoint.equals("CAMERA", true) -> "BUILTIN_ACTIVE"
                deviceType == "PRINTER" && transport == "SYSTEM" -> "SYSTEM_READY"
                // A printer on Bluetooth, USB or LAN keeps VERIFIED_PHYSICAL only if the stored
                // row already had it. A new one, or one in any other mode, becomes
                // CONFIGURED_UNVERIFIED.
                deviceType == "PRINTER" && transport in setOf("BLUETOOTH", "USB", "LAN") ->
                    existing?.driverMode?.takeIf { it == "VERIFIED_PHYSICAL" } ?: "CONFIGURED_UNVERIFIED"
                else -> "CONFIG_ONLY"
            },
            active = true,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            updatedAtEpochMs = now,
        )
        // The device row and its audit event commit together, under the lock shared with other
        // critical writes.
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertHardwareDevice(device)
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "HARDWARE_DEVICE_SAVED", device.id, "${device.code} / ${device.deviceType} / ${device.transport} / ${device.driverMode} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
            }
        }
        return device.id
    }
}
