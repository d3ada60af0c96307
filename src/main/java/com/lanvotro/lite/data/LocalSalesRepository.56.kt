package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    internal val dao: WoloDao,
    private val criticalWriteMutex: Mutex
) {
    /**
     * The lock is taken before the transaction, so the status check and the status update cannot
     * interleave with another critical write. Two concurrent receives of one transfer therefore
     * cannot both pass the check.
     */
    suspend fun receiveInventoryTransfer(transferId: String, operatorCode: String): Unit = criticalWriteMutex.withLock {
        db.withTransaction {
            val transfer = dao.inventoryTransferNow(transferId) ?: error("Transfert introuvable")
            // After a successful receive the status is RECEIVED, so a repeat call fails here and
            // never credits stock twice.
            require(transfer.status == "IN_TRANSIT") { "Seul un transfert IN_TRANSIT peut \u00c3\u00aatre r\u00c3\u00a9ceptionn\u00c3\u00a9" }
            val lines = dao.inventoryTransferLinesNow(transfer.id)
            // Any failure thrown inside the transaction rolls back every write made before it.
            require(lines.isNotEmpty()) { "Transfert vide" }
            // One timestamp is shared by the movements, the transfer update, the audit row and the
            // outbox event.
            val now = System.currentTimeMillis()
            dao.insertStock(lines.map { line ->
                StockMovementEntity(
                    UUID.randomUUID().toString(),
                    "",
                    line.itemId,
                    "TRANSFER_IN",
                    line.quantity,
                    now,
                    "TRANSFER",
                    transfer.id,
                    transfer.toLocationId,
                    line.quantity
                )
            })
            dao.updateInventoryTransfer(transfer.copy(
                status = "RECEIVED",
                operatorCode = operatorCode.ifBlank { transfer.operatorCode },
                updatedAt = now
            ))
            dao.insertAudit(AuditEventEntity(
                UUID.randomUUID().toString(),
                "INVENTORY_TRANSFER_RECEIVED",
                transfer.id,
                "operator=${operatorCode.ifBlank { "LOCAL" }}",
                now
            ))
            dao.insertOutbox(OutboxEventEntity(
                UUID.randomUUID().toString(),
                "INVENTORY_TRANSFER_RECEIVED",
                transfer.id,
                transfer.id,
                """{"inventory_event":"TRANSFER_RECEIVED","transfer_id":"${transfer.id}","from_location_id":"${transfer.fromLocationId}","to_location_id":"${transfer.toLocationId}","operator_code":"${operatorCode.ifBlank { "LOCAL" }}"}""",
                createdAt = now
            ))
        }
    }

    suspend fun cancelInventoryTransfer(transferId: String, operatorCode: String): Unit = criticalWriteMutex.withLock {
        db.withTransaction {
            val transfer = dao.inventoryTransferNow(transferId) ?: error("Transfert introuvable")
            // Only DRAFT transfers can be cancelled, and cancelling writes no stock movement or
            // outbox event.
            require(transfer.status == "DRAFT") { "Un transfert exp\u00c3\u00a9di\u00c3\u00a9 ne peut plus \u00c3\u00aatre annul\u00c3\u00a9" }
            val now = System.currentTimeMillis()
            dao.updateInventoryTransfer(transfer.copy(
                status = "CANCELLED",
                operatorCode = operatorCode.ifBlank { transfer.operatorCode },
                updatedAt = now
            ))
            dao.insertAudit(AuditEventEntity(
                UUID.randomUUID().toString(),
                "INVENTORY_TRANSFER_CANCELLED",
                transfer.id,
                "operator=${operatorCode.ifBlank { "LOCAL" }}",
                now
            ))
        }
    }

    suspend fun inventoryTransfersNow(): List<InventoryTransferEntity> = dao.inventoryTransfersNow()

    suspend fun inventoryTransferLinesNow(transferId: String): List<InventoryTransferLineEntity> =
        dao.inventoryTransferLinesNow(transferId)

}
