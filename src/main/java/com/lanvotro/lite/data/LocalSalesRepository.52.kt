package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Stock receipt and inventory import apply operations run their database work in a
// transaction while holding a critical write mutex.
class LocalSalesRepository private constructor(
    private val db: WoloDatabase,
    private val dao: WoloDao,
) {
    private val criticalWriteMutex = Mutex()

    suspend fun receiveStock(
        itemId: String,
        locationId: String,
        quantity: Int,
        reference: String,
        note: String,
        operatorCode: String,
    ): String {
        require(quantity > 0) { "Quantit\u00c3\u00a9 re\u00c3\u00a7ue invalide" }
        // At least one of note or reference must be non-blank.
        require(note.isNotBlank() || reference.isNotBlank()) { "R\u00c3\u00a9f\u00c3\u00a9rence ou motif requis" }
        // Escapes text placed inside a JSON string literal.
        fun jsonText(value: CharSequence): String = value.toString()
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
        // The mutex serializes these writes across coroutines sharing this repository, and the
        // transaction makes the stock movement, audit and outbox rows commit or roll back
        // together.
        return criticalWriteMutex.withLock {
            db.withTransaction {
                // Item and location are checked inside the transaction, so a failed check leaves
                // nothing written.
                val item = dao.catalogItemNow(itemId) ?: error("Article introuvable")
                require(item.itemType == "PRODUCT" && item.stockTracked) { "Seul un produit suivi peut entrer en stock" }
                val location = dao.inventoryLocationNow(locationId) ?: error("D\u00c3\u00a9p\u00c3\u00b4t introuvable")
                require(location.active) { "D\u00c3\u00a9p\u00c3\u00b4t inactif" }
                val now = System.currentTimeMillis()
                val receiptGroupId = UUID.randomUUID().toString()
                // One group id ties the movement, audit event and outbox event together and is
                // returned to the caller.
                dao.insertStock(listOf(StockMovementEntity(UUID.randomUUID().toString(), "", item.id, "RECEIPT", quantity, now, "RECEIPT", receiptGroupId, location.id, quantity)))
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "STOCK_RECEIVED", receiptGroupId, "${item.id} / qty=$quantity / location=${location.code} / reference=${reference.trim()} / ${note.trim()} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
                // Reference and operator code are escaped because they are free text inside the
                // JSON string.
                dao.insertOutbox(OutboxEventEntity(UUID.randomUUID().toString(), "INVENTORY_RECEIPT", receiptGroupId, receiptGroupId, """{"inventory_event":"RECEIPT","item_id":"${item.id}","location_id":"${location.id}","quantity":$quantity,"reference":"${jsonText(reference.trim())}","operator_code":"${jsonText(operatorCode.ifBlank { "LOCAL" })}"}""", createdAt = now))
                receiptGroupId
            }
        }
    }

    suspend fun applyInventoryImport(
        rows: List<InventoryImportResolvedRow>,
        operatorCode: String?,
    ): InventoryImportApplyResult {
        // Empty input fails before the lock is taken.
        require(rows.isNotEmpty()) { "Aucune ligne \u00c3\u00a0 importer" }
        return criticalWriteMutex.withLock {
            db.withTransaction {
                applyInventoryImportBody(this, rows, operatorCode)
            }
        }
    }
}
