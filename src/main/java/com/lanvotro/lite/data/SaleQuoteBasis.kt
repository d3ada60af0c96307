/*
 * Holds the values that one quoted sale line is built from: the item, quantity, unit amount,
 * original totals, tax settings and complimentary portion.
 */
package com.lanvotro.lite.data

internal data class SaleQuoteBasis(
    val item: CatalogItemEntity,
    val qty: Int,
    val unitMinor: Long,
    val originalNetMinor: Long,
    val originalTaxMinor: Long,
    val originalGrossMinor: Long,
    val taxId: String,
    val taxName: String,
    val taxRateBps: Int,
    val taxPriceMode: String,
    val complimentaryQty: Int,
    val complimentaryGrossMinor: Long,
    val remainingGrossMinor: Long,
)
