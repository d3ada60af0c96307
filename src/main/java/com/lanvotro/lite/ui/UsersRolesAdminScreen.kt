/*
 * Local users and roles administration in Compose. The screen owns every form state; the helpers
 * below receive those MutableState objects and write into them directly. That is how clicking a
 * role or user card fills the form. Every repository write that succeeds bumps one refresh
 * counter, which keys the effect reloading both lists. Role permissions live as a token list in
 * the form and as a comma-separated string in the saved role. roleClick turns the string back into
 * the list.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalRoleEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalUserEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val Labels = AdminScreenLabels

// Local users and roles: the QA interface role (for tests without a user), the role form with its
// permission tokens and the role list, then the user form (identifier, name, role, secret) and the
// user list. A user logs in with its secret and gets its role's permissions.
@Composable
fun UsersRolesAdminScreen(
    repository: LocalSalesRepository,
    currentQaRole: AndroidUiRole,
    onQaRoleChange: (AndroidUiRole) -> Unit,
) {
    // Counter keying the reload effect; every successful role or user change increments it.
    val refresh = remember { mutableStateOf(0) }
    val roles = remember { mutableStateOf(emptyList<LocalRoleEntity>()) }
    val users = remember { mutableStateOf(emptyList<LocalUserEntity>()) }
    // The role loaded from a card, or null. Its id, or null, is what saveLocalRole receives.
    val editingRole = remember { mutableStateOf<LocalRoleEntity?>(null) }
    val roleName = remember { mutableStateOf("") }
    // Checked permission tokens in click order. They are saved joined by commas and rebuilt from
    // that string by roleClick.
    val permissionTokens = remember { mutableStateOf(emptyList<String>()) }
    val editingUser = remember { mutableStateOf<LocalUserEntity?>(null) }
    val username = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    // An empty string means no role is picked, and the user save button stays disabled.
    val selectedRoleId = remember { mutableStateOf("") }
    val userSecret = remember { mutableStateOf("") }
    val userSecretConfirm = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Roles load before users, and both lists are replaced on each run. The default role is filled
    // only while the selection is blank, so a role the user picked survives reloads. With no
    // active role the selection stays empty and user creation stays disabled.
    LaunchedEffect(refresh.value) {
        roles.value = repository.localRolesNow()
        users.value = repository.localUsersNow()
        // The first active role is proposed for a new user until one is picked.
        if (selectedRoleId.value.isBlank()) selectedRoleId.value = roles.value.firstOrNull { it.active }?.id.orEmpty()
    }

    LazyColumn(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { SnackbarHost(snackbar) }
        // Labels members used as item content are composable lambdas rendered as whole list items.
        item(content = Labels.qaModeSectionTitle)
        val qaRoles = AndroidUiRole.entries
        // Keys carry a section prefix ("qa:", "perm:", "role:", "user:"), so a role and a user
        // with the same id cannot collide in this single LazyColumn.
        items(qaRoles.size, key = { "qa:${qaRoles[it].name}" }) { index ->
            UsersRolesQaItem(qaRoles, currentQaRole, onQaRoleChange).invoke(this, index)
        }
        item {
            OutlinedTextField(roleName.value, { roleName.value = it }, Modifier.fillMaxWidth(), label = Labels.roleNameLabel, singleLine = true)
        }
        item(content = Labels.permissionsSectionTitle)
        // toggleable reports the opposite of its current value, so a token is added only when
        // absent and removed only when present; the list never gains a duplicate from these rows.
        items(WOLO_LOCAL_PERMISSIONS, key = { "perm:${it.token}" }) { permission ->
            // The whole row toggles the permission.
            Row(
                Modifier.fillMaxWidth().toggleable(
                    value = permission.token in permissionTokens.value,
                    role = Role.Checkbox,
                    onValueChange = { checked ->
                        permissionTokens.value = if (checked) permissionTokens.value + permission.token else permissionTokens.value - permission.token
                    },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With onCheckedChange null the checkbox only displays the state, and clicks go to
                // the row's toggleable alone.
                Checkbox(checked = permission.token in permissionTokens.value, onCheckedChange = null)
                Text("${permission.label} (${permission.token})", style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        scope.launch {
                            // A new role passes a null id. The tokens ["a", "b"] become "a,b", and
                            // an empty list becomes "". The form is reset only in onSuccess, so a
                            // refused role keeps what was typed.
                            runCatching { repository.saveLocalRole(editingRole.value?.id, roleName.value, permissionTokens.value.joinToString(",")) }
                                .onSuccess {
                                    editingRole.value = null
                                    roleName.value = ""
                                    permissionTokens.value = emptyList()
                                    refresh.value++
                                    snackbar.showSnackbar("Rôle enregistré")
                                }
                                .onFailure { snackbar.showSnackbar(it.message ?: "Erreur rôle") }
                        }
                    },
                    enabled = roleName.value.isNotBlank(),
                    content = Labels.saveRoleButtonText,
                )
                // Cancel only clears the form states; nothing is written, and the role list is
                // unchanged.
                OutlinedButton(
                    onClick = {
                        editingRole.value = null
                        roleName.value = ""
                        permissionTokens.value = emptyList()
                    },
                    content = Labels.cancelRoleEditText,
                )
            }
        }
        // The list is read once so the key lambda and each item index refer to the same list
        // during this composition.
        val roleItems = roles.value
        items(roleItems.size, key = { "role:${roleItems[it].id}" }) { index ->
            UsersRolesRoleItem(roleItems, editingRole, roleName, permissionTokens, scope, repository, refresh).invoke(this, index)
        }
        item(content = Labels.userFormDivider)
        item { OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = Labels.usernameLabel, singleLine = true) }
        item { OutlinedTextField(displayName.value, { displayName.value = it }, Modifier.fillMaxWidth(), label = Labels.displayNameLabel, singleLine = true) }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Only active roles are offered. If selectedRoleId names an inactive role, no chip
                // is selected, yet the id stays in the state.
                items(roles.value.filter { it.active }, key = { it.id }) { role ->
                    FilterChip(selectedRoleId.value == role.id, { selectedRoleId.value = role.id }, { Text(role.name) })
                }
            }
        }
        item {
            OutlinedTextField(
                userSecret.value, { userSecret.value = it }, Modifier.fillMaxWidth(),
                label = { Text(if (editingUser.value == null) "Mot de passe / PIN *" else "Nouveau mot de passe / PIN (vide : inchangé)") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
        }
        item {
            OutlinedTextField(
                userSecretConfirm.value, { userSecretConfirm.value = it }, Modifier.fillMaxWidth(),
                label = Labels.passwordConfirmLabel,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Built on each recomposition of this item with the current states; save() runs
                // inside the launched coroutine.
                val save = SaveUserCoroutine(snackbar, userSecret, userSecretConfirm, repository, editingUser, username, displayName, selectedRoleId, refresh)
                Button(
                    onClick = { scope.launch { save() } },
                    enabled = username.value.isNotBlank() && displayName.value.isNotBlank() && selectedRoleId.value.isNotBlank(),
                ) { Text(if (editingUser.value == null) "Créer l’utilisateur" else "Mettre à jour") }
                // Cancel clears the user form but keeps selectedRoleId, so the last role choice
                // stays proposed.
                OutlinedButton(
                    onClick = {
                        editingUser.value = null
                        username.value = ""
                        displayName.value = ""
                        userSecret.value = ""
                        userSecretConfirm.value = ""
                    },
                    content = Labels.cancelUserEditText,
                )
            }
        }
        // Same single read of the list as for roles, for the user items' keys and indices.
        val userItems = users.value
        items(userItems.size, key = { "user:${userItems[it].id}" }) { index ->
            UsersRolesUserItem(
                userItems, roles, editingUser, username, displayName, selectedRoleId, userSecret, userSecretConfirm, scope, repository, refresh,
            ).invoke(this, index)
        }
        item(content = Labels.userListEndDivider)
    }
}

// Body of a role card: name, permission tokens and, while the role is active, its deactivation.
@Composable
internal fun roleCardContent(
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    role: LocalRoleEntity,
    refresh: MutableState<Int>,
) {
    // The text column takes the spare width, leaving the deactivate button at the end of the row.
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(role.name, fontWeight = FontWeight.Bold)
            // A blank permission string shows "—", and inactive roles get " · inactif", for
            // example "— · inactif".
            Text(role.permissionsCsv.ifBlank { "—" } + if (role.active) "" else " · inactif", style = MaterialTheme.typography.bodySmall)
        }
        // Inactive roles show no button, and nothing on this card reactivates them.
        if (role.active) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Deactivation comes first, then the counter bump reloads both lists.
                        repository.deactivateLocalRole(role.id)
                        refresh.value++
                    }
                },
                content = Labels.deactivateRoleButtonText,
            )
        }
    }
}

// Loads a role into the role form.
internal fun roleClick(
    role: LocalRoleEntity,
    editingRole: MutableState<LocalRoleEntity?>,
    roleName: MutableState<String>,
    permissionTokens: MutableState<List<String>>,
) {
    // Loading a role replaces the form's name and tokens, so unsaved edits are lost.
    editingRole.value = role
    roleName.value = role.name
    // The comma string is split, trimmed and cleared of blanks: "a, b,,c" gives [a, b, c], and ""
    // gives an empty list.
    permissionTokens.value = role.permissionsCsv.split(',').map { it.trim() }.filter { it.isNotBlank() }
}

// Body of a user card: name, identifier and role and, while the user is active, its deactivation.
@Composable
internal fun userCardContent(
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    user: LocalUserEntity,
    roleName: String,
    editingUser: MutableState<LocalUserEntity?>,
    username: MutableState<String>,
    displayName: MutableState<String>,
    userSecret: MutableState<String>,
    userSecretConfirm: MutableState<String>,
    refresh: MutableState<Int>,
) {
    // Same layout as the role card: text column weighted to fill, optional button at the end.
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(user.displayName, fontWeight = FontWeight.Bold)
            // The role name arrives already resolved as a string from the caller.
            Text("${user.username} · $roleName" + if (user.active) "" else " · inactif", style = MaterialTheme.typography.bodySmall)
        }
        if (user.active) {
            // The action receives the user together with the screen's form states.
            OutlinedButton(
                onClick = DeactivateUserAction(scope, repository, user, editingUser, username, displayName, userSecret, userSecretConfirm, refresh),
                content = Labels.deactivateUserButtonText,
            )
        }
    }
}

// Loads a user into the user form.
internal fun userClick(
    user: LocalUserEntity,
    editingUser: MutableState<LocalUserEntity?>,
    username: MutableState<String>,
    displayName: MutableState<String>,
    selectedRoleId: MutableState<String>,
    userSecret: MutableState<String>,
    userSecretConfirm: MutableState<String>,
) = EditUserAction(user, editingUser, username, displayName, selectedRoleId, userSecret, userSecretConfirm).invoke()

/**
 * A QA role chip shows only the role's label.
 */
@Composable
internal fun qaRoleChipContent(role: AndroidUiRole) {
    Text(role.label)
}
