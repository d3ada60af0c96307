package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.HotelRoomCategoryEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.CategoryListItem(
    items: List<HotelRoomCategoryEntity>,
    index: Int,
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    refresh: MutableState<Int>,
) {
    // Index comes from the lazy list and must be within items.
    val item = items[index]
    // All three slots read the same item captured above.
    ListItem(
        headlineContent = { CategoryHeadline(item) },
        supportingContent = { CategorySupporting(item) },
        trailingContent = { CategoryTrailing(scope, repository, item, refresh) },
    )
}
