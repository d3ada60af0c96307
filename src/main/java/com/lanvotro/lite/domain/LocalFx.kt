/*
 * Converts between USD cents and CDF or EUR minor units at fixed rates, and formats amounts for
 * display. Any other currency passes through as if it were USD.
 */
package com.lanvotro.lite.domain

object LocalFx {
    const val CDF_PER_USD = 2850L
    const val EUR_CENTS_PER_USD_CENT = 92L

    /**
     * Integer math that rounds half up for non-negative amounts, e.g. 150 USD cents to CDF:
     * (150*2850+50)/100 = 4275.
     */
    fun fromUsdCents(usdCents: Long, currency: String): Long = when (currency) {
        "CDF" -> (usdCents * CDF_PER_USD + 50L) / 100L
        "EUR" -> (usdCents * EUR_CENTS_PER_USD_CENT + 50L) / 100L
        else -> usdCents
    }

    /**
     * Inverse of fromUsdCents with the same rounding, e.g. 4275 CDF: (427500+1425)/2850 = 150.
     */
    fun toUsdCents(amountMinor: Long, currency: String): Long = when (currency) {
        "CDF" -> (amountMinor * 100L + CDF_PER_USD / 2L) / CDF_PER_USD
        "EUR" -> (amountMinor * 100L + EUR_CENTS_PER_USD_CENT / 2L) / EUR_CENTS_PER_USD_CENT
        else -> amountMinor
    }

    fun format(amountMinor: Long, currency: String): String = when (currency) {
        "CDF" -> "%,d CDF".format(amountMinor)
        else -> "%.2f %s".format(amountMinor / 100.0, currency)
    }

    fun rateSnapshot(currency: String): String = when (currency) {
        "USD" -> "USD=1.000000"
        "CDF" -> "USD/CDF=$CDF_PER_USD"
        "EUR" -> "USD/EUR=0.92"
        else -> "UNKNOWN"
    }
}
