/*
 * Holds one priced line of a sale quote as an immutable value, keeping every money amount as a
 * Long in minor units.
 */
package com.lanvotro.lite.data

/**
 * Discount and complimentary quantity default to zero, so callers may leave them out.
 */
data class SaleQuoteLine(
    val itemId: String,
    val designation: String,
    val quantity: Int,
    val currency: String,
    val unitBaseMinor: Long,
    val netAmountMinor: Long,
    val taxAmountMinor: Long,
    val grossAmountMinor: Long,
    val taxId: String,
    val taxName: String,
    val taxRateBps: Int,
    val taxPriceMode: String,
    val discountMinor: Long = 0L,
    val complimentaryQuantity: Int = 0
)
