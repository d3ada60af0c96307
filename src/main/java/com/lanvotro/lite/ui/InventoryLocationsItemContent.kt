/*
 * Draws one inventory location as a card showing its name, its code, an optional site and note,
 * and a button that passes that location to a deactivation callback. The item is read by index
 * from an untyped list and cast to an inventory location.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanvotro.lite.data.InventoryLocationEntity

private class InventoryLocationsItemContent(
    private val items: List<Any?>,
    private val onDeactivate: (InventoryLocationEntity) -> Unit,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the entry is not an InventoryLocationEntity. An index outside the
        // list also throws.
        val loc = items[index] as InventoryLocationEntity
        ElevatedCard {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    loc.displayName,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    "Code : ${loc.code}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The site and note lines appear only when they are non-blank, so a
                // whitespace-only value hides its line rather than showing an empty label.
                if (loc.site.isNotBlank()) {
                    Text(
                        "Site : ${loc.site}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (loc.notes.isNotBlank()) {
                    Text(
                        "Note : ${loc.notes}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // When enabled is false, the button is still drawn but ignores taps. The callback
                // receives the captured entity, not the index.
                TextButton(
                    onClick = { onDeactivate(loc) },
                    enabled = enabled,
                ) {
                    Text("Désactiver")
                }
            }
        }
    }
}
