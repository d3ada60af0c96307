/*
 * Draws one compact menu tile in a lazy grid for the item at the given index: an optional cropped
 * image, the name and a price. The whole card is a tap target that passes the item to onAdd. When
 * grouped holds a positive count for the item's id, a quantity badge is layered over the card's
 * top-right corner. The denseLandscape flag and whether an image will actually show together pick
 * the card's height bounds, image height, spacing and text styles.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.domain.LocalFx

@Composable
internal fun LazyGridItemScope.RestaurantDenseMenuGridItem(
    items: List<CatalogItemEntity>,
    index: Int,
    grouped: Map<String, Int>,
    showImage: Boolean,
    mediaByItem: Map<String, String>,
    onAdd: (CatalogItemEntity) -> Unit,
    denseLandscape: Boolean,
    currency: String
) {
    // index must lie within items; an index out of range throws here.
    val item = items[index]
    // Ids missing from grouped count as zero, so those tiles get no badge.
    val qty = grouped[item.id] ?: 0
    val media = mediaByItem[item.id]
    // An image shows only when images are enabled and the item's media entry is present and not
    // blank; every later size choice keys off this flag rather than showImage alone.
    val hasImage = showImage && !media.isNullOrBlank()
    Box(contentAlignment = Alignment.TopStart) {
        // The height range comes from both flags: dense landscape with an image gives 108 to 168
        // dp, and the normal layout without an image gives 82 to 118 dp; the maximum depends only
        // on hasImage.
        ElevatedCard(
            onClick = { onAdd(item) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(
                    min = if (denseLandscape) {
                        if (hasImage) 108.dp else 64.dp
                    } else {
                        if (hasImage) 138.dp else 82.dp
                    },
                    max = if (hasImage) 168.dp else 118.dp
                )
        ) {
            Column(Modifier.padding(8.dp)) {
                if (hasImage) {
                    AsyncImage(
                        model = media,
                        contentDescription = item.designation,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (denseLandscape) 46.dp else 58.dp)
                            .clip(RoundedCornerShape(10.dp))
                    )
                    Spacer(Modifier.height(if (denseLandscape) 5.dp else 6.dp))
                }
                Text(
                    item.designation,
                    fontWeight = FontWeight.ExtraBold,
                    style = if (denseLandscape) MaterialTheme.typography.bodySmall else MaterialTheme.typography.titleSmall,
                    maxLines = if (hasImage) 1 else 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The gap before the price is dropped only in dense landscape with an image, where
                // the image and its 5 dp spacer already sit above the name.
                if (!denseLandscape || !hasImage) {
                    Spacer(Modifier.height(if (denseLandscape) 2.dp else 3.dp))
                }
                Text(
                    LocalFx.format(LocalFx.fromUsdCents(item.baseUsdCents, currency), currency),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.ExtraBold,
                    style = if (denseLandscape) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodySmall
                )
            }
        }
        // The badge is drawn after the card inside the Box, so it paints on top; it is aligned to
        // TopEnd although the Box default is TopStart.
        if (qty > 0) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            ) {
                Text(
                    "$qty",
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
