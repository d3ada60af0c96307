package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository private constructor(
    private val db: WoloDatabase,
    internal val dao: WoloDao
) {
    private val criticalWriteMutex = Mutex()

    // Closes the current business day of a register. The closure, its totals, an audit event
    // and an outbox event are written in one transaction; a closure already stored for the
    // same day is never replaced.
suspend fun closeCurrentImmutableDay(registerCode: String, operatorCode: String, operatorNameSnapshot: String): ImmutableDayClosureSnapshot {
        // The lock is taken before the transaction, so two closes on this repository run one after
        // the other and cannot both pass the existing-closure check below.
        return criticalWriteMutex.withLock {
            db.withTransaction {
                val cleanRegisterCode = registerCode.trim().uppercase(Locale.ROOT)
                val register = dao.localRegisterByCodeNow(getLocalOrganizationCode(), getLocalSiteCode(), cleanRegisterCode) ?: throw IllegalStateException("Caisse introuvable")
                val window = currentBusinessDayWindow()
                val existing = dao.immutableDayClosureByKeyNow(getLocalOrganizationCode(), getLocalSiteCode(), register.code, window.businessDate)
                require(existing == null) { "Cl\u00c3\u00b4ture d\u00c3\u00a9j\u00c3\u00a0 valid\u00c3\u00a9e pour ${register.code} le ${window.businessDate}. Elle est immuable." }
                // The count takes no register or site, so a non-empty open order on any register
                // blocks this closure.
                require(dao.nonEmptyOpenOrderCountNow() == 0) { "Des commandes ouvertes contiennent encore des articles. Encaissez-les ou annulez-les avant la cl\u00c3\u00b4ture." }
                val draft = buildImmutableDayClosureDraftTx(register, window)
                val closureId = UUID.randomUUID().toString()
                // Currency row ids are keyed by currency, so each currency must appear at most
                // once; payment and tax rows are keyed by position instead.
                val currencyRows = draft.currencyTotals.map { row ->
                    row.copy(id = "$closureId::CUR::${row.currency}", closureId = closureId)
                }
                val paymentRows = draft.paymentTotals.mapIndexed { index, row ->
                    row.copy(id = "$closureId::PAY::$index", closureId = closureId)
                }
                val taxRows = draft.taxTotals.mapIndexed { index, row ->
                    row.copy(id = "$closureId::TAX::$index", closureId = closureId)
                }
                val previousClosure = dao.previousImmutableDayClosureNow(getLocalOrganizationCode(), getLocalSiteCode(), register.code)
                // Each hash covers the previous closure's hash, so changing any stored closure
                // changes every later hash. The first closure of a register has no previous hash.
                val previousHash = previousClosure?.closureHash.orEmpty()
                // A blank operator code is recorded as "LOCAL"; a blank name falls back to the
                // code.
                val safeOperatorCode = operatorCode.ifBlank { "LOCAL" }
                val safeOperatorName = operatorNameSnapshot.ifBlank { safeOperatorCode }
                val canonical = canonicalClosureMaterial(
                    getLocalOrganizationCode(),
                    getLocalSiteCode(),
                    register.code,
                    register.name,
                    window.businessDate,
                    window.fromEpochMs,
                    window.toEpochMs,
                    safeOperatorCode,
                    safeOperatorName,
                    previousHash,
                    currencyRows,
                    paymentRows,
                    taxRows
                )
                // The hash leaves out the closing time and the report text, so it depends only on
                // the day's data and the chain.
                val closureHash = sha256Hex(canonical)
                val now = System.currentTimeMillis()
                val firstSaleEpoch = dao.firstSaleEpochNow(getLocalOrganizationCode(), getLocalSiteCode(), register.code, window.fromEpochMs, window.toEpochMs)
                val firstExpenseEpoch = dao.firstExpenseEpochNow(getLocalOrganizationCode(), getLocalSiteCode(), register.code, window.fromEpochMs, window.toEpochMs)
                // With no sale or expense in the window, the period starts at now, equal to its
                // end.
                val periodStart = listOfNotNull(firstSaleEpoch, firstExpenseEpoch).minOrNull() ?: now
                val report = buildDayClosureReportText(register, window.businessDate, safeOperatorCode, periodStart, now, closureHash, previousHash, currencyRows, paymentRows, taxRows)
                val closure = ImmutableDayClosureEntity(closureId, getLocalOrganizationCode(), getLocalSiteCode(), register.code, register.name, window.businessDate, window.fromEpochMs, window.toEpochMs, "CLOSED", safeOperatorCode, safeOperatorName, previousHash, closureHash, report, now)
                dao.insertImmutableDayClosure(closure)
                if (currencyRows.isNotEmpty()) dao.insertDayClosureCurrencyTotals(currencyRows)
                if (paymentRows.isNotEmpty()) dao.insertDayClosurePaymentTotals(paymentRows)
                if (taxRows.isNotEmpty()) dao.insertDayClosureTaxTotals(taxRows)
                val audit = AuditEventEntity(id = UUID.randomUUID().toString(), type = "IMMUTABLE_DAY_CLOSURE_CREATED", targetId = closure.id, targetLabel = "${closure.businessDate} / ${closure.registerCode} / hash=${closure.closureHash} / operator=$safeOperatorCode", createdAt = now)
                dao.insertAudit(audit)
                // The idempotency key holds no closure id, so a resend for the same site, register
                // and day keeps the same key.
                val outbox = OutboxEventEntity(id = UUID.randomUUID().toString(), eventType = "IMMUTABLE_DAY_CLOSURE_CREATED", orderId = closure.id, idempotencyKey = "DAYCLOSE::${closure.siteCode}::${closure.registerCode}::${closure.businessDate}", payloadJson = """{"closure_id":"${closure.id}","site":"${closure.siteCode}","register":"${closure.registerCode}","business_date":"${closure.businessDate}","closure_hash":"${closure.closureHash}","previous_hash":"${closure.previousClosureHash}","operator_code":"${closure.operatorCode}"}""", createdAt = now)
                dao.insertOutbox(outbox)
                ImmutableDayClosureSnapshot(closure, currencyRows, paymentRows, taxRows, emptyList())
            }
        }
    }

}
