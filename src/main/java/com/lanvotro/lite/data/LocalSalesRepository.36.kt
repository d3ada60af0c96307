package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    internal val dao: WoloDao,
) {
    private val criticalWriteMutex = Mutex()

    // Closes the register's open shift: under the write lock and in one transaction it builds
    // the "Y" report, marks the shift closed and returns the report snapshot.
    suspend fun closeCurrentShiftY(
        registerCode: String,
        operatorCode: String,
        operatorName: String = operatorCode,
    ): RegisterReportSnapshot = criticalWriteMutex.withLock {
        db.withTransaction {
            // Trimming and Locale.ROOT uppercasing let " y1 " match "Y1" whatever the device
            // locale is.
            val canonicalRegisterCode = registerCode.trim().uppercase(Locale.ROOT)
            val register = dao.localRegisterByCodeNow(
                organizationCode = localOrganizationCode,
                siteCode = localSiteCode,
                registerCode = canonicalRegisterCode,
            ) ?: error("Caisse introuvable")
            val shift = dao.openRegisterShiftNow(
                organizationCode = localOrganizationCode,
                siteCode = localSiteCode,
                registerId = register.code,
            ) ?: error("Aucun shift ouvert. Une vente ouvrira automatiquement le prochain shift.")
            // Only open orders that still contain items block the close.
            require(dao.nonEmptyOpenOrderCountNow() == 0) {
                "Des commandes ouvertes contiennent encore des articles."
            }
            // One timestamp serves as both the report's end and the shift's end, so the report
            // covers exactly the closed shift.
            val now = System.currentTimeMillis()
            val report = buildRegisterReportTx(
                modeCode = "Y",
                sequence = shift.sequenceNumber,
                shiftNumber = shift.id,
                register = register,
                businessDate = shift.businessDate,
                from = shift.openedAtEpochMs,
                to = now,
                closingOperatorCode = operatorCode,
                closingOperatorName = operatorName,
            )
            // A blank operator code is stored as "LOCAL", and a blank name falls back to that
            // stored code.
            val closingCode = operatorCode.ifBlank { "LOCAL" }
            val closing = dao.closeRegisterShift(
                id = shift.id,
                endedAtEpochMs = now,
                operatorCode = closingCode,
                operatorName = operatorName.ifBlank { closingCode },
            )
            // Any result other than 1 throws inside the transaction, so everything is rolled back
            // and no report is returned.
            require(closing == 1) { "Le shift a d\u00e9j\u00e0 \u00e9t\u00e9 cl\u00f4tur\u00e9" }
            report
        }
    }

}
