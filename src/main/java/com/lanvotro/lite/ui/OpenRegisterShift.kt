/*
 * Makes sure the chosen register has an open shift, then triggers a reload and names the shift's
 * sequence number in a snackbar, or shows the error message.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun openRegisterShift(
    repository: LocalSalesRepository,
    operatorCode: String,
    selectedRegisterCode: MutableState<String>,
    snackbar: SnackbarHostState,
    refresh: MutableIntState,
) {
    runCatching {
        repository.ensureOpenRegisterShift(selectedRegisterCode.value, operatorCode)
    }.onSuccess { shift ->
        // Bump the counter so the screen reloads its data.
        refresh.intValue += 1
        // The shift's note picks the text: sequence 3 with note REOPEN_AFTER_Z gives "Caisse
        // réouverte après Z · Shift 3", and any other note gives "Shift 3 ouvert".
        val message = if (shift.note == "REOPEN_AFTER_Z") {
            "Caisse réouverte après Z · Shift ${shift.sequenceNumber}"
        } else {
            "Shift ${shift.sequenceNumber} ouvert"
        }
        snackbar.showSnackbar(message)
    }.onFailure { throwable ->
        snackbar.showSnackbar(throwable.message ?: "Ouverture impossible")
    }
}
