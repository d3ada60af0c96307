package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    internal val dao: WoloDao,
    private val criticalWriteMutex: Mutex,
) {
    suspend fun addLocalRegister(
        code: String,
        name: String,
        makeDefault: Boolean,
        operatorCode: String,
    ): String {
        val cleanCode = code.trim().uppercase()
        // Codes are 2 to 20 characters after trimming and uppercasing, starting with a letter or
        // digit; " ab-1 " is stored as "AB-1".
        require(cleanCode.matches(Regex("[A-Z0-9][A-Z0-9_-]{1,19}"))) { "Code caisse invalide" }
        require(name.isNotBlank()) { "Nom caisse requis" }
        // The mutex and transaction keep the duplicate check and the insert together, so two
        // concurrent calls can't both pass the check.
        return criticalWriteMutex.withLock {
            db.withTransaction {
                val existing = dao.localRegisterByCodeNow(localOrganizationCode, localSiteCode, cleanCode)
                require(existing == null) { "Cette caisse existe d\u00c3\u00a9j\u00c3\u00a0" }
                val now = System.currentTimeMillis()
                val register = LocalRegisterEntity(
                    id = "REGISTER-${UUID.randomUUID()}",
                    organizationCode = localOrganizationCode,
                    siteCode = localSiteCode,
                    code = cleanCode,
                    name = name.trim(),
                    isDefault = makeDefault,
                    isActive = true,
                    createdAt = now,
                )
                // Clearing first leaves the new register as the only default for this site.
                if (makeDefault) dao.clearDefaultLocalRegisters(localOrganizationCode, localSiteCode)
                dao.insertLocalRegister(register)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        type = "LOCAL_REGISTER_CREATED",
                        entityType = register.id,
                        message = "${register.code} / ${register.name} / default=$makeDefault / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAt = now,
                    ),
                )
                register.id
            }
        }
    }

    suspend fun setDefaultLocalRegister(code: String, operatorCode: String) {
        // Normalized the same way as at creation so the lookup matches the stored code.
        val cleanCode = code.trim().uppercase()
        criticalWriteMutex.withLock {
            db.withTransaction {
                val register = dao.localRegisterByCodeNow(localOrganizationCode, localSiteCode, cleanCode)
                    ?: error("Caisse introuvable")
                // Clear, set and audit commit together, or none of them do.
                dao.clearDefaultLocalRegisters(localOrganizationCode, localSiteCode)
                dao.setDefaultLocalRegister(localOrganizationCode, localSiteCode, register.code)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        type = "LOCAL_REGISTER_DEFAULT_CHANGED",
                        entityType = register.id,
                        message = "${register.code} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAt = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    suspend fun salesAllocationRulesNow(): List<SalesAllocationRuleEntity> =
        dao.salesAllocationRulesNow(localOrganizationCode, localSiteCode)
}
