package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

// Saves the reading, then clears the pump and index fields (the product is kept) and bumps the refresh counter.
internal suspend fun addStationReadingAndReset(
    repository: LocalSalesRepository,
    openValue: Double?,
    closeValue: Double?,
    pump: MutableState<String>,
    product: MutableState<String>,
    opening: MutableState<String>,
    closing: MutableState<String>,
    refresh: MutableState<Int>
) {
    // A null opening or closing value is saved as 0.0, so a blank field records a zero index.
    repository.addStationReading(pump.value, product.value, openValue ?: 0.0, closeValue ?: 0.0)
    pump.value = ""
    opening.value = ""
    closing.value = ""
    // Changing this state lets anything reading it reload the list.
    refresh.value += 1
}
