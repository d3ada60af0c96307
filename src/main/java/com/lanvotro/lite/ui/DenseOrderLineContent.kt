/*
 * Lays out one order line in a single row: the item name and line total on the left, then minus,
 * quantity, plus and remove-line buttons. Each button only reports the line id through its own
 * callback, so the row never changes the quantity itself; the caller updates its state and
 * recomposes with a new qty. Two flags gate the buttons separately: canModifyQuantity for minus
 * and plus, canRemoveLine for removal.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.domain.LocalFx

internal class DenseOrderLineContent(
    private val onRemoveOne: (String) -> Unit,
    private val id: String,
    private val canModifyQuantity: Boolean,
    private val qty: Int,
    private val onAddOne: (String) -> Unit,
    private val onRemoveLine: (String) -> Unit,
    private val canRemoveLine: Boolean,
    private val item: CatalogItemEntity,
    private val currency: String,
) {

    @Composable
    fun Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text column the remaining width, which pushes the buttons to the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    item.designation,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // Converts the unit base price from USD cents into currency first, then multiplies
                // by qty, so the total is qty times the converted unit price; for example, qty 3
                // shows three times that unit price, and qty 0 shows zero.
                Text(
                    LocalFx.format(
                        LocalFx.fromUsdCents(item.baseUsdCents, currency) * qty,
                        currency,
                    ),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            TextButton(
                onClick = { onRemoveOne(id) },
                enabled = canModifyQuantity,
                contentPadding = PaddingValues(4.dp),
            ) {
                MinusLabel()
            }
            Text(
                text = "$qty",
                modifier = Modifier.padding(horizontal = 4.dp),
                fontWeight = FontWeight.Bold,
            )
            TextButton(
                onClick = { onAddOne(id) },
                enabled = canModifyQuantity,
                contentPadding = PaddingValues(4.dp),
            ) {
                PlusLabel()
            }
            // Gated by canRemoveLine, which is independent of canModifyQuantity, so removal can
            // stay available while the quantity is locked.
            TextButton(
                onClick = { onRemoveLine(id) },
                enabled = canRemoveLine,
                contentPadding = PaddingValues(4.dp),
            ) {
                RemoveLineLabel()
            }
        }
    }
}
