/*
 * Draws the body of a catalog card: an optional image strip, then the item's name, category and
 * price stacked in a padded column. The price starts as the item's base amount in US cents.
 * LocalFx converts it to the chosen currency and formats it for that currency.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.domain.LocalFx
import com.lanvotro.lite.domain.SalesProfile

private class CatalogCardContent(
    private val showItemImage: Boolean,
    private val mediaByItem: Map<String, String>,
    private val item: CatalogItemEntity,
    private val profile: SalesProfile,
    private val currency: String,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column {
            if (showItemImage) {
                // An item with no entry in mediaByItem still gets this call, with an empty media
                // URL, so the 54 dp slot is requested whenever showItemImage is true.
                WoloCatalogItemMedia(
                    mediaUrl = mediaByItem[item.id].orEmpty(),
                    contentDescription = item.designation,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                )
            }
            Column(Modifier.fillMaxWidth().padding(horizontal = 7.dp, vertical = 4.dp)) {
                // Names wrap to at most two lines and the category below is cut to one, which
                // keeps card heights bounded.
                Text(
                    item.designation,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                )
                Text(
                    itemCategory(profile, item),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
                Spacer(Modifier.height(2.dp))
                // Both LocalFx calls receive the same currency value.
                Text(
                    LocalFx.format(LocalFx.fromUsdCents(item.baseUsdCents, currency), currency),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
