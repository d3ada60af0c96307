/*
 * Holds the settings for one checkout as an immutable value, with defaults for a quick sale that
 * has no discount, customer or extra charges. normalized() returns a copy whose enum-like strings
 * are forced into known uppercase values and whose amounts, codes and ids are cleaned.
 */
package com.lanvotro.lite.data

import java.util.Locale

data class CheckoutOptions(
    val mode: String = "QUICK",
    val discountType: String = "NONE",
    val discountValue: Long = 0L,
    val promotionCode: String = "",
    val complimentaryItemIds: Set<String> = emptySet(),
    val customerId: String = "",
    val extraCharges: List<CheckoutCharge> = emptyList(),
    val allowOutOfStock: Boolean = false
) {
    /**
     * An unrecognized mode falls back to ADVANCED rather than the QUICK default, so "quick"
     * becomes QUICK but "fast" becomes ADVANCED. A discountValue of -5 becomes 0, and any charge
     * with a negative amount or a blank code or label is dropped.
     */
    fun normalized(): CheckoutOptions = copy(
        mode = mode.uppercase(Locale.ROOT).takeIf { it in setOf("QUICK", "ADVANCED") } ?: "ADVANCED",
        discountType = discountType.uppercase(Locale.ROOT).takeIf { it in setOf("NONE", "PERCENT", "FIXED") } ?: "NONE",
        discountValue = discountValue.coerceAtLeast(0L),
        promotionCode = promotionCode.trim().uppercase(Locale.ROOT),
        complimentaryItemIds = complimentaryItemIds.filter { it.isNotBlank() }.toSet(),
        customerId = customerId.trim(),
        extraCharges = extraCharges
            .filter { it.amountMinor >= 0L && it.code.isNotBlank() && it.label.isNotBlank() }
            .map { it.copy(code = it.code.trim().uppercase(Locale.ROOT), label = it.label.trim()) }
    )
}
