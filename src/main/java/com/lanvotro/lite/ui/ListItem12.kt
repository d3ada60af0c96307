/*
 * Renders the profile at a list index inside an elevated card and hands ProfileUsageContent the
 * shared layout and product display mode maps.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanvotro.lite.domain.SalesProfile

internal class ListItem12(
    private val items: List<SalesProfile>,
    private val layoutModes: SnapshotStateMap<SalesProfile, SalesLayoutMode>,
    private val productDisplayModes: SnapshotStateMap<SalesProfile, ProductDisplayMode>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Plain list access, so an index outside items throws instead of yielding null.
        val profile = items[index]
        ElevatedCard {
            ProfileUsageContent(profile, layoutModes, productDisplayModes)
        }
    }
}
