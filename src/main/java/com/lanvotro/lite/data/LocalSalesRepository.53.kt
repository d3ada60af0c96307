package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
) {
    private val criticalWriteMutex = Mutex()

    suspend fun reconcileStock(
        itemId: String,
        locationId: String,
        countedQuantity: Int,
        reason: String,
        operatorCode: String,
    ): String {
        // A count of zero is allowed.
        require(countedQuantity >= 0) { "Stock compt\u00c3\u00a9 invalide" }
        require(reason.isNotBlank()) { "Motif de r\u00c3\u00a9conciliation obligatoire" }
        // The mutex serialises calls on this repository instance, so reading the current quantity
        // and writing the delta cannot interleave with another reconcile. The transaction commits
        // the record, movement, audit and outbox together or rolls all of them back.
        return criticalWriteMutex.withLock {
            db.withTransaction {
            val item = dao.catalogItemNow(itemId) ?: error("Article introuvable")
            require(item.itemType == "PRODUCT" && item.stockTracked) { "Article non suivi en stock" }
            val location = dao.inventoryLocationNow(locationId) ?: error("D\u00c3\u00a9p\u00c3\u00b4t introuvable")
            require(location.active) { "D\u00c3\u00a9p\u00c3\u00b4t inactif" }
            val before = dao.inventoryQuantityNow(item.id, location.id)
            // Counting 7 against 10 on hand gives a delta of -3: the movement stores quantity 3
            // with quantityDelta -3.
            val delta = countedQuantity - before
            val now = System.currentTimeMillis()
            val reconciliationId = UUID.randomUUID().toString()
            // A blank operator code is stored as "LOCAL".
            val actor = operatorCode.ifBlank { "LOCAL" }
            dao.insertInventoryReconciliation(
                InventoryReconciliationEntity(reconciliationId, item.id, location.id, before, countedQuantity, delta, reason.trim(), actor, now),
            )
            // A matching count writes no stock movement, but the reconciliation, audit and outbox
            // rows are still recorded.
            if (delta != 0) {
                dao.insertStock(
                    listOf(
                        StockMovementEntity(
                            id = UUID.randomUUID().toString(),
                            saleId = "",
                            itemId = item.id,
                            movementType = "RECONCILIATION",
                            quantity = abs(delta),
                            createdAt = now,
                            referenceType = "RECONCILIATION",
                            referenceId = reconciliationId,
                            locationId = location.id,
                            quantityDelta = delta,
                        ),
                    ),
                )
            }
            dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "STOCK_RECONCILED", reconciliationId, "${item.id} / location=${location.code} / before=$before / counted=$countedQuantity / delta=$delta / ${reason.trim()} / operator=$actor", now))
            dao.insertOutbox(
                OutboxEventEntity(
                    id = UUID.randomUUID().toString(),
                    entityType = "INVENTORY_RECONCILIATION",
                    entityId = reconciliationId,
                    eventType = reconciliationId,
                    payloadJson = """{"inventory_event":"RECONCILIATION","item_id":"${item.id}","location_id":"${location.id}","before":$before,"counted":$countedQuantity,"delta":$delta,"operator_code":"$actor"}""",
                    createdAt = now,
                ),
            )
            reconciliationId
            }
        }
    }

    suspend fun inventoryReconciliationsNow(): List<InventoryReconciliationEntity> = dao.inventoryReconciliationsNow()

}
