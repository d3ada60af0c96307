package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
) {
    /**
     * Serializes critical writes so two callers can't both find no open shift and insert two
     * shifts with the same sequence number; the transaction alone doesn't prevent this.
     */
    private val criticalWriteMutex = Mutex()

    // Retourne la caisse locale par défaut, en la créant si elle n'existe pas encore.
    private suspend fun ensureDefaultLocalRegisterTx(): LocalRegisterEntity {
        dao.defaultLocalRegisterNow(localOrganizationCode, localSiteCode)?.let { return it }
        val register = LocalRegisterEntity("REGISTER-REG-01", localOrganizationCode, localSiteCode, "REG-01", "Caisse principale", isDefault = true, isActive = true, createdAt = System.currentTimeMillis())
        dao.insertLocalRegister(register)
        // Re-reads the row after inserting it and falls back to the built entity only if the query
        // still finds nothing.
        return dao.defaultLocalRegisterNow(localOrganizationCode, localSiteCode) ?: register
    }

    // Retourne la session ouverte de la caisse, ou en ouvre une nouvelle ; elle est marquée réouverte si un Z existe déjà pour la journée.
    private suspend fun ensureOpenRegisterShiftTx(register: LocalRegisterEntity, operatorCode: String, operatorName: String = operatorCode): RegisterShiftEntity {
        dao.openRegisterShiftNow(localOrganizationCode, localSiteCode, register.code)?.let { return it }
        val window = currentBusinessDayWindow()
        // Numbering restarts for each register and business date. For example, a highest existing
        // sequence of 2 gives shift 3.
        val nextShiftSequence = dao.maxRegisterShiftSequenceNow(localOrganizationCode, localSiteCode, register.code, window.businessDate) + 1
        val now = System.currentTimeMillis()
        // A blank operator code becomes "LOCAL", and a blank name falls back to the resulting
        // code.
        val safeOperatorCode = operatorCode.ifBlank { "LOCAL" }
        val safeOperatorName = operatorName.ifBlank { safeOperatorCode }
        // Any Z report already recorded for this business date marks the new shift as reopened
        // after Z, in both the shift and its audit event.
        val zAlreadyCreated = dao.maxRegisterReportSequenceNow(localOrganizationCode, localSiteCode, register.code, window.businessDate, "Z") > 0
        val shift = RegisterShiftEntity(UUID.randomUUID().toString(), localOrganizationCode, localSiteCode, register.code, register.name, window.businessDate, nextShiftSequence, "OPEN", now, safeOperatorCode, safeOperatorName, 0L, "", "", if (zAlreadyCreated) "REOPEN_AFTER_Z" else "")
        dao.insertRegisterShift(shift)
        dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), if (zAlreadyCreated) "REGISTER_SHIFT_REOPENED_AFTER_Z" else "REGISTER_SHIFT_OPENED", shift.id, "${register.code} / ${shift.businessDate} / shift=${shift.sequenceNumber} / operator=$safeOperatorCode", now))
        return shift
    }

    suspend fun ensureOpenRegisterShift(registerCode: String, operatorCode: String, operatorName: String = operatorCode): RegisterShiftEntity = criticalWriteMutex.withLock {
        db.withTransaction {
            // Trimming and uppercasing with Locale.ROOT makes " reg-01" match "REG-01" whatever
            // the device locale is.
            val normalizedRegisterCode = registerCode.trim().uppercase(Locale.ROOT)
            // An unknown register throws IllegalStateException, which rolls back the transaction.
            val register = dao.localRegisterByCodeNow(localOrganizationCode, localSiteCode, normalizedRegisterCode) ?: error("Caisse introuvable")
            ensureOpenRegisterShiftTx(register, operatorCode, operatorName)
        }
    }

    suspend fun openRegisterShiftNow(registerCode: String): RegisterShiftEntity? = dao.openRegisterShiftNow(localOrganizationCode, localSiteCode, registerCode.trim().uppercase(Locale.ROOT))
    suspend fun registerShiftsNow(registerCode: String): List<RegisterShiftEntity> = dao.registerShiftsNow(localOrganizationCode, localSiteCode, registerCode.trim().uppercase(Locale.ROOT))
    private fun commercialWorkspaceId(): String = "$localOrganizationCode::$localSiteCode::COMMERCIAL"
}
