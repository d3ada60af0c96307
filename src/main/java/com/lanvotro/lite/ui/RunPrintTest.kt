/*
 * Sends a short test receipt that names the device transport and profile label. The Android print
 * service handles the SYSTEM transport, and HybridPrinterEngine handles every other transport. The
 * snackbar reports the outcome, and a successful direct send stores the device id to await the
 * operator's physical confirmation.
 */
package com.lanvotro.lite.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.print.HybridPrinterEngine

internal suspend fun runPrintTest(
    device: HardwareDeviceEntity,
    profile: SalesProfile,
    context: Context,
    snackbar: SnackbarHostState,
    directIoSentDeviceId: MutableState<String?>
) {
    val text = "WOLO Lite\nTEST IMPRESSION\n----------------\nMode=${device.transport}\nProfil=${profile.label}\nLe test physique est facultatif.\n"
    // Only the exact string SYSTEM takes the Android route, under a fixed job name; any other
    // transport value is sent directly.
    val result = if (device.transport == "SYSTEM") {
        printReceiptViaAndroid(context, "WOLO-TEST-SYSTEM", text)
    } else {
        HybridPrinterEngine.printDirect(context, device, text)
    }
    if (result.isFailure) {
        // The fixed message is used when there is no exception or its message is null.
        val detail = result.exceptionOrNull()?.message ?: "Test d'impression impossible"
        snackbar.showSnackbar(detail)
    } else {
        if (device.transport != "SYSTEM") {
            // Direct transports wait for the operator to confirm that paper actually came out
            directIoSentDeviceId.value = device.id
            snackbar.showSnackbar("Données envoyées. Confirmez seulement si le papier est réellement sorti.")
        } else {
            snackbar.showSnackbar("Demande transmise au service d'impression Android")
        }
    }
}
