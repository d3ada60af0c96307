package com.lanvotro.lite.data

/**
 * Stores the tax name and rate next to taxId, linked to its closure by closureId.
 */
data class DayClosureTaxTotalEntity(
    val id: String,
    val closureId: String,
    val currency: String,
    val taxId: String,
    val taxNameSnapshot: String,
    val taxRateBps: Int,
    val netMinor: Long,
    val taxMinor: Long,
    val grossMinor: Long,
)
