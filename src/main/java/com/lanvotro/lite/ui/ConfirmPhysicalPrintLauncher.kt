/*
 * Packages printer verification as a no-argument callback. Each call starts a coroutine in the
 * given scope that records the device as verified by the operator code, bumps the refresh counter
 * and then shows a confirmation snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.data.LocalSalesRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ConfirmPhysicalPrintLauncher(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val device: HardwareDeviceEntity,
    private val operatorCode: String,
    private val refresh: MutableState<Int>,
    private val snackbar: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            repository.markHardwarePrinterVerified(device.id, operatorCode)
            // The counter only needs to change (for example 3 becomes 4) so that readers of
            // refresh recompose after the repository write.
            refresh.value = refresh.value + 1
            snackbar.showSnackbar("Impression physique confirmée")
        }
    }
}
