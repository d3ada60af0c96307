package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    internal val dao: WoloDao,
    private val criticalWriteMutex: Mutex,
) {
    suspend fun restaurantKitchenTicketSnapshot(ticketId: String): RestaurantKitchenTicketSnapshot {
        val ticket = checkNotNull(dao.restaurantKitchenTicketNow(ticketId)) { "Bon de production introuvable" }
        return RestaurantKitchenTicketSnapshot(
            ticket = ticket,
            lines = dao.restaurantKitchenTicketLinesNow(ticketId),
        )
    }

    suspend fun restaurantKitchenTicketText(ticketId: String): String {
        val snapshot = restaurantKitchenTicketSnapshot(ticketId)
        val ticket = snapshot.ticket
        return buildString {
            appendLine("WOLO Lite Â· BON DE PRODUCTION")
            appendLine("Secteur : ${ticket.sectorNameSnapshot}")
            appendLine("Bon : #${ticket.sequenceNumber}")
            appendLine("Commande : ${ticket.orderContextLabel}")
            appendLine("Statut : ${ticket.status}")
            if (ticket.note.isNotBlank()) appendLine("Note : ${ticket.note}")
            appendLine("--------------------------------")
            snapshot.lines.forEach { line ->
                appendLine("${line.quantity} x ${line.designationSnapshot}")
            }
            appendLine("--------------------------------")
            appendLine("OpÃ©rateur : ${ticket.operatorCode}")
        }
    }

    suspend fun advanceRestaurantKitchenTicket(
        ticketId: String,
        targetStatus: String,
        operatorCode: String,
    ) {
        require(targetStatus in setOf("IN_PROGRESS", "READY", "DELIVERED")) { "Statut KDS invalide" }
        // This is read before waiting on the lock, so the status, deliveredAt and audit rows all
        // share the request time.
        val now = System.currentTimeMillis()
        // The mutex serialises critical writes, and the transaction makes the status read, the
        // check and both writes atomic, so two callers cannot advance the same ticket from one
        // status.
        criticalWriteMutex.withLock {
            db.withTransaction {
                val ticket = checkNotNull(dao.restaurantKitchenTicketNow(ticketId)) { "Bon de production introuvable" }
                // A ticket only moves one step forward: QUEUED -> IN_PROGRESS -> READY -> DELIVERED.
                val allowed = when (ticket.status) {
                    "QUEUED" -> targetStatus == "IN_PROGRESS"
                    "IN_PROGRESS" -> targetStatus == "READY"
                    "READY" -> targetStatus == "DELIVERED"
                    else -> false
                }
                require(allowed) { "Transition KDS interdite : ${ticket.status} -> $targetStatus" }
                dao.updateRestaurantKitchenTicketStatus(
                    id = ticketId,
                    status = targetStatus,
                    updatedAt = now,
                    deliveredAt = if (targetStatus == "DELIVERED") now else 0L,
                )
                // The audit row is written in the same transaction, so a rejected or failed
                // transition leaves no audit entry. The ticket id goes in relatedInvoiceId, and a
                // blank operator is recorded as LOCAL.
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "RESTAURANT_KDS_STATUS_CHANGED",
                        relatedInvoiceId = ticketId,
                        detail = "${ticket.status} -> $targetStatus / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAt = now,
                    ),
                )
            }
        }
    }

    suspend fun dispatchRestaurantOrderToProduction(
        draft: OpenOrderDraft,
        operatorCode: String,
    ): RestaurantProductionDispatchResult {
        require(draft.profileCode == "RESTAURANT_BAR") { "Commande Restaurant / Bar requise" }
        return criticalWriteMutex.withLock {
            db.withTransaction {
                // The draft is saved as ACTIVE before dispatch in the same transaction, so a
                // dispatch failure also rolls back the save.
                persistDraftTx(draft, "ACTIVE", System.currentTimeMillis())
                dispatchRestaurantOrderToProductionTx(draft, operatorCode, System.currentTimeMillis())
            }
        }
    }

}
