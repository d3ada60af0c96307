package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao
) {
    /**
     * Serializes finance-impacting local writes; each one also runs inside a single Room transaction.
     */
    private val criticalWriteMutex = Mutex()

    /**
     * Records a local expense on the default register, opening a register shift if needed, and writes its audit
     * rows. An extra audit row is written when the current business day already has an immutable closure.
     */
    suspend fun addExpense(
        label: String,
        category: String,
        amountMinor: Long,
        currency: String,
        accountId: String
    ) {
        // Blank labels and amounts of zero or less throw IllegalArgumentException before anything
        // is written.
        require(label.isNotBlank()) { "LibellÃ© dÃ©pense requis" }
        require(amountMinor > 0) { "Montant dÃ©pense invalide" }
        // Validation runs before taking the lock. The closure lookup and every insert share one
        // transaction under the mutex, so the closure check and the rows written agree.
        criticalWriteMutex.withLock {
            db.withTransaction {
                // One timestamp for the expense and both audit rows, so they carry identical
                // createdAtMillis.
                val now = System.currentTimeMillis()
                val register = ensureDefaultLocalRegisterTx()
                ensureOpenRegisterShiftTx(register = register, cashierId = "LOCAL")
                val attemptedBusinessDate = currentBusinessDayWindow().businessDate
                // A closure for this day does not reject the expense; it only triggers the extra
                // POST_CLOSURE audit row below.
                val acceptedClosure = dao.immutableDayClosureByKeyNow(
                    organizationCode = localOrganizationCode,
                    siteCode = localSiteCode,
                    registerCode = register.code,
                    businessDate = attemptedBusinessDate
                )
                val expense = LocalExpenseEntity(
                    id = UUID.randomUUID().toString(),
                    organizationCode = localOrganizationCode,
                    siteCode = localSiteCode,
                    label = label.trim(),
                    category = category.trim().ifBlank { "AUTRE" },
                    amountMinor = amountMinor,
                    currency = currency,
                    createdAtMillis = now,
                    paymentAccountId = accountId,
                    registerCode = register.code
                )
                dao.insertExpense(expense)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        type = "LOCAL_EXPENSE_CREATED",
                        targetId = expense.id,
                        summary = "${expense.category} / ${expense.currency} / ${expense.amountMinor}",
                        createdAtMillis = now
                    )
                )
                if (acceptedClosure != null) {
                    // The expense lands on a business day that already has an immutable closure.
                    dao.insertAudit(
                        AuditEventEntity(
                            id = UUID.randomUUID().toString(),
                            type = "POST_CLOSURE_EXPENSE_ACCEPTED",
                            targetId = expense.id,
                            summary = "closure=${acceptedClosure.id} / register=${register.code} / businessDate=$attemptedBusinessDate",
                            createdAtMillis = now
                        )
                    )
                }
            }
        }
    }

    suspend fun endDaysNow(): List<EndDayRecordEntity> = dao.endDaysNow(localOrganizationCode, localSiteCode)

    /**
     * Always throws IllegalStateException via error().
     */
    @Deprecated("Legacy snapshot disabled; use closeCurrentImmutableDay")
    suspend fun closeLocalDay(currency: String): EndDayRecordEntity =
        error("L'ancien snapshot de fin de journÃ©e est dÃ©sactivÃ©. Utilisez la clÃ´ture journaliÃ¨re immuable P6-E.")

    suspend fun localRegistersNow(): List<LocalRegisterEntity> {
        // Unlike addExpense, this call runs outside the mutex and without a surrounding
        // transaction here.
        ensureDefaultLocalRegisterTx()
        return dao.localRegistersNow(localOrganizationCode, localSiteCode)
    }

}
