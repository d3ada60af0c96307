package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.domain.SalesProfile
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sales-side reads and writes, all scoped to localOrganizationCode and localSiteCode.
 */
class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
    private val criticalWriteMutex: Mutex,
) {
    // Falls back to a default receipt configuration when none is stored for this organization and site.
    suspend fun receiptConfigurationNow(): ReceiptConfigurationEntity =
        dao.receiptConfigurationNow(localOrganizationCode, localSiteCode) ?: run {
            // The fallback is built in memory only and never stored. Until a save happens, the
            // business name comes from the workspace, or "WOLO" when there is none.
            val workspace = dao.commercialWorkspaceNow(localOrganizationCode, localSiteCode)
            ReceiptConfigurationEntity(
                "$localOrganizationCode::${localSiteCode}::RECEIPT",
                localOrganizationCode,
                localSiteCode,
                workspace?.businessName ?: "WOLO",
                "",
                "",
                "",
                "",
                "",
                "Merci pour votre achat",
                80,
                "AUTO",
                1,
                false,
                false,
                true,
                true,
                true,
                true,
                true,
                "",
                0L,
            )
        }

    suspend fun saveReceiptConfiguration(
        value: ReceiptConfigurationEntity,
        operatorCode: String,
    ) {
        // All validation runs before the lock and transaction, so rejected input writes nothing.
        require(value.businessName.isNotBlank()) { "Nom commercial du ticket requis" }
        require(value.paperWidthMm in setOf(57, 58, 80)) { "Largeur ticket invalide" }
        require(value.reportFontMode in setOf("AUTO", "COMPACT", "NORMAL", "LARGE")) {
            "Profil de police rapport invalide"
        }
        require(value.copies in 1..3) { "Nombre de copies invalide" }
        // A blank device id means no default printer and skips the lookup.
        if (value.defaultPrinterDeviceId.isNotBlank()) {
            val printer = checkNotNull(dao.hardwareDeviceNow(value.defaultPrinterDeviceId)) {
                "Imprimante par dÃ©faut introuvable"
            }
            require(printer.enabled && printer.deviceType == "PRINTER") {
                "Imprimante par dÃ©faut invalide"
            }
        }
        // One timestamp is shared by the saved row and its audit event.
        val now = System.currentTimeMillis()
        // Forces id, organization and site to the local values, whatever the caller passed. The id
        // matches the fallback id built in receiptConfigurationNow, so each site keeps exactly one
        // receipt row and the upsert replaces it.
        val next = value.copy(
            id = "$localOrganizationCode::${localSiteCode}::RECEIPT",
            organizationCode = localOrganizationCode,
            siteCode = localSiteCode,
            businessName = value.businessName.trim(),
            addressLine = value.addressLine.trim(),
            phone = value.phone.trim(),
            email = value.email.trim(),
            taxIdLabel = value.taxIdLabel.trim(),
            headerText = value.headerText.trim(),
            footerText = value.footerText.trim(),
            updatedAt = now,
        )
        // The lock is taken before the transaction opens, so this write is serialized with other
        // holders of criticalWriteMutex. The config row and its audit event commit together or not
        // at all.
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertReceiptConfiguration(next)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        type = "RECEIPT_CONFIGURATION_SAVED",
                        objectId = next.id,
                        summary = "paper=${next.paperWidthMm} / report_font=${next.reportFontMode} / " +
                            "copies=${next.copies} / auto=${next.autoPrintQuickSale} / " +
                            "operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAt = now,
                    ),
                )
            }
        }
    }

    fun recentSales(): Flow<List<SaleEntity>> = dao.recentSales()

    fun pendingOutbox(): Flow<Int> = dao.pendingOutbox()

    fun openOrders(profile: SalesProfile): Flow<List<OpenOrderEntity>> =
        dao.openOrders(profile.name)

    fun activeOpenOrderFlow(profile: SalesProfile): Flow<OpenOrderEntity?> =
        dao.activeOpenOrderFlow(profile.name)

    fun activeBusinessContextFlow(profile: SalesProfile): Flow<ActiveBusinessContextEntity?> =
        dao.activeBusinessContextFlow(
            organizationCode = localOrganizationCode,
            siteCode = localSiteCode,
            profile = profile.name,
        )

    suspend fun selectBusinessContext(
        profile: SalesProfile,
        contextType: String,
        contextRef: String,
        contextLabel: String,
        payloadJson: String,
    ) {
        require(contextRef.isNotBlank()) { "RÃ©fÃ©rence contexte requise" }
        require(contextLabel.isNotBlank()) { "LibellÃ© contexte requis" }
        val now = System.currentTimeMillis()
        db.withTransaction {
            // The id is keyed by organization, site and profile, so each profile has one active
            // context. A new selection overwrites the previous one.
            val row = ActiveBusinessContextEntity(
                id = "$localOrganizationCode::${localSiteCode}::${profile.name}",
                organizationCode = localOrganizationCode,
                siteCode = localSiteCode,
                profile = profile.name,
                contextType = contextType,
                contextRef = contextRef,
                contextLabel = contextLabel,
                payloadJson = payloadJson,
                updatedAt = now,
            )
            dao.upsertActiveBusinessContext(row)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = "BUSINESS_CONTEXT_SELECTED",
                    objectId = row.id,
                    summary = "${profile.name} / $contextType / $contextLabel",
                    createdAt = now,
                ),
            )
        }
    }

}
