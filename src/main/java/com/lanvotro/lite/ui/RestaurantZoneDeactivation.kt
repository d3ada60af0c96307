/*
 * Deactivates one restaurant zone through the repository by its id and the operator code, then
 * calls reload with the change callback and refresh key on success, or stores the failure's
 * message in errorText.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RestaurantZoneEntity

internal suspend fun restaurantZoneDeactivation(
    repository: LocalSalesRepository,
    zone: RestaurantZoneEntity,
    operatorCode: String,
    onChanged: () -> Unit,
    refreshKey: MutableIntState,
    errorText: MutableState<String?>
) {
    // A throwable with no message sets errorText to null.
    runCatching { repository.deactivateRestaurantZone(zone.id, operatorCode) }
        .onSuccess { reload(onChanged, refreshKey) }
        .onFailure { errorText.value = it.message }
}
