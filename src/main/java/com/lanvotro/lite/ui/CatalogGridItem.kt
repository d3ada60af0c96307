/*
 * Renders one catalog item as a tappable card in a lazy grid, with a quantity badge laid over its
 * top-right corner. Clicking the card passes the item to onAdd. The badge count comes from grouped
 * and the media string from mediaByItem, both looked up by the item's id. The image layout is used
 * only when showImage is on and the item has non-blank media.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.domain.SalesProfile

// Top-level @Composable invoked from inside a LazyVerticalGrid content scope.
@Composable
internal fun LazyGridItemScope.CatalogGridItem(
    item: CatalogItemEntity,
    grouped: Map<String, Int>,
    showImage: Boolean,
    mediaByItem: Map<String, String>,
    onAdd: (CatalogItemEntity) -> Unit,
    profile: SalesProfile,
    currency: String,
) {
    // Items missing from grouped count as zero, so no badge is drawn for them.
    val quantity = grouped[item.id] ?: 0
    // Example: with showImage true but media " ", this is false, so the 68.dp text-only layout is
    // used instead of the 118.dp one.
    val hasImage = showImage && !mediaByItem[item.id].isNullOrBlank()
    // The badge is declared after the card, so it draws on top of it.
    Box(contentAlignment = Alignment.TopStart) {
        ElevatedCard(
            onClick = { onAdd(item) },
            modifier = Modifier.fillMaxWidth().heightIn(min = if (hasImage) 118.dp else 68.dp),
        ) {
            if (hasImage) {
                // orEmpty only satisfies the type here, because hasImage already guarantees a
                // non-blank value.
                WoloCatalogItemMedia(mediaByItem[item.id].orEmpty(), item.designation, Modifier.fillMaxWidth().height(80.dp))
                Spacer(Modifier.height(6.dp))
                Text(item.designation, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(priceText(item, profile, currency), maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else {
                Text(item.designation, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(priceText(item, profile, currency), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The badge appears only for positive quantities; zero or negative counts hide it.
        if (quantity > 0) {
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                shadowElevation = 3.dp,
            ) { Text(quantity.toString(), modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall) }
        }
    }
}
