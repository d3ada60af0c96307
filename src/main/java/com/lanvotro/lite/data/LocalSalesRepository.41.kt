package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao,
    private val criticalWriteMutex: Mutex
) {
    /** Vérifie la somme immuable de la clôture. */
    suspend fun verifyImmutableDayClosureHash(closureId: String): Boolean {
        val snapshot = immutableDayClosureSnapshot(closureId)
        val closure = snapshot.closure
        val material = canonicalClosureMaterial(
            organizationCode = closure.organizationCode,
            siteCode = closure.siteCode,
            registerCode = closure.registerCode,
            registerNameSnapshot = closure.registerNameSnapshot,
            businessDate = closure.businessDate,
            fromEpochMs = closure.fromEpochMs,
            toEpochMs = closure.toEpochMs,
            operatorCode = closure.operatorCode,
            operatorNameSnapshot = closure.operatorNameSnapshot,
            previousClosureHash = closure.previousClosureHash,
            currencyTotals = snapshot.currencyTotals,
            paymentTotals = snapshot.paymentTotals,
            taxTotals = snapshot.taxTotals
        )
        // Recomputes the digest from the stored header and totals, so any edit to a field or total
        // after closing makes this return false.
        return sha256Hex(material) == closure.closureHash
    }

    /**
     * Ajoute une correction append-only à une clôture déjà immuable. L'ancienne clôture et ses
     * totaux restent inchangés, puis la correction entre dans la chaîne d'audit et l'outbox.
     */
    suspend fun addImmutableDayClosureAdjustment(
        closureId: String,
        currency: String,
        amountMinor: Long,
        reason: String,
        operatorCode: String,
        operatorNameSnapshot: String = operatorCode
    ): DayClosureAdjustmentEntity {
        // Only zero is rejected, so negative corrections are allowed.
        require(amountMinor != 0L) { "Le montant d'ajustement ne peut pas être nul" }
        // The reason must have at least four characters after trimming.
        require(reason.trim().length >= 4) { "Motif d'ajustement requis" }
        val normalizedCurrency = currency.trim().uppercase()
        require(normalizedCurrency in setOf("USD", "CDF", "EUR")) { "Devise d'ajustement invalide" }
        // The lock serializes writers so that two concurrent adjustments cannot read the same
        // previous hash and fork the chain.
        return criticalWriteMutex.withLock {
            db.withTransaction {
                val closure = dao.immutableDayClosureNow(closureId)
                    ?: error("Clôture introuvable")
                require(closure.status == "CLOSED") { "Clôture invalide" }
                // The first adjustment of a closure chains from an empty string.
                val previousAdjustmentHash = dao.lastDayClosureAdjustmentNow(closureId)?.adjustmentHash.orEmpty()
                // One timestamp is shared by the hash, the entity, the audit row and the outbox
                // event.
                val createdAt = System.currentTimeMillis()
                // A blank operator is stored as "LOCAL", and a blank name falls back to the
                // operator code.
                val normalizedOperator = operatorCode.ifBlank { "LOCAL" }
                val normalizedOperatorName = operatorNameSnapshot.ifBlank { normalizedOperator }
                // The id is generated before hashing because the material includes it.
                val id = UUID.randomUUID().toString()
                // The hash covers the closure hash and the previous adjustment hash, chaining each
                // correction to the ones before it. Any change to labels, field order or trimming
                // gives a different hash for the same data.
                val material = buildString {
                    append("WOLO_DAY_CLOSURE_ADJUSTMENT_V1\n")
                    append("closure=").append(closure.id).append('\n')
                    append("closure_hash=").append(closure.closureHash).append('\n')
                    append("previous_adjustment=").append(previousAdjustmentHash).append('\n')
                    append("id=").append(id).append('\n')
                    append("currency=").append(normalizedCurrency).append('\n')
                    append("amount=").append(amountMinor).append('\n')
                    append("reason=").append(reason.trim()).append('\n')
                    append("operator=").append(normalizedOperator).append('\n')
                    append("operator_name=").append(normalizedOperatorName).append('\n')
                    append("created=").append(createdAt).append('\n')
                }
                val adjustment = DayClosureAdjustmentEntity(
                    id = id,
                    closureId = closure.id,
                    currency = normalizedCurrency,
                    amountMinor = amountMinor,
                    reason = reason.trim(),
                    operatorCode = normalizedOperator,
                    operatorNameSnapshot = normalizedOperatorName,
                    previousAdjustmentHash = previousAdjustmentHash,
                    adjustmentHash = sha256Hex(material),
                    createdAtEpochMs = createdAt
                )
                // These three inserts run in one transaction, so they commit together or not at
                // all.
                dao.insertDayClosureAdjustment(adjustment)
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "DAY_CLOSURE_ADJUSTMENT_CREATED", adjustment.id,
                    "closure=${closure.id} / ${adjustment.currency} / amount=${adjustment.amountMinor} / reason=${adjustment.reason} / hash=${adjustment.adjustmentHash}", createdAt))
                // Free-text fields are JSON-quoted so they cannot alter the payload structure.
                dao.insertOutbox(OutboxEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = "DAY_CLOSURE_ADJUSTMENT_CREATED",
                    entityId = adjustment.id,
                    summary = "DAYCLOSE-ADJ::${adjustment.id}",
                    payloadJson = "{\"adjustment_id\":\"${adjustment.id}\",\"closure_id\":\"${closure.id}\"," +
                        "\"currency\":\"${adjustment.currency}\",\"amount_minor\":${adjustment.amountMinor}," +
                        "\"reason\":${JSONObject.quote(adjustment.reason)},\"adjustment_hash\":\"${adjustment.adjustmentHash}\"," +
                        "\"operator_code\":${JSONObject.quote(adjustment.operatorCode)}}",
                    createdAtEpochMs = createdAt
                ))
                adjustment
            }
        }
    }
}
