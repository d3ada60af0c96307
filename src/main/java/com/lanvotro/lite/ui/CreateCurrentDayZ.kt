/*
 * Builds the day's Z report for the chosen register. On success it triggers a reload, opens the
 * history with that report expanded and confirms with the report's sequence number; a failure only
 * shows a snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun createCurrentDayZ(
    repository: LocalSalesRepository,
    operatorCode: String,
    selectedRegisterCode: MutableState<String>,
    snackbar: SnackbarHostState,
    refresh: MutableIntState,
    mode: MutableState<String>,
    expandedReportId: MutableState<String?>,
) {
    runCatching {
        // The register code is read when the call starts, and the same operator code fills both
        // operator arguments.
        repository.createCurrentDayZ(selectedRegisterCode.value, operatorCode, operatorCode)
    }.onSuccess { snapshot ->
        // Reload, then switch to the history and expand the new report.
        refresh.intValue += 1
        mode.value = "HISTORY"
        expandedReportId.value = snapshot.report.id
        snackbar.showSnackbar("Rapport Z #${snapshot.report.reportSequence} créé. Un nouveau Z restera bloqué jusqu’à une nouvelle vente après réouverture.")
    }.onFailure { throwable ->
        snackbar.showSnackbar(throwable.message ?: "Rapport Z impossible")
    }
}
