package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
    private val criticalWriteMutex: Mutex = Mutex()
) {
    suspend fun saveSalesAllocationRule(
        id: String?,
        name: String,
        percentageBps: Int,
        sortOrder: Int,
        operatorCode: String
    ): String {
        // The mutex serialises writes that share it; the transaction makes the rule and its audit
        // row commit together or not at all.
        return criticalWriteMutex.withLock {
            db.withTransaction {
                // One timestamp is shared by the entity and its audit event.
                val now = System.currentTimeMillis()
                // A null or blank id gets a fresh UUID, so the rule is new; the same test below
                // picks the CREATED or UPDATED audit type.
                val ruleId = id.orEmpty().ifBlank { UUID.randomUUID().toString() }
                // Every save writes active = true and createdAtEpochMs = now, even when an
                // existing id is passed.
                dao.upsertSalesAllocationRule(
                    SalesAllocationRuleEntity(
                        id = ruleId,
                        name = name,
                        percentageBps = percentageBps,
                        active = true,
                        sortOrder = sortOrder,
                        createdAtEpochMs = now,
                        updatedAtEpochMs = now
                    )
                )
                // A blank operatorCode is recorded as LOCAL.
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        type = if (id.isNullOrBlank()) "SALES_ALLOCATION_RULE_CREATED" else "SALES_ALLOCATION_RULE_UPDATED",
                        entityId = ruleId,
                        details = "percentage=$percentageBps operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now
                    )
                )
                ruleId
            }
        }
    }

    suspend fun deactivateSalesAllocationRule(id: String, operatorCode: String) {
        criticalWriteMutex.withLock {
            db.withTransaction {
                val now = System.currentTimeMillis()
                dao.deactivateSalesAllocationRule(id, now)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        type = "SALES_ALLOCATION_RULE_DEACTIVATED",
                        entityId = id,
                        details = "operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now
                    )
                )
            }
        }
    }

    suspend fun registerReportsNow(): List<RegisterReportEntity> {
        return dao.registerReportsNow(localOrganizationCode, localSiteCode)
    }

    /**
     * Throws IllegalStateException when no report has this id.
     */
    suspend fun registerReportSnapshot(reportId: String): RegisterReportSnapshot {
        return RegisterReportSnapshot(
            report = dao.registerReportNow(reportId) ?: error("Rapport introuvable"),
            currencyTotals = dao.registerReportCurrencyTotalsNow(reportId),
            itemTotals = dao.registerReportItemTotalsNow(reportId),
            allocations = dao.registerReportAllocationsNow(reportId)
        )
    }

    /**
     * Formats in the device's default time zone and locale.
     */
    private fun formatRegisterReportEpoch(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(epochMs))
}
