/*
 * Draws the room at a list index as a filter chip, selected when the shared room state equals that
 * room's code; clicking runs a select action bound to the same state.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanvotro.lite.data.HotelRoomEntity

class HotelRoomItemContent(
    private val items: List<HotelRoomEntity>,
    private val roomDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val selected = roomDelegate.value == item.code
        // Keyed on the item, so recomposition reuses the click handler until the room at this
        // index changes.
        val remembered = remember(item) { HotelRoomSelectAction(item, roomDelegate) }
        FilterChip(
            selected = selected,
            onClick = remembered,
            label = { HotelRoomChipLabel(item) },
        )
    }
}
