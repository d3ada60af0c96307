package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    internal val dao: WoloDao
) {
    /**
     * Serialises critical writes made through this repository instance, so two dispatches cannot
     * both check stock before either writes.
     */
    private val criticalWriteMutex = Mutex()

    // Dispatches a DRAFT inventory transfer: checks its lines and the stock at the source location,
    // then writes the outgoing stock movements, the updated transfer and an audit event inside one
    // locked transaction.
    suspend fun dispatchInventoryTransfer(transferId: String, operatorCode: String) {
        criticalWriteMutex.withLock {
            db.withTransaction {
                val transfer = dao.inventoryTransferNow(transferId) ?: error("Transfert introuvable")
                // Dispatch sets IN_TRANSIT, so a repeated call for the same transfer fails here.
                require(transfer.status == "DRAFT") { "Seul un transfert DRAFT peut être expédié" }
                val lines = dao.inventoryTransferLinesNow(transfer.id)
                require(lines.isNotEmpty()) { "Transfert vide" }
                // Every line is checked before anything is written; a failing require throws and
                // the transaction rolls back, leaving no partial dispatch.
                lines.forEach { line ->
                    val available = dao.inventoryQuantityNow(line.itemId, transfer.fromLocationId)
                    require(available >= line.quantity) {
                        "Stock insuffisant pour ${line.itemId}: disponible=$available"
                    }
                }
                val now = System.currentTimeMillis()
                dao.insertStock(lines.map { line ->
                    StockMovementEntity(
                        UUID.randomUUID().toString(),
                        "",
                        line.itemId,
                        "TRANSFER_OUT",
                        line.quantity,
                        now,
                        "TRANSFER",
                        transfer.id,
                        transfer.fromLocationId,
                        -line.quantity
                    )
                })
                // A blank operatorCode keeps the stored one, while the audit records "LOCAL".
                dao.updateInventoryTransfer(transfer.copy(
                    status = "IN_TRANSIT",
                    operatorCode = operatorCode.takeIf { it.isNotBlank() } ?: transfer.operatorCode,
                    updatedAt = now
                ))
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "INVENTORY_TRANSFER_DISPATCHED", transfer.id, "operator=${operatorCode.ifBlank { "LOCAL" }}", now))
            }
        }
    }
}
