package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.domain.SalesProfile
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository {
    private val db = WoloDatabase.get()
    internal val dao = db.woloDao()
    private val criticalWriteMutex = Mutex()

    suspend fun switchOpenOrder(
        profile: SalesProfile,
        currentDraft: OpenOrderDraft,
        target: OpenOrderTarget,
    ): OpenOrderSnapshot {
        // Checked before taking the lock, so a blank target fails without waiting.
        require(target.contextKey.isNotBlank()) { "Contexte cible manquant" }
        // The lock is taken before the transaction, so critical writes through this repository
        // instance run one at a time and each runs as one unit.
        return criticalWriteMutex.withLock {
            db.withTransaction {
                // One timestamp is shared by every write in this transaction.
                val now = System.currentTimeMillis()
                // An empty or keyless draft is dropped rather than held.
                if (currentDraft.items.isEmpty() || currentDraft.contextKey.isBlank()) {
                    dao.deleteOpenOrder(currentDraft.contextKey)
                } else {
                    dao.holdOtherOpenOrders(profile.name, target.contextKey, now)
                    dao.markOpenOrderHeld(currentDraft.contextKey, now)
                    dao.upsertOpenOrder(
                        OpenOrderEntity(
                            contextKey = currentDraft.contextKey,
                            profileCode = currentDraft.profile.name,
                            contextType = currentDraft.targetType,
                            contextRef = currentDraft.targetRef,
                            contextLabel = currentDraft.targetLabel,
                            specializedPayloadJson = currentDraft.specializedPayloadJson,
                            lastModifiedAt = now,
                            status = OpenOrderStatus.HELD.name,
                        )
                    )
                    dao.insertOpenOrderLines(
                        currentDraft.items.map { item ->
                            OpenOrderLineEntity(
                                id = UUID.randomUUID().toString(),
                                contextKey = currentDraft.contextKey,
                                productId = item.product.id,
                                quantity = item.quantity,
                                basketNote = item.basketNote,
                                supplementIds = item.supplements.joinToString(",") { it.id },
                            )
                        }
                    )
                }
                dao.openOrder(target.contextKey)?.let { targetEntity ->
                    dao.holdOtherOpenOrders(profile.name, target.contextKey, now)
                    if (profile != SalesProfile.RESTAURANT_BAR) {
                        // A DEFAULT reference clears the profile's active business context instead
                        // of storing one; RESTAURANT_BAR never changes it.
                        if (targetEntity.contextRef == "DEFAULT") {
                            dao.clearActiveBusinessContext(
                                localOrganizationCode,
                                localSiteCode,
                                profile.name,
                            )
                        } else {
                            dao.upsertActiveBusinessContext(
                                ActiveBusinessContextEntity(
                                    "$localOrganizationCode::$localSiteCode::${profile.name}",
                                    localOrganizationCode,
                                    localSiteCode,
                                    profile.name,
                                    targetEntity.contextType,
                                    targetEntity.contextRef,
                                    targetEntity.contextLabel,
                                    targetEntity.specializedPayloadJson,
                                    now,
                                )
                            )
                        }
                    }
                }
                // If the target has no open order, this throws and the transaction rolls back, so
                // the draft is not held either.
                checkNotNull(snapshotTx(target.contextKey))
            }
        }
    }

    suspend fun activateExistingOpenOrder(
        profile: SalesProfile,
        contextKey: String,
    ): OpenOrderSnapshot = criticalWriteMutex.withLock {
        db.withTransaction {
            val now = System.currentTimeMillis()
            val openOrder = checkNotNull(dao.openOrder(contextKey)) { "Commande ouverte introuvable" }
            // A profile mismatch throws and rolls back before anything is changed.
            require(openOrder.profileCode == profile.name) { "Commande ouverte hors profil" }
            dao.holdOtherOpenOrders(profile.name, contextKey, now)
            dao.markOpenOrderActive(contextKey, now)
            dao.deleteEmptyHeldOrders(profile.name)
            if (profile != SalesProfile.RESTAURANT_BAR) {
                if (openOrder.contextRef == "DEFAULT") {
                    dao.clearActiveBusinessContext(
                        localOrganizationCode,
                        localSiteCode,
                        profile.name,
                    )
                } else {
                    dao.upsertActiveBusinessContext(
                        ActiveBusinessContextEntity(
                            "$localOrganizationCode::$localSiteCode::${profile.name}",
                            localOrganizationCode,
                            localSiteCode,
                            profile.name,
                            openOrder.contextType,
                            openOrder.contextRef,
                            openOrder.contextLabel,
                            openOrder.specializedPayloadJson,
                            now,
                        )
                    )
                }
            }
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "OPEN_ORDER_RESUMED",
                    referenceId = contextKey,
                    detail = "${openOrder.profileCode} / ${openOrder.contextLabel}",
                    timestampMillis = now,
                )
            )
            // Read inside the same transaction, so the snapshot reflects the activation and audit
            // just written.
            snapshotTx(contextKey) ?: error("Commande ouverte introuvable aprÃ¨s reprise")
        }
    }
}
