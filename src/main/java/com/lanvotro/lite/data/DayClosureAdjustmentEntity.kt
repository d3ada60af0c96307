/*
 * Room row for one adjustment to a day closure in one currency, with the operator's name snapshot,
 * its own hash beside a previous adjustment hash, and an index on closure and creation time.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "day_closure_adjustments",
    indices = [
        Index(value = ["closureId", "createdAtEpochMs"])
    ]
)
data class DayClosureAdjustmentEntity(
    @PrimaryKey val id: String,
    val closureId: String,
    val currency: String,
    val amountMinor: Long,
    val reason: String,
    val operatorCode: String,
    val operatorNameSnapshot: String,
    val previousAdjustmentHash: String,
    val adjustmentHash: String,
    val createdAtEpochMs: Long
)
