/*
 * Applies a batch of resolved inventory import rows in two passes. The first pass loads and checks
 * every row's item and location, and throws on the first bad row before anything is written. The
 * second pass writes stock movements, reconciliation records and one outbox event per row. Every
 * write in the call shares one batch reference and one timestamp. Each row's key is the batch
 * reference plus its 1-based position, and a single audit event with the counts closes the batch.
 */
package com.lanvotro.lite.data

import java.util.UUID
import kotlin.math.abs

internal suspend fun applyInventoryImportRows(
    rows: List<InventoryImportResolvedRow>,
    repository: LocalSalesRepository,
    operatorCode: String,
): InventoryImportApplyResult {
    val dao = repository.dao
    // This reference appears in every movement key, every outbox payload and the audit event, so
    // all writes from one call can be traced together.
    val batchRef = UUID.randomUUID().toString()
    // Every row uses this one timestamp, so the whole batch is recorded at a single instant.
    val now = System.currentTimeMillis()
    var receiptCount = 0
    var reconciliationCount = 0
    // Missing records throw IllegalStateException and failed require checks throw
    // IllegalArgumentException. Both happen before any insert made by this function.
    val prepared = rows.map { row ->
        val item = dao.catalogItemNow(row.itemId)
            ?: throw IllegalStateException("Ligne ${row.lineNumber} : article introuvable")
        // Only stock-tracked products pass. Any other item type, or an untracked product, fails
        // the whole batch.
        require(item.itemType == "PRODUCT" && item.stockTracked) {
            "Ligne ${row.lineNumber} : article non suivi en stock"
        }
        val location = dao.inventoryLocationNow(row.locationId)
            ?: throw IllegalStateException("Ligne ${row.lineNumber} : dépôt introuvable")
        require(location.active) { "Ligne ${row.lineNumber} : dépôt inactif" }
        // The operation is matched exactly, so any other spelling or letter case is rejected.
        require(row.operation in setOf("RECEIPT", "RECONCILE")) { "Ligne ${row.lineNumber} : opération invalide" }
        if (row.operation == "RECEIPT") {
            // A receipt needs a strictly positive quantity plus a non-blank reference or note.
            require(row.quantity > 0) { "Ligne ${row.lineNumber} : quantité d'entrée invalide" }
            require(row.reference.isNotBlank() || row.note.isNotBlank()) {
                "Ligne ${row.lineNumber} : référence ou note requise"
            }
        } else {
            // For a reconciliation, quantity is the counted stock and not a change, so zero is
            // allowed and means the location was counted empty.
            require(row.quantity >= 0) { "Ligne ${row.lineNumber} : stock compté invalide" }
            require(row.note.isNotBlank()) { "Ligne ${row.lineNumber} : motif de réconciliation requis" }
        }
        Triple(row, item, location)
    }
    prepared.forEachIndexed { index, (row, item, location) ->
        val movementKey = "$batchRef:${index + 1}"
        if (row.operation == "RECEIPT") {
            receiptCount += 1
            dao.insertStock(listOf(
                StockMovementEntity(
                    id = UUID.randomUUID().toString(), saleId = "", itemId = item.id,
                    movementType = "RECEIPT", quantity = row.quantity, createdAtEpochMs = now,
                    sourceType = "FILE_IMPORT_RECEIPT", sourceRef = movementKey,
                    locationId = location.id, signedQuantity = row.quantity,
                ),
            ))
        } else {
            reconciliationCount += 1
            val before = dao.inventoryQuantityNow(item.id, location.id)
            // The delta is signed. A count of 7 against 10 on hand gives -3, stored as quantity 3
            // with signedQuantity -3.
            val delta = row.quantity - before
            // The record is written even when the count matches stock, and its id is the movement
            // key.
            dao.insertInventoryReconciliation(InventoryReconciliationEntity(
                id = movementKey, locationId = location.id, itemId = item.id,
                systemQuantityBefore = before, countedQuantity = row.quantity,
                deltaQuantity = delta, reason = row.note.trim(),
                operatorCode = operatorCode.ifBlank { "LOCAL" }, createdAtEpochMs = now,
            ))
            // A count equal to the stock on hand records the reconciliation but adds no stock
            // movement.
            if (delta != 0) {
                dao.insertStock(listOf(
                    StockMovementEntity(
                        id = UUID.randomUUID().toString(), saleId = "", itemId = item.id,
                        movementType = "RECONCILIATION", quantity = abs(delta), createdAtEpochMs = now,
                        sourceType = "FILE_IMPORT_RECONCILIATION", sourceRef = movementKey,
                        locationId = location.id, signedQuantity = delta,
                    ),
                ))
            }
        }
        // Every row emits an outbox event, including a zero-delta reconciliation, with the
        // movement key as its idempotency key. For reconciliations the payload quantity is the
        // counted stock, not the delta.
        dao.insertOutbox(OutboxEventEntity(
            id = UUID.randomUUID().toString(),
            eventType = if (row.operation == "RECEIPT") "INVENTORY_RECEIPT" else "INVENTORY_RECONCILIATION",
            sourceId = movementKey, idempotencyKey = movementKey,
            payloadJson = """{"inventory_import":"${row.operation}","batch_ref":"$batchRef","line":${row.lineNumber},"item_id":"${item.id}","location_id":"${location.id}","quantity":${row.quantity},"reference":"${jsonEscape(row.reference.trim())}","note":"${jsonEscape(row.note.trim())}","operator_code":"${jsonEscape(operatorCode.ifBlank { "LOCAL" })}"}""",
            createdAtEpochMs = now,
        ))
    }
    // Exactly one audit entry is written per call, after all rows succeed. A blank operator is
    // recorded as LOCAL.
    dao.insertAudit(AuditEventEntity(
        id = UUID.randomUUID().toString(), eventType = "INVENTORY_FILE_IMPORTED", sourceId = batchRef,
        message = "rows=${prepared.size} / receipts=$receiptCount / reconciliations=$reconciliationCount / operator=${operatorCode.ifBlank { "LOCAL" }}",
        createdAtEpochMs = now,
    ))
    // The row total always equals rows.size, because validation either accepts every row or
    // throws.
    return InventoryImportApplyResult(batchRef, prepared.size, receiptCount, reconciliationCount)
}

// Escapes free text so it can be embedded inside a JSON string literal.
private fun jsonEscape(value: String): String =
    value.replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")
