/*
 * Registers a receipt printer through the generic device save, with the type fixed to PRINTER and
 * the other values taken from form-field states. On success it selects the id the repository
 * returns, resets part of the form, bumps a refresh counter and notes that the physical test is
 * not blocking. On failure it shows the exception message or a fallback text.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun saveReceiptPrinter(
    repository: LocalSalesRepository,
    operatorCode: String,
    code: MutableState<String>,
    name: MutableState<String>,
    transport: MutableState<String>,
    endpoint: MutableState<String>,
    capabilities: MutableState<String>,
    snackbar: SnackbarHostState,
    selectedDeviceId: MutableState<String>,
    refresh: MutableState<Int>
) {
    runCatching {
        repository.saveHardwareDevice(
            null,
            code = code.value,
            name = name.value,
            deviceType = "PRINTER",
            transport = transport.value,
            endpoint = endpoint.value,
            capabilityCsv = capabilities.value.ifBlank { "ESC_POS" },
            operatorCode = operatorCode
        )
    }.onSuccess { deviceId ->
        selectedDeviceId.value = deviceId
        // Transport is not reset, so the next printer keeps the transport already chosen.
        code.value = ""
        name.value = ""
        endpoint.value = ""
        // Capabilities return to the ESC_POS default rather than being emptied, matching the
        // fallback used in the save call.
        capabilities.value = "ESC_POS"
        refresh.value = refresh.value + 1
        snackbar.showSnackbar("Imprimante enregistrée · test physique non bloquant")
    }.onFailure { throwable ->
        snackbar.showSnackbar(throwable.message ?: "Enregistrement impossible")
    }
}
