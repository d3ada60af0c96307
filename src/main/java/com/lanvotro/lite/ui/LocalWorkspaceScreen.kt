/*
 * Maps a workspace start destination to its fixed section list and drops the sections the
 * permission tokens do not allow. The screen remembers that list and the chosen section. It draws
 * one chip per section and hands the chosen one, with the session and permission callbacks, to
 * LocalErpDestinationContent.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.SalesProfile

// The drawer destinations each workspace gathers, its start section first.
private val REPORT_SECTIONS = listOf("income", "expense", "bank", "end_day", "sale_documents")
/**
 * Administration sections; ADMIN_FULL_SECTIONS starts with these, so "taxes" leads both lists.
 */
private val ADMIN_SECTIONS = listOf("taxes", "accounts", "payment_methods", "users_roles", "settings", "noticeboard", "device")
/**
 * The added ids do not repeat any of ADMIN_SECTIONS, which matters because the chips use ids as
 * keys.
 */
private val ADMIN_FULL_SECTIONS = ADMIN_SECTIONS + listOf(
    "items", "categories", "catalog_advanced", "stock", "hardware", "print", "commercial_workspace", "sync", "offline_integrity", "local_session",
)

/** The sections of a workspace that the given permission tokens open (null tokens: no user, all open). */
internal fun workspaceSections(startDestination: String, permissionTokens: Set<String>?): List<String> =
    when (startDestination) {
        // Any other destination becomes a one-item list that is still filtered, so it can end up
        // empty. An id with no permissionForDrawerEntry is always kept. Any other id is kept only
        // when hasStrictLocalPermission accepts the tokens.
        LocalErpNavigation.REPORTS -> REPORT_SECTIONS
        LocalErpNavigation.ADMIN -> ADMIN_SECTIONS
        LocalErpNavigation.ADMIN_FULL -> ADMIN_FULL_SECTIONS
        else -> listOf(startDestination)
    }.filter { id -> permissionForDrawerEntry(id)?.let { hasStrictLocalPermission(permissionTokens, it) } ?: true }

// A reports or administration workspace: a row of section chips over the same destination screens
// as the drawer, opening on the workspace's first section the user may open.
@Composable
fun LocalWorkspaceScreen(
    role: AndroidUiRole,
    profile: SalesProfile,
    currentUserLabel: String,
    currentPermissionTokens: Set<String>?,
    activeLocalUserId: String?,
    repository: LocalSalesRepository,
    startDestination: String,
    showOutsideFiscalBanner: Boolean,
    onOpenWorkspace: () -> Unit,
    onActivateLocalUser: (String) -> Unit,
    onRoleChange: (AndroidUiRole) -> Unit,
    onPermissionsChanged: () -> Unit,
    onLogout: () -> Unit,
    onSettingsChanged: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Recomputed only when the start destination or the token set changes.
    val sections = remember(startDestination, currentPermissionTokens) { workspaceSections(startDestination, currentPermissionTokens) }
    // Keyed on the section list, so a change in it resets the choice to the first section, even if
    // the previous one is still allowed. An empty list gives null.
    var destination by remember(sections) { mutableStateOf(sections.firstOrNull()) }
    Column(modifier.fillMaxSize()) {
        if (showOutsideFiscalBanner) {
            Text(
                "Hors journée fiscale ouverte",
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keys are the section ids, which are distinct within each list.
            items(sections, key = { it }) { id ->
                FilterChip(selected = destination == id, onClick = { destination = id }, label = { Text(destinationTitle(id), maxLines = 1) })
            }
        }
        // weight(1f) gives the content the height left under the banner and the chips.
        Box(Modifier.weight(1f)) {
            // The local copy lets the null check smart-cast the delegated var.
            val current = destination
            // Null only when no section survived the permission filter.
            if (current == null) {
                Text("Aucune section autorisée pour cet utilisateur.", modifier = Modifier.padding(16.dp))
            } else {
                // The user label goes in as selectedId and the tokens as selectedCodes, with null
                // becoming an empty set. The active local user id goes in as sessionId, and
                // routeLabel repeats the chip title.
                LocalErpDestinationContent(
                    destination = current,
                    repository = repository,
                    profile = profile,
                    onBusinessContextAction = onOpenWorkspace,
                    selectedId = currentUserLabel,
                    selectedCodes = currentPermissionTokens.orEmpty(),
                    sessionId = activeLocalUserId,
                    // A null id ends the session, as logging out does.
                    onSessionChanged = { id -> if (id != null) onActivateLocalUser(id) else onLogout() },
                    role = role,
                    onRoleChanged = onRoleChange,
                    onWorkspaceAction = onPermissionsChanged,
                    onLogout = onLogout,
                    onLocalAction = onSettingsChanged,
                    routeLabel = destinationTitle(current),
                    padding = PaddingValues(0.dp),
                )
            }
        }
    }
}
