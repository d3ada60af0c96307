package com.lanvotro.lite.data

import android.content.Context
import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(context: Context) {
    private val appContext = context.applicationContext
    private val db = WoloDatabase.get(appContext)
    private val dao = db.woloDao()
    /**
     * This lock serializes Z creation only among callers of this repository instance; another
     * instance has its own lock.
     */
    private val criticalWriteMutex = Mutex()

    // Le rapport Z clôture la journée métier courante de la caisse.
    suspend fun createCurrentDayZ(
        registerCode: String,
        operatorCode: String,
        operatorName: String
    ): RegisterReportSnapshot = criticalWriteMutex.withLock {
        // Trimming and uppercasing lets " c1 " match register "C1".
        val normalized = registerCode.trim().uppercase()
        // The checks and the report build share one transaction, so any error thrown below rolls
        // back everything written inside it.
        db.withTransaction {
            val register = dao.localRegisterByCodeNow(localOrganizationCode, localSiteCode, normalized)
                ?: error("Caisse introuvable")
            val openShift = dao.openRegisterShiftNow(localOrganizationCode, localSiteCode, register.code)
            require(openShift == null) { "ClÃ´turez dâ€™abord le shift courant avec un rapport Y." }
            require(dao.nonEmptyOpenOrderCountNow() == 0) { "Des commandes ouvertes contiennent encore des articles." }

            val window = currentBusinessDayWindow()
            // Taking now once makes the sale check and the report end use the same instant.
            val now = System.currentTimeMillis()
            val lastZ = dao.lastDayZNow(
                organizationCode = localOrganizationCode,
                siteCode = localSiteCode,
                registerCode = register.code,
                businessDate = window.businessDate
            )
            // Un nouveau Z du même jour exige une vente depuis le Z précédent.
            if (lastZ != null && dao.firstSaleEpochNow(
                    organizationCode = localOrganizationCode,
                    siteCode = localSiteCode,
                    registerCode = register.code,
                    fromExclusiveEpochMs = lastZ.createdAtEpochMs,
                    toExclusiveEpochMs = now
                ) == null
            ) {
                throw IllegalArgumentException("Rapport Z dÃ©jÃ\u00a0 crÃ©Ã© pour cette caisse. RÃ©ouvrez la caisse et enregistrez une nouvelle vente avant de pouvoir produire un nouveau Z.")
            }
            // The sequence continues per register, business date and type; a max of 2 gives 3.
            val sequence = dao.maxRegisterReportSequenceNow(
                organizationCode = localOrganizationCode,
                siteCode = localSiteCode,
                registerCode = register.code,
                businessDate = window.businessDate,
                reportType = "Z"
            ) + 1
            // A Z covers the business day from its start to now, not from the previous Z.
            buildRegisterReportTx(
                reportType = "Z",
                sequence = sequence,
                shiftId = "",
                register = register,
                businessDate = window.businessDate,
                fromEpochMs = window.fromEpochMs,
                toEpochMs = now,
                operatorCode = operatorCode,
                operatorName = operatorName
            )
        }
    }

    suspend fun immutableDayClosuresNow(): List<ImmutableDayClosureEntity> =
        dao.immutableDayClosuresNow(localOrganizationCode, localSiteCode)

    suspend fun immutableDayClosureSnapshot(closureId: String): ImmutableDayClosureSnapshot {
        val closure = dao.immutableDayClosureNow(closureId) ?: error("ClÃ´ture introuvable")
        // The totals come from separate reads outside any transaction.
        return ImmutableDayClosureSnapshot(
            closure = closure,
            currencyTotals = dao.dayClosureCurrencyTotalsNow(closureId),
            paymentTotals = dao.dayClosurePaymentTotalsNow(closureId),
            taxTotals = dao.dayClosureTaxTotalsNow(closureId),
            adjustments = dao.dayClosureAdjustmentsNow(closureId)
        )
    }
}
