/*
 * Renders one row of a lazy drawer list from an index. It decides whether the user may use the
 * entry and whether to highlight it. A remembered DrawerEntryClickAction is its click handler. The
 * same access result goes to the label and to the click action, which ignores taps when access is
 * denied.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DrawerState
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class DrawerEntryItem(val items: List<*>, val permissionTokens: Set<String>?, val role: AndroidUiRole, val selectedDestination: String?, val scope: CoroutineScope, val drawerState: DrawerState, val onNavigate: Function1<String, Unit>, val onProfiles: Function0<Unit>, val onOpenOrders: Function0<Unit>, val onOnlineFoundation: Function0<Unit>, val onLogout: Function0<Unit>, val compactDrawer: Boolean) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // The list is untyped, so an element that is not a DrawerEntry throws ClassCastException
        // here.
        val entry = items[index] as DrawerEntry
        val permission = permissionForDrawerEntry(entry.id)
        // With tokens present, an entry is allowed if it has no mapped permission, if the tokens
        // include "ALL", or if they contain its permission.
        var roleAllowed = permissionTokens == null || permission == null || permissionTokens.contains("ALL") || permissionTokens.contains(permission)
        // Without permission tokens, access falls back to the role rank.
        if (permissionTokens == null) {
            // For example, role rank 2 against minRole rank 3 gives false, and equal ranks allow
            // access.
            if (role.rank >= entry.minRole.rank) {
                roleAllowed = true
            } else {
                roleAllowed = false
            }
        }
        // With no destination chosen, the active_sale entry is shown as selected.
        val selected = if (selectedDestination != null) entry.id == selectedDestination else entry.id == "active_sale"

        // Keyed on every captured value, so a change in role access, entry or any callback builds
        // a new action instead of reusing a stale one.
        val onClick = remember<Function0<Unit>>(
            roleAllowed, entry, scope, drawerState, onNavigate, onProfiles,
            onOpenOrders, onOnlineFoundation, onLogout
        ) { DrawerEntryClickAction(roleAllowed, entry, scope, onNavigate, onProfiles, onOpenOrders, onOnlineFoundation, onLogout, drawerState) }

        NavigationDrawerItem(
            label = {
                DrawerEntryLabel(entry, compactDrawer, roleAllowed, permissionTokens, permission)
            },
            selected = selected,
            onClick = onClick,
            modifier = Modifier.padding(vertical = 1.dp),
        )
    }
}
