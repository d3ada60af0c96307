/*
 * Records that a device printed physically, clears the pending direct-send marker, bumps the
 * refresh counter and shows a confirmation snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun verifyPhysicalPrint(
    repository: LocalSalesRepository,
    device: HardwareDeviceEntity,
    operatorCode: String,
    snackbar: SnackbarHostState,
    directIoSentDeviceId: MutableState<String?>,
    refresh: MutableState<Int>
) {
    repository.markHardwarePrinterVerified(device.id, operatorCode)
    directIoSentDeviceId.value = null
    refresh.value = refresh.value + 1
    // showSnackbar suspends until the message is dismissed, so it comes after the state updates to
    // avoid delaying them.
    snackbar.showSnackbar("Impression physique confirmée")
}
