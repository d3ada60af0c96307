/*
 * Closes the current Y shift of the chosen register through the repository. On success it triggers
 * a reload, switches the mode to HISTORY with the new report expanded, and reports the outcome in
 * a snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun closeRegisterShiftY(
    repository: LocalSalesRepository,
    operatorCode: String,
    selectedRegisterCode: MutableState<String>,
    snackbar: SnackbarHostState,
    refresh: MutableIntState,
    mode: MutableState<String>,
    expandedReportId: MutableState<String?>,
) {
    // A failure in the repository call becomes a snackbar message, using the exception text or a
    // fixed fallback, and is not thrown.
    runCatching {
        repository.closeCurrentShiftY(selectedRegisterCode.value, operatorCode)
    }.onSuccess { snapshot ->
        // Reload, then switch to the history and expand the new report.
        refresh.intValue += 1
        mode.value = "HISTORY"
        expandedReportId.value = snapshot.report.id
        snackbar.showSnackbar("Rapport Y #${snapshot.report.reportSequence} créé. La prochaine vente rouvrira un nouveau shift.")
    }.onFailure { throwable ->
        snackbar.showSnackbar(throwable.message ?: "Clôture Y impossible")
    }
}
