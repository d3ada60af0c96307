/*
 * Plain value holding one printer option; its capability list defaults to the single entry
 * ESC_POS.
 */
package com.lanvotro.lite.print

data class PrinterCandidate(
    val transport: String,
    val endpoint: String,
    val displayName: String,
    val codeSuggestion: String,
    val capabilityCsv: String = "ESC_POS",
)
