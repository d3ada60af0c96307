/*
 * Saves a new room with status "AVAILABLE", then clears only the code field and bumps refresh.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun saveHotelRoomAndReset(
    repository: LocalSalesRepository,
    roomCode: MutableState<String>,
    roomCategoryId: MutableState<String>,
    refresh: MutableState<Int>,
) {
    // A null id is passed, and any exception here skips both resets below.
    repository.saveHotelRoom(
        null,
        roomCode.value,
        roomCategoryId.value,
        "AVAILABLE",
    )
    // roomCategoryId is left as is, so the next room keeps the same category.
    roomCode.value = ""
    refresh.value += 1
}
