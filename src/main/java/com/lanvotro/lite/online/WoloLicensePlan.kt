/*
 * Lists WOLO license plans. Each plan sets exactly one duration kind: trial days, calendar months
 * or perpetual.
 */
package com.lanvotro.lite.online

/** Plans de licence WOLO. */
enum class WoloLicensePlan(
    val code: String,
    val labelFr: String,
    val trialDays: Int? = null,
    val calendarMonths: Int? = null,
    val perpetual: Boolean = false
) {
    TRIAL_7D("TRIAL_7D", "Essai · 7 jours", trialDays = 7),
    MONTH_1("MONTH_1", "1 mois", calendarMonths = 1),
    MONTH_3("MONTH_3", "3 mois", calendarMonths = 3),
    MONTH_6("MONTH_6", "6 mois", calendarMonths = 6),
    YEAR_1("YEAR_1", "", calendarMonths = 12),
    PERPETUAL("PERPETUAL", "Perpétuelle", perpetual = true);

    companion object {
        /**
         * Matching trims and uppercases the input, so " month_3 " yields MONTH_3; an unknown code
         * returns null instead of throwing.
         */
        fun fromCode(raw: String): WoloLicensePlan? {
            val u = raw.trim().uppercase()
            return entries.firstOrNull { it.code == u }
        }

        val ordered: List<WoloLicensePlan> = listOf(
            TRIAL_7D,
            MONTH_1,
            MONTH_3,
            MONTH_6,
            YEAR_1,
            PERPETUAL
        )
    }
}
