/*
 * Draws one grid card for a restaurant table. It takes the table at the given index, looks up its
 * open order by table code, and derives a status label and a card colour from that order and the
 * table's availability. Tapping a card reports its table code through onSelect, except for
 * unavailable tables. Selection is shown by matching the code against selectedTable.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.OpenOrderEntity
import com.lanvotro.lite.data.RestaurantTableEntity

internal class RestaurantTablePickerItem(
    private val items: List<RestaurantTableEntity>,
    private val byTable: Map<String, OpenOrderEntity>,
    private val selectedTable: String,
    private val onSelect: (String) -> Unit,
) {
    /**
     * Reads items[index] with no bounds check, so the index must come from the same list the grid
     * was sized with. The scope parameter is not used.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val table = items[index]
        val order = byTable[table.code]
        val selected = selectedTable == table.code
        // Active needs an order whose status is ACTIVE. Any other non-null order falls through to
        // the waiting branch.
        val active = order?.status == "ACTIVE"
        val unavailable = table.availabilityStatus == "UNAVAILABLE"
        // Reserved counts only when no order exists, so a reserved table that has an order shows
        // the order's state instead.
        val reserved = table.availabilityStatus == "RESERVED" && order == null
        // Branch order sets priority, with order state ahead of availability. For example, an
        // UNAVAILABLE table with a non-active order of 3 items reads "En attente · 3".
        val status = when {
            active -> "En service · ${order?.itemCount ?: 0}"
            order != null -> "En attente · ${order.itemCount}"
            unavailable -> "Indisponible"
            reserved -> "Réservée"
            else -> "Libre"
        }
        // Selection outranks every status for the colour, while the label still follows the status
        // order above.
        val colors = CardDefaults.elevatedCardColors(
            containerColor = when {
                selected -> MaterialTheme.colorScheme.primaryContainer
                active -> MaterialTheme.colorScheme.secondaryContainer
                order != null -> MaterialTheme.colorScheme.tertiaryContainer
                unavailable -> MaterialTheme.colorScheme.errorContainer
                reserved -> MaterialTheme.colorScheme.surfaceVariant
                else -> MaterialTheme.colorScheme.surface
            },
        )
        // Unavailable cards are disabled, and the click lambda repeats that check, so onSelect is
        // not called for them.
        ElevatedCard(
            onClick = { if (!unavailable) onSelect(table.code) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 116.dp),
            enabled = !unavailable,
            colors = colors,
        ) {
            Column(Modifier.padding(11.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(table.code, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                }
                // The name line and the status line are each limited to one line with an ellipsis,
                // so long text is cut off instead of wrapping.
                Text("${table.name} · ${table.capacity} places", style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(status, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
