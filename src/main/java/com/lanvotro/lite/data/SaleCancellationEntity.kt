/*
 * Defines the Room row for one sale's cancellation, recording the operator, time, reason,
 * permission used and sync state, with defaults for the last two.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "sale_cancellations",
    indices = [
        Index(value = ["organizationCode", "siteCode", "cancelledAtEpochMs"]),
        Index(value = ["saleId"], unique = true)
    ]
)
data class SaleCancellationEntity(
    @PrimaryKey val id: String,
    val saleId: String,
    val organizationCode: String,
    val siteCode: String,
    val cancelledByOperatorCode: String,
    val cancelledAtEpochMs: Long,
    val reason: String,
    val permissionUsed: String = "SALE_DOCUMENT_VOID",
    val correlationId: String,
    val syncState: String = "LOCAL_PENDING",
)
