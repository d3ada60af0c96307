/*
 * Wraps formatEpoch as a function value giving local "dd/MM/yyyy HH:mm".
 */
package com.lanvotro.lite.ui

private object EpochFormatterAlt : (Long) -> String {
    override fun invoke(epochMillis: Long): String = formatEpoch(epochMillis)
}
