/*
 * Room table keeping a closure's tax totals per currency, tax and rate.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The rate is part of the unique key, so one tax seen at two rates produces two rows.
 */
@Entity(
    tableName = "day_closure_tax_totals",
    indices = [
        Index(value = ["closureId", "currency", "taxId", "taxRateBps"], unique = true)
    ]
)
data class DayClosureTaxTotalEntity(
    @PrimaryKey val id: String,
    val closureId: String,
    val currency: String,
    val taxId: String,
    val taxNameSnapshot: String,
    val taxRateBps: Int,
    val netMinor: Long,
    val taxMinor: Long,
    val grossMinor: Long,
)
