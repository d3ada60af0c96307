/*
 * One drawer menu item: id, section, title, minimum role, readiness flag, optional profiles.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.domain.SalesProfile

internal data class DrawerEntry(
    val id: String,
    val section: String,
    val title: String,
    val minRole: AndroidUiRole,
    val implementedNow: Boolean = false,
    val profiles: Set<SalesProfile>? = null,
)
