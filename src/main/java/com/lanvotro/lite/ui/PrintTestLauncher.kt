/*
 * Binds one device and sales profile to a no-argument callback. Each invocation starts a new
 * coroutine in the supplied scope that runs runPrintTest with the bound values.
 */
package com.lanvotro.lite.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.domain.SalesProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrintTestLauncher(
    private val scope: CoroutineScope,
    private val device: HardwareDeviceEntity,
    private val profile: SalesProfile,
    private val context: Context,
    private val snackbar: SnackbarHostState,
    private val directIoSentDeviceId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Every call launches a separate coroutine, so repeated taps can send several test
            // prints.
            runPrintTest(device, profile, context, snackbar, directIoSentDeviceId)
        }
    }
}
