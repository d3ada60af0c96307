/*
 * Submits the current values of several form-field states to the repository's device save. On
 * success it clears part of the form, bumps a refresh counter and confirms in a snackbar. On
 * failure every field keeps what was typed, and the exception message, or a fallback text, is
 * shown.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun saveHardwareDevice(
    repository: LocalSalesRepository,
    operatorCode: String,
    code: MutableState<String>,
    name: MutableState<String>,
    deviceType: MutableState<String>,
    transport: MutableState<String>,
    endpoint: MutableState<String>,
    capabilities: MutableState<String>,
    snackbar: SnackbarHostState,
    refresh: MutableState<Int>
) {
    runCatching {
        repository.saveHardwareDevice(
            null,
            code = code.value,
            name = name.value,
            deviceType = deviceType.value,
            transport = transport.value,
            endpoint = endpoint.value,
            capabilityCsv = capabilities.value,
            operatorCode = operatorCode
        )
    }.onSuccess {
        // Only code, name, endpoint and capabilities are cleared; deviceType and transport keep
        // their values for the next entry.
        code.value = ""
        name.value = ""
        endpoint.value = ""
        capabilities.value = ""
        refresh.value = refresh.value + 1
        // showSnackbar suspends until the message is dismissed, so this function returns only
        // after the confirmation goes away.
        snackbar.showSnackbar("Matériel enregistré")
    }.onFailure { throwable ->
        snackbar.showSnackbar(throwable.message ?: "Enregistrement impossible")
    }
}
