package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID

class LocalSalesRepository(
    private val db: WoloDatabase,
    val dao: WoloDao
) {
    suspend fun saveCustomerAndReturnId(
        id: String?,
        name: String,
        phone: String?,
        email: String?
    ): String {
        require(name.isNotBlank()) { "Nom client requis" }
        val cleanPhone = normalizeE164Phone(phone)
        val cleanEmail = normalizeCustomerEmail(email)

        val existing = id
            ?.takeIf { it.isNotBlank() }
            ?.let { dao.customerAnyNow(it) }

        val phoneOwner = dao.customerByPhoneNow(
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            phone = cleanPhone
        )

        // Uniqueness is checked within the local organization and site. A match is allowed only
        // when it is the record being edited. If the id given matches no row, any other owner is
        // rejected.
        require(phoneOwner == null || phoneOwner.id == existing?.id) {
            "Ce num\u00c3\u00a9ro de t\u00c3\u00a9l\u00c3\u00a9phone est d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9 par un autre client"
        }

        val emailOwner = dao.customerByEmailNow(
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            email = cleanEmail
        )

        require(emailOwner == null || emailOwner.id == existing?.id) {
            "Cette adresse e-mail est d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9e par un autre client"
        }

        val now = System.currentTimeMillis()

        // The id comes from the stored row, not from the argument. A non-blank id that matches
        // nothing gets a new UUID, so the row is created rather than updated.
        val id = existing?.id ?: UUID.randomUUID().toString()

        // The code is kept on edit. A new one takes the first 8 hex digits of a separate UUID,
        // uppercased, e.g. "3f2a9c1e-…" gives "CLI-3F2A9C1E".
        val code = existing
            ?.customerCode
            ?.takeIf { it.isNotBlank() }
            ?: "CLI-${UUID.randomUUID().toString().replace("-", "").take(8).uppercase()}"

        // Saving always sets isActive to true and keeps the original creation time.
        val customer = LocalCustomerEntity(
            id = id,
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            customerCode = code,
            name = name.trim(),
            phone = cleanPhone,
            email = cleanEmail,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            isActive = true
        )

        // The upsert and its audit row commit or fail together.
        db.withTransaction {
            dao.upsertCustomer(customer)

            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = if (existing == null) "LOCAL_CUSTOMER_CREATED" else "LOCAL_CUSTOMER_UPDATED",
                    saleId = customer.id,
                    summary = "${customer.customerCode} / ${customer.name} / ${customer.phone} / ${customer.email}",
                    createdAtEpochMs = now
                )
            )
        }

        return customer.id
    }

    suspend fun deliveryDriversNow(): List<DeliveryDriverEntity> {
        return dao.deliveryDriversNow(getLocalOrganizationCode(), getLocalSiteCode())
    }

    /**
     * Every call creates a new driver; nothing here updates an existing one.
     */
    suspend fun saveDeliveryDriver(
        name: String,
        phone: String?,
        operatorCode: String
    ): String {
        require(name.isNotBlank()) { "Nom du livreur requis" }

        val normalizedPhone = normalizeE164Phone(phone)
        val now = System.currentTimeMillis()
        val id = UUID.randomUUID().toString()
        // Unlike customer codes, this code is taken from the row id itself.
        val code = "LIV-${id.replace("-", "").take(8).uppercase()}"

        db.withTransaction {
            dao.upsertDeliveryDriver(
                DeliveryDriverEntity(
                    id = id,
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    driverCode = code,
                    name = name.trim(),
                    phone = normalizedPhone,
                    active = true,
                    createdAtEpochMs = now,
                    updatedAtEpochMs = now
                )
            )

            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = "DELIVERY_DRIVER_CREATED",
                    saleId = id,
                    summary = "$code / ${name.trim()} / $normalizedPhone / operator=${operatorCode.ifBlank { "LOCAL" }}",
                    createdAtEpochMs = now
                )
            )
        }

        return id
    }

}
