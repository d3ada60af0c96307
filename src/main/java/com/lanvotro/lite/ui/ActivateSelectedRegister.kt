/*
 * Makes the chosen register the default for this operator through the repository, then shows the
 * result in a snackbar, or the error message or a fallback text on failure.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalRegisterEntity
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun activateSelectedRegister(
    repository: LocalSalesRepository,
    selected: LocalRegisterEntity,
    operatorCode: String,
    snackbar: SnackbarHostState,
    refresh: MutableState<Int>
) {
    runCatching { repository.setDefaultLocalRegister(selected.code, operatorCode) }.onSuccess {
        // The counter only increases when the repository call returns without throwing, so
        // observers of it reload only after a successful change.
        refresh.value += 1
        snackbar.showSnackbar("${selected.code} devient la caisse active")
    }.onFailure { snackbar.showSnackbar(it.message ?: "Changement impossible") }
}
