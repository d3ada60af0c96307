/*
 * Builds the pieces of a manager's irreversible fiscal day closure, all driven by MutableState
 * holders that the caller owns and passes in. The clear button opens closure mode, and the confirm
 * button sends the typed confirmation to the repository in a coroutine, then reloads the closure
 * snapshot. The shared closureInProgress flag disables the clear, confirm and cancel buttons while
 * a request runs. Reset clears the error, the snapshot and the hash verdict, and the status column
 * shows the snapshot's date, register and hash result.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.ImmutableDayClosureSnapshot
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.launch

// This file holds part of the ImmutableDayClosureScreen screen: the clear button,
// the confirmation text field, the confirm and cancel buttons, the reset button,
// and the hash status line.

@Composable
private fun LazyItemScope.clearButtonItem(
    enterClosureMode: MutableState<Boolean>,
    closureConfirmTextState: MutableState<String>,
    closureInProgress: MutableState<Boolean>,
) {
    // The text is emptied before closure mode opens, so a "CLOTURER" typed earlier cannot leave
    // the confirm button already enabled.
    Button(
        onClick = {
            closureConfirmTextState.value = ""
            enterClosureMode.value = true
        },
        enabled = !closureInProgress.value,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Cloturer la journee")
    }
}

@Composable
private fun confirmationColumn(closureConfirmTextState: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Cette opération ne pourra pas être annulée, modifiée ou supprimée.")
        Text("Toute correction ultérieure devra être enregistrée comme un nouvel ajustement audité.")
        // Input is uppercased as it is typed, so "cloturer" becomes "CLOTURER" and passes the
        // exact comparison that enables confirmButton.
        OutlinedTextField(
            value = closureConfirmTextState.value,
            onValueChange = { closureConfirmTextState.value = it.uppercase() },
            label = { Text("Taper CLOTURER pour confirmer") },
            singleLine = true,
        )
    }
}

@Composable
private fun confirmButton(
    enteredCodeState: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    repository: LocalSalesRepository,
    deviceId: String,
    closureConfirmTextState: MutableState<String>,
    enterClosureMode: MutableState<Boolean>,
    closureInProgress: MutableState<Boolean>,
    errorState: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    snapshotState: MutableState<ImmutableDayClosureSnapshot?>,
) {
    // The button is enabled only when the text equals "CLOTURER" exactly and no closure is
    // running, and the text read at click time is what gets sent as the confirmation.
    Button(
        onClick = {
            val code = closureConfirmTextState.value
            closureInProgress.value = true
            scope.launch {
                // runCatching sends any exception from the repository call to onFailure, where its
                // message, possibly null, becomes the error text.
                runCatching {
                    repository.closeFiscalDayAsManager(
                        confirmation = code,
                        deviceId = deviceId,
                        reason = "Cloture fiscale depuis Reglages avances",
                    )
                }.onSuccess {
                    enterClosureMode.value = false
                    errorState.value = null
                    // The snapshot is reread only after success, so a failure keeps the old
                    // snapshot and leaves closure mode open for a retry.
                    snapshotState.value = repository.inspectImmutableDayClosure()
                    // showSnackbar suspends until the snackbar is dismissed or times out, so
                    // closureInProgress stays true until then.
                    snackbarHostState.showSnackbar("Journee cloturee définitivement.")
                }.onFailure {
                    errorState.value = it.message
                }
                // This runs after either outcome and re-enables the buttons.
                closureInProgress.value = false
            }
        },
        enabled = !closureInProgress.value && closureConfirmTextState.value == "CLOTURER",
    ) {
        Text(if (closureInProgress.value) "Clôture…" else "VALIDER DÉFINITIVEMENT")
    }
}

@Composable
private fun cancelButton(
    enterClosureMode: MutableState<Boolean>,
    closureInProgress: MutableState<Boolean>,
) {
    // Cancelling keeps the typed text, and the clear button empties it on the next entry.
    TextButton(
        onClick = { enterClosureMode.value = false },
        enabled = !closureInProgress.value,
    ) {
        Text("Annuler")
    }
}

@Composable
private fun resetButton(
    errorState: MutableState<String?>,
    snapshotState: MutableState<ImmutableDayClosureSnapshot?>,
    hashOkState: MutableState<Boolean?>,
) {
    // Reset leaves closure mode and the in-progress flag untouched.
    TextButton(
        onClick = {
            errorState.value = null
            snapshotState.value = null
            hashOkState.value = null
        },
    ) {
        Text("Réinitialiser")
    }
}

@Composable
private fun hashStatusColumn(
    snapshot: ImmutableDayClosureSnapshot,
    hashOkState: MutableState<Boolean?>,
) {
    Column {
        Text(snapshot.closure.businessDate + " · " + snapshot.closure.registerCode)
        // Only a true value shows PASS, so a null verdict, such as after reset, displays FAIL.
        Text(
            text = if (hashOkState.value == true) "INTÉGRITÉ HASH : PASS" else "INTÉGRITÉ HASH : FAIL",
            color = if (hashOkState.value == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
