/*
 * Pairs a hardware role code with its display label and device type.
 */
package com.lanvotro.lite.ui

internal data class HardwareRoleUi(
    val code: String,
    val label: String,
    val deviceType: String,
)
