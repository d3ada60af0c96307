package com.lanvotro.lite.data

/**
 * Shift/caisse local de Lite : cycle d'ouverture et de fermeture d'un registre
 * pour un jour commercial.
 */
data class RegisterShiftEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val registerCode: String,
    val registerNameSnapshot: String,
    val businessDate: String,
    val sequenceNumber: Int,
    val status: String,
    val openedAtEpochMs: Long,
    val openedByOperatorCode: String,
    val openedByOperatorNameSnapshot: String,
    val closedAtEpochMs: Long,
    val closedByOperatorCode: String,
    val closedByOperatorNameSnapshot: String,
    val note: String
)
