/*
 * Asks the repository to deactivate one hardware device on behalf of an operator, then either
 * bumps a refresh counter or shows the exception message, or a fallback text, in a snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun deactivateHardwareDevice(
    repository: LocalSalesRepository,
    device: HardwareDeviceEntity,
    operatorCode: String,
    refresh: MutableState<Int>,
    snackbar: SnackbarHostState
) {
    runCatching {
        repository.deactivateHardwareDevice(device.id, operatorCode)
    }.onSuccess {
        // The counter only ever increases, and only on success; a failed deactivation leaves it
        // untouched.
        refresh.value = refresh.value + 1
    }.onFailure { throwable ->
        snackbar.showSnackbar(throwable.message ?: "Désactivation impossible")
    }
}
