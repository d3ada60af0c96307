/*
 * Upserts a financial account and logs a FINANCIAL_ACCOUNT_SAVED audit row. A default account
 * first clears the existing defaults of its account type for the local organization and site.
 */
package com.lanvotro.lite.data

import java.util.UUID

internal suspend fun LocalSalesRepository.saveFinancialAccountAudit(value: FinancialAccountEntity, now: Long) {
    if (value.isDefault) dao.clearDefaultFinancialAccounts(getLocalOrganizationCode(), getLocalSiteCode(), value.accountType)
    dao.upsertFinancialAccount(value)
    dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "FINANCIAL_ACCOUNT_SAVED", value.id, "${value.code} / ${value.accountType}", now))
}
