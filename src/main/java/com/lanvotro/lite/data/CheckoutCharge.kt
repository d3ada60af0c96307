/*
 * Plain value for one checkout charge, with its amount in minor currency units.
 */
package com.lanvotro.lite.data

data class CheckoutCharge(
    val code: String,
    val label: String,
    val amountMinor: Long
)
