/*
 * Adds a register through the repository with the flag set to true. On success it clears and hides
 * the creation form, selects the new code and bumps a refresh counter, and any thrown error goes
 * to a snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun createNewRegister(
    repository: LocalSalesRepository,
    operatorCode: String,
    newRegisterCode: MutableState<String>,
    newRegisterName: MutableState<String>,
    snackbar: SnackbarHostState,
    showNewRegister: MutableState<Boolean>,
    selectedRegisterCode: MutableState<String>,
    refresh: MutableState<Int>
) {
    runCatching {
        repository.addLocalRegister(newRegisterCode.value, newRegisterName.value, true, operatorCode)
    }.onSuccess {
        // The code is read before the field is cleared and is trimmed and uppercased, so " ab1 "
        // selects "AB1".
        val code = newRegisterCode.value.trim().uppercase()
        newRegisterCode.value = ""
        newRegisterName.value = ""
        showNewRegister.value = false
        selectedRegisterCode.value = code
        refresh.value += 1
        snackbar.showSnackbar("Caisse créée et activée")
    }.onFailure { snackbar.showSnackbar(it.message ?: "Création impossible") }
}
