/*
 * Renders one sales profile's card with two horizontal pickers, one for the layout mode and one
 * for the article display mode. Each picker reads and writes a shared snapshot map keyed by the
 * profile's enum name and stores the chosen mode's name as a string, so a click recomposes every
 * reader of that entry. When a profile has no stored entry, TOP_MENU and GRID_WITH_IMAGE show as
 * selected, which matches the fallbacks SaveCommercialConfig writes.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvotro.lite.domain.SalesProfile

@Composable
private fun ColumnScope.ProfilePresentationCardContent(
    profile: SalesProfile,
    layoutModes: SnapshotStateMap<String, String>,
    productDisplayModes: SnapshotStateMap<String, String>,
) {
    Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(profile.label, fontWeight = FontWeight.Bold)
        Text(
            "Disposition",
            style = MaterialTheme.typography.labelMedium,
        )
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            contentPadding = PaddingValues(end = 6.dp),
        ) {
            // Shows one card per ProductLayoutMode entry. Selection compares names because the map
            // holds strings, so a missing key selects only the TOP_MENU card.
            items(ProductLayoutMode.entries) { mode ->
                ProductLayoutChoiceCard(
                    mode = mode,
                    selected = (layoutModes[profile.name] ?: ProductLayoutMode.TOP_MENU.name) == mode.name,
                    onClick = { layoutModes[profile.name] = mode.name },
                )
            }
        }
        Text(
            "Articles",
            style = MaterialTheme.typography.labelMedium,
        )
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            contentPadding = PaddingValues(end = 6.dp),
        ) {
            // Follows the same pattern for display modes, with GRID_WITH_IMAGE selected when the
            // profile has no entry yet.
            items(ProductDisplayMode.entries) { mode ->
                ProductDisplayChoiceCard(
                    mode = mode,
                    selected = (productDisplayModes[profile.name] ?: ProductDisplayMode.GRID_WITH_IMAGE.name) == mode.name,
                    onClick = { productDisplayModes[profile.name] = mode.name },
                )
            }
        }
    }
}
