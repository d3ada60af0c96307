package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID

/**
 * Every write is scoped to the local organization and site codes.
 */
class LocalSalesRepository(private val db: WoloDatabase, private val dao: WoloDao,) {

    suspend fun adjustStock(itemId: String, delta: Int, note: String) {
        // The location must exist before the quantity is read, because both the read and the
        // reconcile use its id.
        val location = ensureInventoryBootstrap()
        // The delta is applied as a stock count: current quantity plus the adjustment.
        val current = dao.inventoryQuantityNow(itemId, location.id)
        reconcileStock(
            itemId = itemId,
            locationId = location.id,
            countedQuantity = current + delta,
            reason = note.ifBlank { "Ajustement direct" },
            operatorCode = "LOCAL",
        )
    }

    suspend fun taxesNow(): List<TaxDefinitionEntity> =
        dao.taxesNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun saveTax(
        id: String?,
        name: String,
        ratePercent: Double,
        priceMode: String,
    ): String {
        require(name.isNotBlank()) { "Nom taxe requis" }
        require(ratePercent >= 0.0 && ratePercent <= 100.0) { "Taux taxe invalide" }
        require(priceMode == "EXCLUSIVE" || priceMode == "INCLUSIVE") { "Mode taxe invalide" }
        val now = System.currentTimeMillis()
        val tax = TaxDefinitionEntity(
            id = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            name = name.trim(),
            rateBps = (ratePercent * 100.0).toInt(),
            priceMode = priceMode,
            isActive = true,
            updatedAtEpochMillis = now,
        )
        // The row and its audit event commit together. If either insert throws, neither is kept.
        db.withTransaction {
            dao.upsertTax(tax)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "TAX_DEFINITION_SAVED",
                    targetId = tax.id,
                    summary = "${tax.name} / ${tax.rateBps} bps / ${tax.priceMode}",
                    occurredAtEpochMillis = now,
                ),
            )
        }
        return tax.id
    }

    suspend fun deactivateTax(id: String) {
        dao.deactivateTax(id)
    }

    suspend fun financialAccountsNow(): List<FinancialAccountEntity> =
        dao.financialAccountsNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun saveFinancialAccount(
        id: String?,
        code: String,
        name: String,
        accountType: String,
        currencyScope: String,
        isDefault: Boolean,
    ): String {
        require(code.isNotBlank()) { "Code compte requis" }
        require(name.isNotBlank()) { "Nom compte requis" }
        require(accountType in setOf("RECEIPT", "EXPENSE", "BANK", "MOBILE", "RECEIVABLE")) { "Type compte invalide" }
        val now = System.currentTimeMillis()
        val account = FinancialAccountEntity(
            id = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            code = code.trim(),
            name = name.trim(),
            accountType = accountType,
            currencyScope = currencyScope.ifBlank { "MULTI" },
            isDefault = isDefault,
            isActive = true,
            updatedAtEpochMillis = now,
        )
        db.withTransaction {
            // Runs before the upsert, inside the same transaction, so the account written next
            // keeps isActive = true even if this type-wide update touched its old row, and no
            // reader sees the type without its new account.
            dao.deactivateFinancialAccountsByType(
                organizationCode = account.organizationCode,
                siteCode = account.siteCode,
                accountType = account.accountType,
                updatedAtEpochMillis = now,
            )
            dao.upsertFinancialAccount(account)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "FINANCIAL_ACCOUNT_SAVED",
                    targetId = account.id,
                    summary = "${account.code} / ${account.name} / ${account.accountType}",
                    occurredAtEpochMillis = now,
                ),
            )
        }
        return account.id
    }

    suspend fun deactivateFinancialAccount(id: String) {
        dao.deactivateFinancialAccount(id)
    }

    suspend fun localRolesNow(): List<LocalRoleEntity> =
        dao.localRolesNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun saveLocalRole(
        id: String?,
        name: String,
        permissionsCsv: String,
    ): String {
        require(name.isNotBlank()) { "Nom r\u00c3\u00b4le requis" }
        val now = System.currentTimeMillis()
        val role = LocalRoleEntity(
            id = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            name = name.trim(),
            permissions = permissionsCsv.trim(),
            isActive = true,
            updatedAtEpochMillis = now,
        )
        db.withTransaction {
            dao.upsertLocalRole(role)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "LOCAL_ROLE_SAVED",
                    targetId = role.id,
                    summary = role.name,
                    occurredAtEpochMillis = now,
                ),
            )
        }
        return role.id
    }

    suspend fun deactivateLocalRole(id: String) {
        dao.deactivateLocalRole(id)
    }

    suspend fun localUsersNow(): List<LocalUserEntity> =
        dao.localUsersNow(getLocalOrganizationCode(), getLocalSiteCode())

}
