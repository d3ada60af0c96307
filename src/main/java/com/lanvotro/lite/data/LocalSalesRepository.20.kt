package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.domain.SalesProfile
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
) {

    private val criticalWriteMutex = Mutex()

    // Checks out an open order: the order is re-read, persisted and committed as a sale inside one
    // transaction under the critical write lock, then the open order is removed and audited.
    suspend fun checkoutOpenOrder(
        profile: SalesProfile,
        draft: OpenOrderDraft,
        paymentMethodId: String?,
        operatorCode: String,
        checkoutOptions: CheckoutOptions,
    ): String {
        require(draft.repeatedItemIds.isNotEmpty()) { "Commande vide" }

        // Serializes checkouts made through this repository instance, so two concurrent calls
        // cannot both read the same open order before either deletes it.
        val saleId = criticalWriteMutex.withLock {
            db.withTransaction {
            val now = System.currentTimeMillis()
            // A second checkout of an order already checked out finds no row here and throws
            // instead of committing another sale.
            val current = dao.openOrder(draft.contextKey) ?: error("Commande dÃ©jÃ  finalisÃ©e ou introuvable")
            persistDraftTx(
                draft = draft,
                status = "ACTIVE",
                now = now,
            )

            // Re-read after persisting so currency, payload, note and idempotency key come from
            // the stored row, not the caller's draft.
            val entity = dao.openOrder(current.contextKey) ?: error("Commande ouverte introuvable")
            val snapshot = snapshotTx(draft.contextKey) ?: error("Lignes de commande introuvables")
            // Checks the persisted lines; the check above only covered the caller's draft.
            require(snapshot.repeatedItemIds.isNotEmpty()) { "Commande vide" }
            if (profile == SalesProfile.RESTAURANT_BAR) {
                // Runs inside the transaction, so a failing commitSaleTx also rolls back the
                // production dispatch.
                dispatchRestaurantOrderToProductionTx(
                    draft = draft.copy(
                        currency = entity.currency,
                        specializedPayloadJson = entity.specializedPayloadJson,
                        note = entity.note,
                        repeatedItemIds = snapshot.repeatedItemIds,
                    ),
                    operatorCode = operatorCode,
                    now = now,
                )
            }
            val saleId = commitSaleTx(
                profile = profile,
                repeatedItemIds = snapshot.repeatedItemIds,
                currency = entity.currency,
                specializedPayloadJson = entity.specializedPayloadJson,
                checkoutIdempotencyKey = entity.checkoutIdempotencyKey,
                paymentMethodId = paymentMethodId,
                operatorCode = operatorCode,
                checkoutOptions = checkoutOptions,
            )
            dao.deleteOpenOrderLines(entity.contextKey)
            dao.deleteOpenOrder(entity.contextKey)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    action = "OPEN_ORDER_CHECKED_OUT",
                    entityId = entity.contextKey,
                    detail = "${entity.contextLabel} -> $saleId",
                    createdAtEpochMillis = System.currentTimeMillis(),
                ),
            )
            saleId
            }
        }
        // Reached only after the transaction commits and the lock is released; a thrown error
        // skips it.
        requestSyncAfterCommittedSale()
        return saleId
    }

}
