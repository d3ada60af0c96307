package com.lanvotro.lite.data

import java.util.UUID

class LocalSalesRepository(private val dao: WoloDao) {

    suspend fun saleReceiptText(saleId: String): String {
        val existing = dao.saleReceiptSnapshotNow(saleId)
        // A stored snapshot always wins, so a receipt keeps the text and configuration from its
        // first generation.
        if (existing != null) return existing.receiptText
        val sale = dao.saleNow(saleId)
            ?: throw IllegalStateException("Vente introuvable")
        val lines = dao.saleLinesNow(saleId)
        val oldPayment = dao.salePaymentNow(saleId)
            ?: throw IllegalStateException("Paiement de la vente introuvable")
        // A blank method id, or one with no stored method, falls back to a method built from the
        // old payment's mode and account, with id "LEGACY-<sale id>" when the id is blank.
        val paymentMethod = oldPayment.paymentMethodId.takeIf { it.isNotBlank() }?.let {
            dao.paymentMethodNow(it)
        } ?: PaymentMethodEntity(
            id = oldPayment.paymentMethodId.ifBlank { "LEGACY-${sale.id}" },
            organizationCode = sale.organizationCode,
            siteCode = sale.siteCode,
            providerCode = oldPayment.mode.ifBlank { "LEGACY" },
            label = oldPayment.mode.ifBlank { "Paiement historique" },
            channel = oldPayment.mode.ifBlank { "OTHER" },
            accountId = oldPayment.accountId,
            integrated = false,
            requiresClientReference = true,
            createdAtEpochMs = sale.createdAtEpochMs
        )
        val configuration = receiptConfigurationNow()
        val receiptText = buildReceiptText(sale, lines, paymentMethod, configuration)
        // The id comes from the sale id, so each sale keeps one snapshot.
        dao.upsertSaleReceiptSnapshot(
            SaleReceiptSnapshotEntity(
                id = "RECEIPT::$saleId",
                saleId = saleId,
                receiptText = receiptText,
                generatedAtEpochMs = System.currentTimeMillis()
            )
        )
        // Logged only when a snapshot is generated, because later calls return at the
        // stored-snapshot check.
        dao.insertAudit(
            AuditEventEntity(
                id = UUID.randomUUID().toString(),
                type = "LEGACY_RECEIPT_SNAPSHOT_GENERATED",
                aggregateId = saleId,
                summary = "generated_on_first_document_access",
                createdAtEpochMs = System.currentTimeMillis()
            )
        )
        return receiptText
    }

    suspend fun cancelledSaleIdsNow(): Set<String> =
        dao.cancelledSaleIdsNow().toSet()

    suspend fun controlReportingConfigNow(): ControlReportingConfigEntity =
        dao.controlReportingConfigNow(localOrganizationCode, localSiteCode)

}
