/*
 * Saves a restaurant zone's code, name, type and sort order through the repository, tagged with
 * the operator code, and mirrors the table save flow. On success it hides the zone editor and
 * calls reload. On failure it stores the message in errorText.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantZoneEntity

internal suspend fun restaurantZoneSave(
    repository: LocalSalesRepository,
    code: String,
    name: String,
    zoneType: String,
    sortOrder: Int,
    operatorCode: String,
    editingZone: MutableState<RestaurantZoneEntity?>,
    showZoneEditor: MutableState<Boolean>,
    onChanged: () -> Unit,
    refreshKey: MutableIntState,
    errorText: MutableState<String?>
) {
    runCatching {
        // The id is null when editingZone holds no zone.
        repository.saveRestaurantZone(editingZone.value?.id, code, name, zoneType, sortOrder, operatorCode)
    }.onSuccess {
        showZoneEditor.value = false
        reload(onChanged, refreshKey)
    }
        .onFailure { errorText.value = it.message }
}
