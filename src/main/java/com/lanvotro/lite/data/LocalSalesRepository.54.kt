package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao
) {
  // Écritures critiques — sérialisées, une transaction Room chacune.
  private val criticalWriteMutex = Mutex()

  // Validates a stock transfer between two locations, then writes the transfer, its line and an
  // audit event in one transaction under the write lock. Returns the new transfer id.
  suspend fun createInventoryTransfer(
    fromLocationId: String,
    toLocationId: String,
    itemId: String,
    quantity: Int,
    note: String,
    operatorCode: String
  ): String {
    // These argument checks run before the lock is taken, so bad input fails fast without waiting
    // on other writers.
    require(fromLocationId != toLocationId) { "Source et destination doivent Ãªtre diffÃ©rentes" }
    require(quantity > 0) { "QuantitÃ© de transfert invalide" }

    // Lookups and inserts share one transaction, so any failed check or insert rolls back
    // everything written so far; the mutex also keeps it from interleaving with other critical
    // writes.
    return criticalWriteMutex.withLock {
      db.withTransaction {
        val source = dao.inventoryLocationNow(fromLocationId)
          ?: error("DÃ©pÃ´t source introuvable")
        val target = dao.inventoryLocationNow(toLocationId)
          ?: error("DÃ©pÃ´t destination introuvable")
        require(source.active && target.active) { "DÃ©pÃ´t inactif" }
        val item = dao.catalogItemNow(itemId)
          ?: error("Article introuvable")
        require(item.itemType == "PRODUCT" && item.stockTracked) { "Article non transfÃ©rable" }
        // One timestamp is shared by the transfer's created and updated times and the audit event.
        val now = System.currentTimeMillis()
        val transferId = UUID.randomUUID().toString()
        dao.insertInventoryTransfer(
          InventoryTransferEntity(
            id = transferId,
            fromLocationId = source.id,
            toLocationId = target.id,
            status = "DRAFT",
            note = note.trim(),
            createdBy = operatorCode.ifBlank { "LOCAL" },
            createdAtEpochMillis = now,
            updatedAtEpochMillis = now
          )
        )
        dao.insertInventoryTransferLines(
          listOf(
            InventoryTransferLineEntity(
              id = UUID.randomUUID().toString(),
              transferId = transferId,
              itemId = item.id,
              quantity = quantity
            )
          )
        )
        dao.insertAudit(
          AuditEventEntity(
            id = UUID.randomUUID().toString(),
            type = "INVENTORY_TRANSFER_CREATED",
            targetId = transferId,
            payload = "${source.organizationCode}/${source.siteCode}/${source.code} -> " +
              "${target.organizationCode}/${target.siteCode}/${target.code} / " +
              "${item.id} x$quantity / operator=${operatorCode.ifBlank { "LOCAL" }}",
            createdAtEpochMillis = now
          )
        )
        transferId
      }
    }
  }
}
