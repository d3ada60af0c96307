package com.lanvotro.lite.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Function object, so formatting can be passed as a (Long) -> String value.
 */
private object EpochFormatter : (Long) -> String {
    override fun invoke(epochMillis: Long): String = formatEpoch(epochMillis)
}

/** Local date and time of an epoch in milliseconds, e.g. "17/12/2026 14:32". */
internal fun formatEpoch(epochMillis: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(epochMillis))
