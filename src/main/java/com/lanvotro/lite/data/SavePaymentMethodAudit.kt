/*
 * Upserts a payment method and logs an audit row with its account id. When isDefault is true, the
 * local organization and site's existing defaults are cleared first.
 */
package com.lanvotro.lite.data

import java.util.UUID

internal suspend fun LocalSalesRepository.savePaymentMethodAudit(isDefault: Boolean, value: PaymentMethodEntity, now: Long) {
    if (isDefault) dao.clearDefaultPaymentMethods(getLocalOrganizationCode(), getLocalSiteCode())
    dao.upsertPaymentMethod(value)
    dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "PAYMENT_METHOD_SAVED", value.id, "${value.code} / ${value.methodType} / account=${value.accountId}", now))
}
