/*
 * Saves the shared user form as a suspending call and reports the outcome in a snackbar. The two
 * secret fields must match first, so two empty fields pass. The form is then saved through the
 * repository, and a thrown error becomes a message. On success the form is cleared and refresh is
 * bumped; on failure the entered values stay in place.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalUserEntity

internal class SaveUserCoroutine(
    private val snackbar: SnackbarHostState,
    private val userSecret: MutableState<String>,
    private val userSecretConfirm: MutableState<String>,
    private val repository: LocalSalesRepository,
    private val editingUser: MutableState<LocalUserEntity?>,
    private val username: MutableState<String>,
    private val displayName: MutableState<String>,
    private val selectedRoleId: MutableState<String>,
    private val refresh: MutableState<Int>,
) {
    suspend operator fun invoke() {
        if (userSecret.value != userSecretConfirm.value) {
            snackbar.showSnackbar("Les secrets ne correspondent pas")
            return
        }
        runCatching {
            // The id is null when no user is being edited, and a blank secret such as "  " is
            // passed as null.
            repository.saveLocalUser(
                editingUser.value?.id,
                username.value,
                displayName.value,
                selectedRoleId.value,
                userSecret.value.takeIf { it.isNotBlank() },
            )
        }.onSuccess {
            editingUser.value = null
            username.value = ""
            displayName.value = ""
            userSecret.value = ""
            userSecretConfirm.value = ""
            refresh.value++
            snackbar.showSnackbar("Utilisateur enregistré")
        }.onFailure { error ->
            snackbar.showSnackbar(error.message ?: "Erreur utilisateur")
        }
    }
}
