package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
    private val criticalWriteMutex: Mutex,
) {
    // Deactivates an inventory location: it checks that the location exists, is not the default one
    // and holds no stock, then deactivates it and records an audit event, all under the critical write lock.
    suspend fun deactivateInventoryLocation(id: String, operatorCode: String) {
        // Holding the lock for the whole transaction keeps the checks and writes together against
        // other writers that take the same mutex.
        criticalWriteMutex.withLock {
            db.withTransaction {
                val location = dao.inventoryLocationNow(id) ?: error("D\u00c3\u00a9p\u00c3\u00b4t introuvable")
                require(!location.isDefault) { "Le d\u00c3\u00a9p\u00c3\u00b4t principal ne peut pas \u00c3\u00aatre d\u00c3\u00a9sactiv\u00c3\u00a9" }
                // Any nonzero balance blocks deactivation, negative quantities included. A failed
                // check throws, so the transaction writes nothing.
                require(dao.inventoryBalancesNow().none { it.locationId == id && it.quantity != 0 }) {
                    "Le d\u00c3\u00a9p\u00c3\u00b4t contient encore du stock"
                }
                dao.deactivateInventoryLocation(id)
                dao.insertAudit(
                    AuditEventEntity(
                        UUID.randomUUID().toString(),
                        "INVENTORY_LOCATION_DEACTIVATED",
                        id,
                        "${location.code} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        System.currentTimeMillis(),
                    ),
                )
            }
        }
    }
}
