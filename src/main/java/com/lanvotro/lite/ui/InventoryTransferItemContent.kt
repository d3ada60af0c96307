/*
 * Renders one inventory transfer as a card in a lazy list, picking the transfer by index from the
 * list held at construction. Each call resolves the transfer's first line, its source and
 * destination locations and its catalog entry by linear search, then shows the route, the item
 * with its quantity, and the status. Action buttons depend on the status string, and each passes
 * the transfer id to its callback. The single enabled flag gates every button.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.InventoryLocationEntity
import com.lanvotro.lite.data.InventoryTransferEntity
import com.lanvotro.lite.data.InventoryTransferLineEntity

internal class InventoryTransferItemContent(
  private val items: List<InventoryTransferEntity>,
  private val lines: Map<String, List<InventoryTransferLineEntity>>,
  private val locations: List<InventoryLocationEntity>,
  private val catalog: List<CatalogItemEntity>,
  private val onDispatch: (String) -> Unit,
  private val enabled: Boolean,
  private val onCancel: (String) -> Unit,
  private val onReceive: (String) -> Unit,
) {

  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Throws if index is outside items, so the caller must pass indexes within this same list.
    val item = items.get(index)
    // Only the first line is shown; with no entry for the id, or an empty list, line is null.
    val line = lines.get(item.id)?.firstOrNull()
    val from = locations.firstOrNull { it.id == item.fromLocationId }
    val to = locations.firstOrNull { it.id == item.toLocationId }
    // With no line, the lookup compares ids against null.
    val catalogItem = catalog.firstOrNull { it.id == line?.itemId }
    ElevatedCard {
      Column(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        // Falls back to the raw location id when no location matches, so an unknown destination
        // still shows its id.
        Text(
          text = "${from?.code ?: item.fromLocationId} → ${to?.code ?: item.toLocationId}",
          fontWeight = FontWeight.Bold,
        )
        // With neither a catalog entry nor a line, this reads " × 0".
        Text(
          text = "${catalogItem?.designation ?: line?.itemId.orEmpty()} × ${line?.quantity ?: 0}",
        )
        Text(
          text = "Statut : ${item.status}",
          fontWeight = FontWeight.Black,
        )
        Row(
          horizontalArrangement = Arrangement.spacedBy(5.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Exact, case-sensitive match: DRAFT offers dispatch and cancel.
          if (item.status == "DRAFT") {
            Button(
              onClick = {
                onDispatch(item.id)
              },
              enabled = enabled,
              content = { Text("Expédier") },
            )
            OutlinedButton(
              onClick = {
                onCancel(item.id)
              },
              enabled = enabled,
              content = { Text("Annuler") },
            )
          }
          // IN_TRANSIT offers only receive; any other status shows no buttons.
          if (item.status == "IN_TRANSIT") {
            Button(
              onClick = {
                onReceive(item.id)
              },
              enabled = enabled,
              content = { Text("Réceptionner") },
            )
          }
        }
      }
    }
  }
}
