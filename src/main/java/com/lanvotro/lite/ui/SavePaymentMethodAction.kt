/*
 * Saves the form's payment method through the repository, catching any failure, and reports the
 * outcome in a snackbar. On success it clears the edit target and some fields and bumps the
 * refresh counter. On failure the form keeps all its input.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.PaymentMethodEntity

private class SavePaymentMethodAction(
    private val repository: LocalSalesRepository,
    private val editing: MutableState<PaymentMethodEntity?>,
    private val code: MutableState<String>,
    private val name: MutableState<String>,
    private val methodType: MutableState<String>,
    private val accountId: MutableState<String>,
    private val isDefault: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableState<Int>,
) {
    suspend operator fun invoke() {
        val result = runCatching {
            repository.savePaymentMethod(
                editing.value?.id,
                code.value,
                name.value,
                methodType.value,
                accountId.value,
                isDefault.value,
            )
        }
        if (result.isSuccess) {
            editing.value = null
            code.value = ""
            name.value = ""
            // Type and account id are not reset here, so they carry over into the next entry.
            isDefault.value = false
            refresh.value++
            snackbar.showSnackbar("Mode de paiement enregistré")
        } else {
            snackbar.showSnackbar(result.exceptionOrNull()?.message ?: "Erreur")
        }
    }
}
