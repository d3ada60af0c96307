/*
 * Deactivates one local user as a no-argument callback: it launches a coroutine in the given
 * scope, asks the repository to deactivate that user's id, and afterwards bumps the shared refresh
 * counter so observers re-read data.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalUserEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeactivateUserAction(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val user: LocalUserEntity,
    private val editingUser: MutableState<LocalUserEntity?>,
    private val username: MutableState<String>,
    private val displayName: MutableState<String>,
    private val userSecret: MutableState<String>,
    private val userSecretConfirm: MutableState<String>,
    private val refresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            repository.deactivateLocalUser(user.id)
            // The form is cleared only when the deactivated user is the one being edited; the
            // selected role is left unchanged.
            if (editingUser.value?.id == user.id) {
                editingUser.value = null
                username.value = ""
                displayName.value = ""
                userSecret.value = ""
                userSecretConfirm.value = ""
            }
            refresh.value++
        }
    }
}
