package com.lanvotro.lite.ui

/**
 * Function object, so formatting can be passed as a (Long) -> String value.
 */
private object EpochFormatter : (Long) -> String {
    override fun invoke(epochMillis: Long): String = formatEpoch(epochMillis)
}
