/*
 * Packages verifyPhysicalPrint as a no-argument callback with its repository, device, operator
 * code and UI state fixed at construction. Each invocation starts a coroutine in the given scope,
 * because verifyPhysicalPrint suspends and cannot run directly from a plain callback.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.data.LocalSalesRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VerifyPhysicalPrintLauncher(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val device: HardwareDeviceEntity,
    private val operatorCode: String,
    private val snackbar: SnackbarHostState,
    private val directIoSentDeviceId: MutableState<String?>,
    private val refresh: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            verifyPhysicalPrint(repository, device, operatorCode, snackbar, directIoSentDeviceId, refresh)
        }
    }
}
