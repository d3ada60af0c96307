/*
 * Saves one restaurant table's zone, code, name, furniture type, capacity, availability, position
 * and sort order through the repository, tagged with the operator code. On success it hides the
 * table editor and then calls reload. On failure it stores the message in errorText and leaves the
 * editor open.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantTableEntity

internal suspend fun restaurantTableSave(
    repository: LocalSalesRepository,
    zoneId: String,
    code: String,
    name: String,
    furnitureType: String,
    capacity: Int,
    availabilityStatus: String,
    positionX: Int,
    positionY: Int,
    sortOrder: Int,
    operatorCode: String,
    editingTable: MutableState<RestaurantTableEntity?>,
    showTableEditor: MutableState<Boolean>,
    onChanged: () -> Unit,
    refreshKey: MutableIntState,
    errorText: MutableState<String?>
) {
    runCatching {
        // The id argument is null whenever editingTable holds no table, and the other values pass
        // through unchanged.
        repository.saveRestaurantTable(
            editingTable.value?.id,
            zoneId,
            code,
            name,
            furnitureType,
            capacity,
            availabilityStatus,
            positionX,
            positionY,
            sortOrder,
            operatorCode
        )
    }.onSuccess {
        // The editor is closed only after the repository call returns without throwing.
        showTableEditor.value = false
        reload(onChanged, refreshKey)
    }
        .onFailure { errorText.value = it.message }
}
