/*
 * Maps a drawer entry's id to the callback it should fire, and closes the drawer on the given
 * scope each time. Three order-related ids share onOpenOrders, and three more have their own
 * callbacks. Every other id goes to onNavigate as a route, and active_sale takes that path with a
 * fixed string.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the drawer and runs the action of the tapped entry; does nothing when the entry is not allowed.
internal class DrawerEntryClickAction(val roleAllowed: Boolean, val entry: DrawerEntry, val scope: CoroutineScope, val onNavigate: Function1<String, Unit>, val onProfiles: Function0<Unit>, val onOpenOrders: Function0<Unit>, val onOnlineFoundation: Function0<Unit>, val onLogout: Function0<Unit>, val drawerState: DrawerState) : Function0<Unit> {
    override fun invoke() {
        // When roleAllowed is false, the tap is dropped: the drawer stays open and no callback
        // fires.
        if (roleAllowed) {
            when (entry.id) {
                "local_orders", "restaurant_open_orders", "queue" -> {
                    // The close is launched rather than awaited, so the callback below runs while
                    // the drawer is still animating shut.
                    scope.launch { drawerState.close() }
                    onOpenOrders()
                }
                "online_activation" -> {
                    scope.launch { drawerState.close() }
                    onOnlineFoundation()
                }
                "logout" -> {
                    scope.launch { drawerState.close() }
                    onLogout()
                }
                "active_sale" -> {
                    scope.launch { drawerState.close() }
                    onNavigate("active_sale")
                }
                "profiles" -> {
                    scope.launch { drawerState.close() }
                    onProfiles()
                }
                else -> {
                    scope.launch { drawerState.close() }
                    onNavigate(entry.id)
                }
            }
        }
    }
}
