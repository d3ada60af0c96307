package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Shift/caisse local de Lite : cycle d'ouverture et de fermeture d'un registre
 * pour un jour commercial.
 */
@Entity(
    tableName = "register_shifts",
    indices = [
        Index(value = ["organizationCode", "siteCode", "registerCode", "status"]),
        Index(value = ["organizationCode", "siteCode", "registerCode", "businessDate", "sequenceNumber"], unique = true)
    ]
)
data class RegisterShiftEntity(
    @PrimaryKey val id: String,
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
