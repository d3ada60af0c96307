/*
 * Suspends until the drawer has finished opening, so it must be called from a coroutine.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
