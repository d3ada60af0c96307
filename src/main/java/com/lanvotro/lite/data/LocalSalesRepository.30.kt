package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao
) {

    suspend fun deactivateDeliveryDriver(id: String, operatorCode: String) {
        val now = System.currentTimeMillis()

        // The soft-delete and its audit row commit or roll back together, sharing one timestamp.
        db.withTransaction {
            dao.deactivateDeliveryDriver(id, now)

            dao.insertAudit(
                AuditEventEntity(
                    eventId = UUID.randomUUID().toString(),
                    eventType = "DELIVERY_DRIVER_DEACTIVATED",
                    targetId = id,
                    details = "soft-delete / operator=${operatorCode.ifBlank { "LOCAL" }}",
                    createdAt = now
                )
            )
        }
    }

    // Seeds a default delivery method and a default packaging when none exist for the local site.
    private suspend fun ensureDeliveryBootstrapTx() {
        // This opens no transaction of its own; callers wrap it so both checks and inserts commit
        // together.
        val now = System.currentTimeMillis()

        if (dao.deliveryMethodsNow(getLocalOrganizationCode(), getLocalSiteCode()).isEmpty()) {
            dao.upsertDeliveryMethod(
                DeliveryMethodEntity(
                    deliveryMethodId = "DELIVERY-METHOD-STANDARD::${getLocalOrganizationCode()}::${getLocalSiteCode()}",
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    code = "STANDARD",
                    name = "Livraison standard",
                    baseUsdCents = 0L,
                    active = true,
                    createdAt = now,
                    updatedAt = now
                )
            )
        }

        if (dao.deliveryPackagingNow(getLocalOrganizationCode(), getLocalSiteCode()).isEmpty()) {
            dao.upsertDeliveryPackaging(
                DeliveryPackagingEntity(
                    deliveryPackagingId = "DELIVERY-PACKAGING-INCLUDED::${getLocalOrganizationCode()}::${getLocalSiteCode()}",
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    code = "INCLUS",
                    name = "Emballage inclus / gratuit",
                    baseUsdCents = 0L,
                    active = true,
                    createdAt = now,
                    updatedAt = now
                )
            )
        }
    }

    suspend fun deliveryMethodsNow(): List<DeliveryMethodEntity> {
        // Both default checks and inserts run in one transaction, so a failure rolls back either
        // seed; the list below is read after that commit.
        db.withTransaction {
            ensureDeliveryBootstrapTx()
        }
        return dao.deliveryMethodsNow(getLocalOrganizationCode(), getLocalSiteCode())
    }

    suspend fun saveDeliveryMethod(
        name: String,
        baseUsdCents: Long,
        operatorCode: String
    ): String {
        require(name.isNotBlank()) { "Nom du moyen de livraison requis" }
        // Zero is accepted, giving a free delivery method like the seeded default.
        require(baseUsdCents >= 0L) { "Frais de livraison invalides" }

        val now = System.currentTimeMillis()
        val deliveryMethodId = UUID.randomUUID().toString()
        // Derived from the new id: dashes removed, first 8 hex characters uppercased, so
        // "3f2a9c1b-…" becomes "MODE-3F2A9C1B".
        val code = "MODE-${deliveryMethodId.replace("-", "").take(8).uppercase()}"

        // The new method and its audit entry are written atomically.
        db.withTransaction {
            dao.upsertDeliveryMethod(
                DeliveryMethodEntity(
                    deliveryMethodId = deliveryMethodId,
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    code = code,
                    name = name.trim(),
                    baseUsdCents = baseUsdCents,
                    active = true,
                    createdAt = now,
                    updatedAt = now
                )
            )

            // A blank operator code is recorded as LOCAL.
            dao.insertAudit(
                AuditEventEntity(
                    eventId = UUID.randomUUID().toString(),
                    eventType = "DELIVERY_METHOD_CREATED",
                    targetId = deliveryMethodId,
                    details = "$code / ${name.trim()} / base_usd_cents=$baseUsdCents / operator=${operatorCode.ifBlank { "LOCAL" }}",
                    createdAt = now
                )
            )
        }

        return deliveryMethodId
    }

    suspend fun deactivateDeliveryMethod(id: String, operatorCode: String) {
        val now = System.currentTimeMillis()

        db.withTransaction {
            dao.deactivateDeliveryMethod(id, now)

            dao.insertAudit(
                AuditEventEntity(
                    eventId = UUID.randomUUID().toString(),
                    eventType = "DELIVERY_METHOD_DEACTIVATED",
                    targetId = id,
                    details = "soft-delete / operator=${operatorCode.ifBlank { "LOCAL" }}",
                    createdAt = now
                )
            )
        }
    }
}
