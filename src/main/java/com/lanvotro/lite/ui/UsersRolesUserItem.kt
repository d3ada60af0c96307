/*
 * Draws the user at a list index as a clickable card that shows that user's role name. The name is
 * looked up in the current roles state on each composition. A click hands the user and the edit
 * form's state holders to userClick. The card body gets the same holders, except selectedRoleId,
 * plus the scope, repository and refresh state.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalRoleEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalUserEntity
import kotlinx.coroutines.CoroutineScope

internal class UsersRolesUserItem(
    private val items: List<LocalUserEntity>,
    private val roles: MutableState<List<LocalRoleEntity>>,
    private val editingUser: MutableState<LocalUserEntity?>,
    private val username: MutableState<String>,
    private val displayName: MutableState<String>,
    private val selectedRoleId: MutableState<String>,
    private val userSecret: MutableState<String>,
    private val userSecretConfirm: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val refresh: MutableState<Int>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val user = items[index]
        // This takes the first role whose id equals user.roleId. If nothing matches, or roles is
        // empty, the fixed unknown-role text is shown.
        val roleName = roles.value.firstOrNull { role -> role.id == user.roleId }?.name ?: "Rôle inconnu"
        // Only this click path gets selectedRoleId; the card content below never gets it.
        ElevatedCard(
            onClick = {
                userClick(
                    user = user,
                    editingUser = editingUser,
                    username = username,
                    displayName = displayName,
                    selectedRoleId = selectedRoleId,
                    userSecret = userSecret,
                    userSecretConfirm = userSecretConfirm
                )
            }
        ) {
            // This passes the resolved role label, not user.roleId, so the content shows the
            // fallback text when the role is missing.
            userCardContent(
                scope = scope,
                repository = repository,
                user = user,
                roleName = roleName,
                editingUser = editingUser,
                username = username,
                displayName = displayName,
                userSecret = userSecret,
                userSecretConfirm = userSecretConfirm,
                refresh = refresh
            )
        }
    }
}
