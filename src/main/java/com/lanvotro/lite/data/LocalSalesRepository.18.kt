package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.domain.SalesProfile
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    internal val dao: WoloDao,
    private val criticalWriteMutex: Mutex,
) {
    suspend fun clearBusinessContext(profile: SalesProfile) {
        // Read before the transaction so the audit entry can name the context being cleared.
        val activeContext = dao.activeBusinessContextNow(localOrganizationCode, localSiteCode, profile.name)
        val now = System.currentTimeMillis()
        db.withTransaction {
            dao.clearActiveBusinessContext(localOrganizationCode, localSiteCode, profile.name)
            // The clear always runs, but an audit event is written only when a context was active.
            if (activeContext != null) {
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "BUSINESS_CONTEXT_CLEARED",
                        businessContextId = activeContext.id,
                        detail = "${profile.name} / ${activeContext.contextLabel}",
                        createdAt = now,
                    ),
                )
            }
        }
    }

    suspend fun ensureSeedData() {
        val seededCatalog = seedCatalog()
        dao.insertCatalog(seededCatalog)
        dao.insertUoms(defaultUoms())
        seededCatalog.forEach { item ->
            item.barcode?.let { barcode -> dao.backfillBarcode(item.id, barcode) }
        }
    }

    suspend fun catalog(profile: SalesProfile): List<CatalogItemEntity> {
        // Seeding runs on every catalog read.
        ensureSeedData()
        return dao.catalog(profile.name)
    }

    suspend fun openOrderSnapshot(contextKey: String): OpenOrderSnapshot = db.withTransaction {
        snapshotTx(contextKey)
    }

    suspend fun activeOpenOrderSnapshot(profile: SalesProfile): OpenOrderSnapshot? = db.withTransaction {
        // Returns null when the profile has no active open order.
        val active = dao.activeOpenOrder(profile.name) ?: return@withTransaction null
        snapshotTx(active.contextKey)
    }

    suspend fun saveOpenOrderDraft(draft: OpenOrderDraft, status: String = "ACTIVE") {
        // Only "ACTIVE" or "HOLD" are accepted; anything else throws IllegalArgumentException
        // before the lock is taken.
        require(status == "ACTIVE" || status == "HOLD") { "Statut commande ouverte invalide" }
        // The lock is taken before the transaction opens, so critical writes run one at a time and
        // a waiting caller holds no transaction.
        criticalWriteMutex.withLock {
            db.withTransaction {
                saveOpenOrderDraftTx(status, draft)
            }
        }
    }

}
