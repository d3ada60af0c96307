/*
 * Holds the state plumbing and actions for a day-closure screen: small helpers that read or assign
 * Compose MutableState values, a loader that refreshes registers and closures from
 * LocalSalesRepository, a PDF export result handler and two action buttons. reloadAll loads the
 * lists first, then repairs the selected register code, then builds a closure preview for that
 * register. The buttons launch coroutines against the repository and report the outcome through a
 * SnackbarHostState or an error state. The export handler expects exportName and pdfBody to be
 * filled before the export target arrives, and it clears both afterwards.
 */
package com.lanvotro.lite.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.lanvotro.lite.data.ImmutableDayClosureDraft
import com.lanvotro.lite.data.ImmutableDayClosureEntity
import com.lanvotro.lite.data.ImmutableDayClosureSnapshot
import com.lanvotro.lite.data.LocalRegisterEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each of these helpers only reads or assigns state.value. A read made during composition
 * subscribes the caller to recomposition when that value changes.
 */
fun readTabIndex(state: MutableState<Int>): Int =
    state.value

fun setTabIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readRegisters(state: MutableState<List<LocalRegisterEntity>>): List<LocalRegisterEntity> =
    state.value

private fun readClosures(state: MutableState<List<ImmutableDayClosureEntity>>): List<ImmutableDayClosureEntity> =
    state.value

private fun readSelectedCode(state: MutableState<String>): String =
    state.value

private fun readDraft(state: MutableState<ImmutableDayClosureDraft?>): ImmutableDayClosureDraft? =
    state.value

private fun readErrorText(state: MutableState<String?>): String? =
    state.value

private fun readBusy(state: MutableState<Boolean>): Boolean =
    state.value

fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStatusText(state: MutableState<String>): String =
    state.value

private fun readShowConfirm(state: MutableState<Boolean>): Boolean =
    state.value

fun setShowConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowHistory(state: MutableState<Boolean>): Boolean =
    state.value

fun setShowHistory(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readCashText(state: MutableState<String>): String =
    state.value

fun readCardText(state: MutableState<String>): String =
    state.value

private fun readNotesText(state: MutableState<String>): String =
    state.value

private fun readSnapshot(state: MutableState<ImmutableDayClosureSnapshot>): ImmutableDayClosureSnapshot =
    state.value

private fun readVerified(state: MutableState<Boolean?>): Boolean? =
    state.value

private fun readExporting(state: MutableState<Boolean>): Boolean =
    state.value

fun setExporting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readFromText(state: MutableState<String>): String =
    state.value

fun readToText(state: MutableState<String>): String =
    state.value

fun readPinText(state: MutableState<String>): String =
    state.value

private fun readPdfBody(state: MutableState<String>): String =
    state.value

private fun readExportName(state: MutableState<String?>): String? =
    state.value

/**
 * Handles the chosen export destination. It writes the PDF only when the Uri, the file name and a
 * non-blank body are all present. A null Uri produces no file and no snackbar.
 */
private fun onExportResult(
    context: Context,
    scope: CoroutineScope,
    exportName: MutableState<String?>,
    pdfBody: MutableState<String>,
    repository: LocalSalesRepository,
    label: String,
    snackbar: SnackbarHostState,
    uri: Uri?,
) {
    // The name is captured before the reset at the end of this function, because the snackbar
    // coroutine runs after both states have been cleared.
    val fileName = readExportName(exportName)
    if (uri != null && fileName != null && readPdfBody(pdfBody).isNotBlank()) {
        // The PDF is written on the calling thread. Only the snackbar message is launched in the
        // scope.
        val outcome = exportReceiptPdf(context, uri, "WOLO · Clôture journalière", readPdfBody(pdfBody))
        scope.launch {
            snackbar.showSnackbar(
                closurePdfMessage(
                    fileName = fileName,
                    archive = ClosureArchiveResult.Archived(fileName),
                    pdfOutcome = outcome,
                    label = label,
                ),
            )
        }
    }
    // The reset runs on every path, including a null Uri, so a later result cannot reuse stale
    // content.
    setPdfBody(pdfBody, "")
    setExportName(exportName, null)
}

/**
 * Refreshes everything for the screen. The order matters: the selection is checked against the
 * freshly loaded registers before any preview is requested.
 */
private suspend fun reloadAll(
    repository: LocalSalesRepository,
    registers: MutableState<List<LocalRegisterEntity>>,
    closures: MutableState<List<ImmutableDayClosureEntity>>,
    selectedCode: MutableState<String>,
    draft: MutableState<ImmutableDayClosureDraft?>,
    error: MutableState<String?>,
) {
    setRegisters(registers, repository.localRegistersNow())
    setClosures(closures, repository.immutableDayClosuresNow())
    // Example: if "R2" is selected but the registers are now R1 (the default) and R3, the
    // selection becomes R1. With no default, it becomes the first register. With an empty list, it
    // becomes "".
    if (readSelectedCode(selectedCode).isBlank() || readRegisters(registers).none { it.code == readSelectedCode(selectedCode) }) {
        setSelectedCode(selectedCode, readRegisters(registers).firstOrNull { it.isDefault }?.code ?: readRegisters(registers).firstOrNull()?.code.orEmpty())
    }
    val code = readSelectedCode(selectedCode)
    // When there are no registers, the draft and error are left holding their previous values.
    if (code.isBlank()) return
    // A failed preview clears the draft and stores the exception message, which may be null, so an
    // old preview is never shown next to the new error.
    val result = runCatching { repository.previewCurrentImmutableDayClosure(registerCode = code) }
    if (result.isSuccess) {
        setDraft(draft, result.getOrThrow())
        setError(error, null)
    } else {
        setDraft(draft, null)
        setError(error, result.exceptionOrNull()?.message)
    }
}

/**
 * Renders nothing when the selected code matches no register, or when that register is already the
 * default.
 */
@Composable
private fun LazyItemScope.selectedRegisterButton(
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    label: String,
    registers: MutableState<List<LocalRegisterEntity>>,
    selectedCode: MutableState<String>,
    snackbar: SnackbarHostState,
    errorState: MutableState<String?>,
) {
    val selected = readRegisters(registers).firstOrNull { it.code == readSelectedCode(selectedCode) } ?: return
    if (selected.isDefault) return
    OutlinedButton(
        onClick = remember(scope, repository, selected, label) {
            {
                useRegisterAction(scope, repository, selected, label, snackbar, errorState)
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("UTILISER ${selected.code} POUR LES PROCHAINES OPÉRATIONS") }
}

/**
 * Makes the register the device default in a coroutine. It shows a snackbar naming the register
 * code and label on success, or writes the error message into errorState on failure. It does not
 * reload the register list itself.
 */
private fun useRegisterAction(
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    selected: LocalRegisterEntity,
    label: String,
    snackbar: SnackbarHostState,
    errorState: MutableState<String?>,
) {
    scope.launch {
        runCatching { repository.setDefaultLocalRegister(selected.code) }
            .onSuccess {
                snackbar.showSnackbar("${selected.code} est maintenant attribué à $label sur cet appareil.")
            }
            .onFailure { error ->
                errorState.value = error.message
            }
    }
}

@Composable
private fun LazyItemScope.submitButton(
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    cashState: MutableState<String>,
    cardState: MutableState<String>,
    label: String,
    dateState: MutableState<String>,
    toDateState: MutableState<String>,
    notesState: MutableState<String>,
    snackbar: SnackbarHostState,
    pinState: MutableState<String>,
) {
    // Reading both texts here recomposes the button as the user types. It is enabled only when
    // cash and card are both non-blank.
    val cash = readCashText(cashState)
    val card = readCardText(cardState)
    val enabled = cash.isNotBlank() && card.isNotBlank()
    // pinState and snackbar are not remember keys, so the captured instances come from the first
    // composition that used these keys.
    val handleSubmit = remember(scope, repository, cashState, cardState, label, dateState, toDateState, notesState) {
        {
            submitAction(scope, repository, label, cashState, cardState, snackbar, dateState, toDateState, notesState, pinState)
        }
    }
    Button(
        onClick = handleSubmit,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("ARCHIVER LA CLÔTURE DE CE REGISTRE") }
}

/**
 * The field values are read when the coroutine runs, not when the click happens. label is sent as
 * registerCode, and the request's Result drives the chained onSuccess and onFailure handlers.
 */
private fun submitAction(
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    label: String,
    cashState: MutableState<String>,
    cardState: MutableState<String>,
    snackbar: SnackbarHostState,
    dateState: MutableState<String>,
    toDateState: MutableState<String>,
    notesState: MutableState<String>,
    pinState: MutableState<String>,
) {
    scope.launch {
        repository.submitEmployeeOverrideRequest(
            registerCode = label,
            fromDay = readFromText(dateState),
            toDay = readToText(toDateState),
            cashSales = readCashText(cashState),
            cardSales = readCardText(cardState),
            notes = readNotesText(notesState),
            operatorPin = readPinText(pinState),
        ).onSuccess {
            // After success, both dates reset to today and the amounts, notes and PIN are emptied.
            // The submit button is then disabled until cash and card are entered again.
            setFromText(dateState, todayIsoDay())
            setToText(toDateState, todayIsoDay())
            setCashText(cashState, "")
            setCardText(cardState, "")
            setNotesText(notesState, "")
            setPinText(pinState, "")
            snackbar.showSnackbar("Déclaration envoyée au manager.")
        }.onFailure { error ->
            snackbar.showSnackbar(error.message ?: "Déclaration impossible.")
        }
    }
}
