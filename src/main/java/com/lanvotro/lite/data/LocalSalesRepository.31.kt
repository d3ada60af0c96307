package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
) {

    suspend fun deliveryPackagingNow(): List<DeliveryPackagingEntity> {
        // The bootstrap runs in its own transaction and finishes before the read, so the list
        // includes any rows it creates.
        db.withTransaction { ensureDeliveryBootstrapTx() }
        return dao.deliveryPackagingNow(getLocalOrganizationCode(), getLocalSiteCode())
    }

    suspend fun saveDeliveryPackaging(name: String, baseUsdCents: Long, operatorCode: String): String {
        require(name.isNotBlank()) { "Nom de l'emballage requis" }
        require(baseUsdCents >= 0L) { "CoÃ»t d'emballage invalide" }
        val now = System.currentTimeMillis()
        val id = UUID.randomUUID().toString()
        // The code takes the first 8 hex digits of the UUID with dashes removed, uppercased, so
        // "3f2a9c1e-…" becomes "EMB-3F2A9C1E".
        val code = "EMB-${id.replace("-", "").take(8).uppercase()}"
        // The row and its audit event commit together. If either insert fails, neither is kept.
        db.withTransaction {
            dao.upsertDeliveryPackaging(
                DeliveryPackagingEntity(id, getLocalOrganizationCode(), getLocalSiteCode(), code, name.trim(), baseUsdCents, true, now, now)
            )
            // A blank operator code is recorded as "LOCAL".
            dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "DELIVERY_PACKAGING_CREATED", id, "${code} / ${name.trim()} / base_usd_cents=${baseUsdCents} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
        }
        return id
    }

    suspend fun deactivateDeliveryPackaging(id: String, operatorCode: String) {
        val now = System.currentTimeMillis()
        db.withTransaction {
            dao.deactivateDeliveryPackaging(id, now)
            dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "DELIVERY_PACKAGING_DEACTIVATED", id, "soft-delete / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
        }
    }

    suspend fun expensesNow(): List<LocalExpenseEntity> =
        dao.expensesNow(getLocalOrganizationCode(), getLocalSiteCode())

}
