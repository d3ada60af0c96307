/*
 * Converts a per-table span function into the index-based form a lazy grid span lambda takes. It
 * passes the span scope through unchanged and reads items[index], so the index must be valid for
 * items.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.lanvotro.lite.data.RestaurantTableEntity

internal class RestaurantTablePickerSpan(
    private val span: (LazyGridItemSpanScope, RestaurantTableEntity) -> GridItemSpan,
    private val items: List<RestaurantTableEntity>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
