package com.lanvotro.lite.data

import android.content.Context
import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(context: Context) {
    private val db = WoloDatabase.get(context)
    private val dao = db.dao()
private val criticalWriteMutex = Mutex()

    suspend fun markHardwarePrinterVerified(id: String, operatorCode: String) {
        val device = dao.hardwareDeviceNow(id) ?: error("Imprimante introuvable")
        require(device.enabled && device.deviceType == "PRINTER") { "Imprimante invalide" }
        // Only BLUETOOTH, USB and LAN transports qualify; any other transport fails with
        // IllegalArgumentException before anything is written.
        require(device.transport in setOf("BLUETOOTH", "USB", "LAN")) { "La confirmation physique concerne uniquement une imprimante DIRECT" }
        val now = System.currentTimeMillis()
        val verified = device.copy(verificationStatus = "VERIFIED_PHYSICAL", verifiedAt = now)
        // Critical writes are serialized and applied in a single transaction.
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertHardwareDevice(verified)
                // A blank operator code is audited as LOCAL; the audit row reuses now so its time
                // matches verifiedAt.
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "PRINTER_PHYSICAL_VERIFIED", id, "transport=${device.transport} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
            }
        }
    }

}
