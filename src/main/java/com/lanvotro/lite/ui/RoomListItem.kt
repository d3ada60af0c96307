/*
 * Draws one row of a lazy room list with the room code, its category name and status, and a
 * deactivate button. The category name comes from the shared categories state, matched on the
 * room's roomCategoryId. The refresh counter is shared with the caller and bumped after a
 * successful deactivation.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.HotelRoomCategoryEntity
import com.lanvotro.lite.data.HotelRoomEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.RoomListItem(
    items: List<HotelRoomEntity>,
    index: Int,
    categories: MutableState<List<HotelRoomCategoryEntity>>,
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    refresh: MutableState<Int>,
) {
    // An index past the end of items throws here.
    val item = items[index]
    // A linear search runs on each recomposition. Reading categories.value in composition means
    // the row redraws when that list is replaced.
    val category: HotelRoomCategoryEntity? = categories.value.firstOrNull { it.id == item.roomCategoryId }
    // The fixed label is shown when no loaded category has the room's roomCategoryId, including
    // while categories is still empty.
    val categoryName: String = category?.name ?: "Catégorie inconnue"
    ListItem(
        headlineContent = { RoomHeadline(item) },
        supportingContent = { RoomSupporting(categoryName, item) },
        trailingContent = { RoomTrailing(scope, repository, item, refresh) },
    )
}

@Composable
private fun RoomHeadline(room: HotelRoomEntity) {
    Text(room.code)
}

@Composable
private fun RoomSupporting(categoryName: String, room: HotelRoomEntity) {
    // Output is the category name, a middle dot, then the status as a string, for example "Double
    // · AVAILABLE".
    Text("$categoryName · ${room.status}")
}

// Deactivates the room, then bumps refresh so the screen reloads its rooms.
@Composable
private fun RoomTrailing(
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    room: HotelRoomEntity,
    refresh: MutableState<Int>,
) {
    // The deactivation is launched in the caller's scope so the click handler does not wait for
    // the repository.
    TextButton(
        // A failed deactivation leaves the list as it is.
        onClick = { scope.launch { runCatching { repository.deactivateHotelRoom(room.id) }.onSuccess { refresh.value += 1 } } },
        content = AdminScreenLabels.deactivateRoomButtonText,
    )
}
