package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.sync.SyncPayload
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// cancelValidatedSale cancels a validated sale: it checks the permission and reason,
// takes the write lock, writes the cancellation, stock reversals, audit, outbox and sync
// records in one transaction, then runs the sync callback.
class LocalSalesRepository(
    private val db: WoloDatabase,
    private val onSyncRequired: () -> Unit = {}
) {
    private val dao = db.woloDao()

    /**
     * Critical POS and stock transactions are serialized.
     */
    private val criticalWriteMutex = Mutex()

    suspend fun cancelValidatedSale(
        saleId: String,
        reason: String,
        operatorCode: String,
        permissionTokens: Set<String>?
    ): String {
        // Null tokens are rejected; "ALL" grants the permission as well.
        require(permissionTokens != null && (permissionTokens.contains("ALL") || permissionTokens.contains("SALE_DOCUMENT_VOID"))) { "Permission SALE_DOCUMENT_VOID requise" }
        val cleanReason = reason.trim()
        // Length is counted after trimming, so padding spaces do not count toward the three
        // characters.
        require(cleanReason.length >= 3) { "Motif d'annulation obligatoire" }
        // The lock wraps the whole transaction, so two concurrent cancellations of one sale cannot
        // both pass the duplicate check before either inserts.
        return criticalWriteMutex.withLock {
            db.withTransaction {
                val sale = checkNotNull(dao.saleNow(saleId)) { "Vente introuvable" }
                require(dao.saleCancellationNow(saleId) == null) { "Cette facture est d\u00c3\u00a9j\u00c3\u00a0 annul\u00c3\u00a9e" }
                val now = System.currentTimeMillis()
                val cancellationId = UUID.randomUUID().toString()
                // One correlation id per sale links the cancellation, outbox and sync rows.
                val correlation = "SALE-CANCEL::$saleId"
                val resolvedOperator = operatorCode.ifBlank { "LOCAL" }
                val original = dao.originalSaleStockMovementsNow(saleId)
                dao.insertSaleCancellation(SaleCancellationEntity(cancellationId, saleId, sale.organizationCode, sale.siteCode, resolvedOperator, now, cleanReason, "SALE_DOCUMENT_VOID", correlation, "LOCAL_PENDING"))
                // Zero-quantity movements get no reversal. A movement of -3 becomes a reversal of
                // +3 with quantity 3.
                val reversals = original.filter { it.signedQuantity != 0 }.map { movement ->
                    val inverse = -movement.signedQuantity
                    StockMovementEntity(UUID.randomUUID().toString(), saleId, movement.itemId, "ANNULATION_VENTE", abs(inverse), now, "SALE_CANCELLATION", cancellationId, movement.locationId, inverse)
                }
                if (reversals.isNotEmpty()) dao.insertStock(reversals)
                // The reason is free text, so it is escaped with JSONObject.quote.
                val payload = """{"schema":"wolo-sale-cancellation/1","cancellation_id":"$cancellationId","sale_id":"$saleId","organization_id":"${sale.organizationCode}","site_id":"${sale.siteCode}","register_code":"${sale.registerCode}","currency":"${sale.currency}","total_minor":${sale.totalMinor},"payment_method":"${sale.paymentMethodCode}","cancelled_by":"$resolvedOperator","cancelled_at_epoch_ms":$now,"permission_used":"SALE_DOCUMENT_VOID","reason":${JSONObject.quote(cleanReason)},"stock_reversal_count":${reversals.size},"correlation_id":"$correlation"}"""
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "INVOICE_CANCELLED_VALIDATED", saleId, "cancellation=$cancellationId / operator=$resolvedOperator / permission=SALE_DOCUMENT_VOID / reason=$cleanReason", now))
                dao.insertOutbox(OutboxEventEntity(UUID.randomUUID().toString(), "SALE_CANCELLED_VALIDATED", saleId, correlation, payload, "LOCAL_ONLY", now))
                // The hash is taken over the exact payload string that is stored.
                dao.insertSyncOutbox(SyncOutboxOperationEntity(correlation, "SALE_CANCELLATION", cancellationId, "APPEND", sale.organizationCode, sale.siteCode, resolvedOperator, null, now, 1, payload, SyncPayload.sha256Hex(payload), "PENDING", 0, 0L, "", 0L, "", "", "", "", now, now))
                // The sync callback runs only after commit; a thrown check skips it.
                cancellationId
            }
        }.also { onSyncRequired() }
    }
}
