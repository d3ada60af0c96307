/*
 * Lays out one dense list row inside a card's column: the item name on the left, and on the right
 * a stacked column with the price and, when positive, the ordered quantity. The price comes from
 * the item's baseUsdCents, passed through LocalFx.fromUsdCents and then LocalFx.format with the
 * same currency.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.domain.LocalFx

@Composable
internal fun ColumnScope.RestaurantDenseMenuListCardContent(
    item: CatalogItemEntity,
    currency: String,
    qty: Int
) {
    Row(
            modifier =
                    Modifier.fillMaxWidth()
                            .padding(horizontal = 7.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        // Because it is weighted, it is measured after the price column and takes only the
        // leftover width, wrapping to at most two lines while the price stays on one.
        Text(
                item.designation,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                maxLines = 2,
        )
        Column(horizontalAlignment = Alignment.End) {
            Text(
                    LocalFx.format(
                            LocalFx.fromUsdCents(item.baseUsdCents, currency),
                            currency
                    ),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
            )
            // Zero or negative quantities show no marker, leaving only the price.
            if (qty > 0)
                    Text(
                            "×$qty",
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.labelMedium
                    )
        }
    }
}
