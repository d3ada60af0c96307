/*
 * Draws one row of a lazy category list with the category name, its default rate formatted for its
 * currency, and a deactivate button. The row reads items[index] itself, so the index must lie
 * within the list. The refresh counter is shared with the caller. Bumping it is how the button
 * tells the screen to reload.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.HotelRoomCategoryEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.LocalFx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.CategoryListItem(
    items: List<HotelRoomCategoryEntity>,
    index: Int,
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    refresh: MutableState<Int>,
) {
    // An index past the end of items throws here, before anything is drawn.
    val item = items[index]
    ListItem(
        headlineContent = { CategoryHeadline(item) },
        supportingContent = { CategorySupporting(item) },
        trailingContent = { CategoryTrailing(scope, repository, item, refresh) },
    )
}

@Composable
private fun CategoryHeadline(category: HotelRoomCategoryEntity) {
    Text(category.name)
}

@Composable
private fun CategorySupporting(category: HotelRoomCategoryEntity) {
    // defaultRateMinor and currency go to LocalFx.format unchanged. No conversion happens in this
    // row.
    Text(LocalFx.format(category.defaultRateMinor, category.currency))
}

// Deactivates the category, then bumps refresh so the screen reloads its categories.
@Composable
private fun CategoryTrailing(
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    category: HotelRoomCategoryEntity,
    refresh: MutableState<Int>,
) {
    // runCatching absorbs any failure of the deactivation, so on error refresh keeps its value and
    // the list stays as it is. The work runs in the caller's scope, so the click returns at once.
    TextButton(
        onClick = { scope.launch { runCatching { repository.deactivateHotelRoomCategory(category.id) }.onSuccess { refresh.value += 1 } } },
        content = AdminScreenLabels.deactivateRoomCategoryButtonText,
    )
}
