/*
 * Loads one user into the shared edit form as a no-argument callback: it marks that user as being
 * edited and copies its username, display name and role id into the form states.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalUserEntity

internal class EditUserAction(
    private val user: LocalUserEntity,
    private val editingUser: MutableState<LocalUserEntity?>,
    private val username: MutableState<String>,
    private val displayName: MutableState<String>,
    private val selectedRoleId: MutableState<String>,
    private val userSecret: MutableState<String>,
    private val userSecretConfirm: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editingUser.value = user
        username.value = user.username
        displayName.value = user.displayName
        selectedRoleId.value = user.roleId
        // Both secret fields start empty; SaveUserCoroutine sends a blank secret to the repository
        // as null.
        userSecret.value = ""
        userSecretConfirm.value = ""
    }
}
