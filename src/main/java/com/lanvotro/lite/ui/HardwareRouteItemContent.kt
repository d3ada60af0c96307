/*
 * Renders one hardware route as a card in a lazy list, showing its role label, the name of the
 * device it targets, and whether automatic printing is enabled. The device is looked up by id in
 * devicesState, which is read during composition, so the card recomposes when that list changes.
 * When no role or device matches, the raw role code or device id is shown instead.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.data.HardwareRouteEntity

class HardwareRouteItemContent(
    private val items: List<Any>,
    private val devicesState: androidx.compose.runtime.MutableState<List<HardwareDeviceEntity>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the item is not a HardwareRouteEntity.
        val route = items[index] as HardwareRouteEntity
        // Null when no loaded device has the route's deviceId, for example before the device list
        // is filled.
        val device = devicesState.value.firstOrNull { it.id == route.deviceId }
        ElevatedCard {
            Column(
                Modifier
                    .padding(14.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(hardwareRoles.firstOrNull { it.code == route.roleCode }?.label ?: route.roleCode, fontWeight = FontWeight.Bold)
                Text(device?.name ?: route.deviceId)
                Text(
                    if (route.enabled) {
                        "Impression automatique activée"
                    } else {
                        "Impression manuelle"
                    }
                )
            }
        }
    }
}
