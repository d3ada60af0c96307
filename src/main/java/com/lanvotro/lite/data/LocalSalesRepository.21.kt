package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.domain.SalesProfile
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val onSyncRequired: () -> Unit
) {
    internal val dao: WoloDao = db.woloDao()
    private val criticalWriteMutex = Mutex()
    suspend fun checkout(
        profile: SalesProfile,
        repeatedItemIds: List<String>,
        currency: String,
        specializedPayloadJson: String?,
        paymentMethodId: String,
        operatorCode: String,
        checkoutOptions: CheckoutOptions?
    ): String {
        require(repeatedItemIds.isNotEmpty()) { "Panier vide" }
        // The mutex serializes critical writes inside this repository, and the transaction makes
        // the sale commit or fail as a whole.
        val saleId = criticalWriteMutex.withLock {
            db.withTransaction {
                commitSaleTx(
                    profile = profile,
                    repeatedItemIds = repeatedItemIds,
                    currencyOverride = currency,
                    specializedPayloadJson = specializedPayloadJson,
                    completedOpenOrderContext = null,
                    paymentMethodId = paymentMethodId,
                    operatorCode = operatorCode,
                    checkoutOptions = checkoutOptions
                )
            }
        }
        requestSyncAfterCommittedSale()
        return saleId
    }

    private fun requestSyncAfterCommittedSale() {
        // A failing sync callback is swallowed because the sale is already committed, so checkout
        // must still return its id.
        runCatching { onSyncRequired() }
    }

    internal suspend fun persistDraftTx(
        draft: OpenOrderDraft,
        status: String,
        now: Long
    ) {
        // An empty held draft without a note is dropped entirely.
        if (status == "HOLD" && draft.repeatedItemIds.isEmpty() && draft.note.isBlank()) {
            dao.deleteOpenOrderLines(draft.contextKey)
            dao.deleteOpenOrder(draft.contextKey)
            return
        }
        val requestedCounts = draft.repeatedItemIds.groupingBy { it }.eachCount()
        val itemsById = if (requestedCounts.isEmpty()) {
            emptyMap()
        } else {
            dao.itemsByIds(requestedCounts.keys.toList()).associateBy { it.id }
        }
        // Duplicates are collapsed first, so this checks that every distinct item id exists;
        // ["a","a","b"] gives {a=2, b=1} and needs two items found.
        require(itemsById.size == requestedCounts.size) { "Article commande ouverte introuvable" }
        val estimatedTotal = if (draft.repeatedItemIds.isEmpty()) {
            0L
        } else {
            buildSaleQuote(
                repeatedItemIds = draft.repeatedItemIds,
                currencyOverride = draft.currency
            ).grossTotalMinor
        }
        // The stored row is read first so that its checkout idempotency key and creation time
        // survive every re-save of the same context.
        val existing = dao.openOrder(draft.contextKey)
        dao.upsertOpenOrder(
            OpenOrderEntity(
                contextKey = draft.contextKey,
                profileCode = draft.profileCode,
                contextType = draft.contextType,
                contextRef = draft.contextRef,
                contextLabel = draft.contextLabel,
                status = status,
                currency = draft.currency,
                estimatedTotalMinor = estimatedTotal,
                itemCount = draft.repeatedItemIds.size,
                specializedPayloadJson = draft.specializedPayloadJson,
                note = draft.note,
                checkoutIdempotencyKey = existing?.checkoutIdempotencyKey ?: UUID.randomUUID().toString(),
                createdAtEpochMs = existing?.createdAtEpochMs ?: now,
                updatedAtEpochMs = now
            )
        )
        // Lines are replaced wholesale, so items dropped from the draft disappear.
        dao.deleteOpenOrderLines(draft.contextKey)

        // One row per distinct item, keyed "contextKey::itemId", carrying its count as quantity.
        val lineRows = requestedCounts.map { (itemId, quantity) ->
            OpenOrderLineEntity(
                id = "${draft.contextKey}::$itemId",
                contextKey = draft.contextKey,
                itemId = itemId,
                quantity = quantity
            )
        }
        if (lineRows.isNotEmpty()) dao.upsertOpenOrderLines(lineRows)
    }

}
