/*
 * Makes the target open order the active one for a sales profile and sets other open orders to
 * held. If the current draft already belongs to the target, the draft is saved as active and no
 * audit is written. Otherwise the draft is saved as held, empty held orders are deleted, and the
 * target row is created or refreshed, then an activation audit is written. Every write uses the
 * same timestamp. The result is read back as a snapshot, and an error is thrown if no row is
 * found.
 */
package com.lanvotro.lite.data

import com.lanvotro.lite.domain.SalesProfile
import java.util.UUID

class OpenOrderSwitcher(
    private val currentDraft: OpenOrderDraft?,
    private val target: OpenOrderTarget,
    private val repository: LocalSalesRepository,
    private val profile: SalesProfile,
) {
    suspend operator fun invoke(): OpenOrderSnapshot {
        val dao = repository.dao
        val now = System.currentTimeMillis()
        // This same-context path skips the empty-order cleanup and writes neither audit event.
        if (currentDraft != null && currentDraft.contextKey == target.contextKey) {
            dao.holdOtherOpenOrders(profile.name, target.contextKey, now)
            repository.persistDraftTx(currentDraft, status = "ACTIVE", now)
            return repository.snapshotTx(target.contextKey)
                ?: error("Commande active introuvable")
        }
        currentDraft?.let {
            repository.persistDraftTx(it, status = "HOLD", now)
            // The saved row is read back, so the held audit is written only if its stored status
            // really is HOLD.
            dao.openOrder(it.contextKey)?.let { entity ->
                if (entity.status == "HOLD") {
                    dao.insertAudit(
                        AuditEventEntity(
                            id = UUID.randomUUID().toString(),
                            eventType = "OPEN_ORDER_HELD",
                            sourceId = entity.contextKey,
                            message = "${entity.profileCode} / ${entity.contextLabel} / ${entity.itemCount}",
                            createdAtEpochMs = now,
                        ),
                    )
                }
            }
        }
        // This runs after the previous draft is saved as held, so the cleanup on the next line
        // also sees that draft.
        dao.holdOtherOpenOrders(profile.name, target.contextKey, now)
        dao.deleteEmptyHeldOrders(profile.name)
        val existing = dao.openOrder(target.contextKey)
        // A new target starts at a zero total with a fresh checkout idempotency key. An existing
        // target keeps its totals, note and key; only its context fields, status and update time
        // change.
        if (existing == null) {
            dao.upsertOpenOrder(
                OpenOrderEntity(
                    contextKey = target.contextKey,
                    profileCode = profile.name,
                    contextType = target.contextType,
                    contextRef = target.contextRef,
                    contextLabel = target.contextLabel,
                    status = "ACTIVE",
                    currency = target.currency,
                    totalMinor = 0L,
                    itemCount = 0,
                    specializedPayloadJson = target.specializedPayloadJson,
                    note = "",
                    checkoutIdempotencyKey = UUID.randomUUID().toString(),
                    createdAtEpochMs = now,
                    updatedAtEpochMs = now,
                ),
            )
        } else {
            dao.upsertOpenOrder(
                existing.copy(
                    contextType = target.contextType,
                    contextRef = target.contextRef,
                    contextLabel = target.contextLabel,
                    status = "ACTIVE",
                    specializedPayloadJson = target.specializedPayloadJson,
                    updatedAtEpochMs = now,
                ),
            )
        }
        dao.insertAudit(
            AuditEventEntity(
                id = UUID.randomUUID().toString(),
                eventType = "OPEN_ORDER_ACTIVATED",
                sourceId = target.contextKey,
                message = "${profile.name} / ${target.contextLabel}",
                createdAtEpochMs = now,
            ),
        )
        // The snapshot is re-read after all writes, so it reflects the stored state rather than
        // the target passed in.
        return repository.snapshotTx(target.contextKey)
            ?: error("Impossible d'activer la commande cible")
    }
}
