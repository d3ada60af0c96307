package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.SalesProfile

// Top bar with the destination title, the profile and role line, and buttons for the drawer and the sale.
@Composable
fun LocalErpDestinationScreen(
    destination: String,
    repository: LocalSalesRepository,
    profile: SalesProfile,
    role: AndroidUiRole,
    onRoleChange: (AndroidUiRole) -> Unit,
    onOpenDrawer: () -> Unit,
    onBackToSale: () -> Unit,
    onBusinessContextSelected: () -> Unit,
    activeLocalUserId: String?,
    permissionTokens: Set<String>?,
    operatorCode: String,
    onActivateLocalUser: (String) -> Unit,
    onLogoutLocal: () -> Unit,
    onCommercialWorkspaceChanged: () -> Unit,
) {
    val title = destinationTitle(destination)
    Scaffold(
        topBar = {
            Surface(shadowElevation = 3.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onOpenDrawer, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
                        RectangleAppIcon("\u2630")
                        Spacer(Modifier.width(6.dp))
                        Text("Menu")
                    }
                    // Weight 1 gives the title column all the width left between the two buttons.
                    // With maxLines = 1 on both texts, a long title or label is cut short instead
                    // of pushing the Venta button off the bar or making the bar taller.
                    Column(Modifier.weight(1f)) {
                        Text(title, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                        // The subtitle joins the profile label and role label with a middle dot,
                        // so a role change shows here on the next recomposition.
                        Text("${profile.label} · ${role.label}", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                    }
                    TextButton(onClick = onBackToSale) {
                        RectangleAppIcon("\u2190")
                        Spacer(Modifier.width(6.dp))
                        Text("Venta")
                    }
                }
            }
        },
    ) { padding ->
        when (destination) {
            // Only these six destinations render a body. Any other string leaves the content area
            // empty under the same top bar. Every branch applies the Scaffold padding so its
            // content starts below the bar rather than under it.
            LocalErpNavigation.SELL_HOME -> LocalSaleScreen(
                repository = repository,
                profile = profile,
                role = role,
                onOpenSettings = onBackToSale,
                currentUserLabel = operatorCode,
                currentPermissionTokens = permissionTokens,
                activeLocalUserId = activeLocalUserId,
                onActivateLocalUser = onActivateLocalUser,
                onRoleChange = onRoleChange,
                modifier = Modifier.padding(padding),
            )
            // Expenses opens the compact treasury summary for the active local user, which may be
            // null. Its sections action reports a business context selection to the caller.
            LocalErpNavigation.EXPENSES -> LocalTreasurySummaryScreen(
                repository = repository,
                compact = true,
                currentUserId = activeLocalUserId,
                onOpenSections = onBusinessContextSelected,
                modifier = Modifier.padding(padding),
            )
            // Reports, admin and full admin all use LocalWorkspaceScreen with the fiscal banner
            // hidden and differ in startDestination. Only this branch also passes
            // onSettingsChanged, which goes back to the sale.
            LocalErpNavigation.REPORTS -> LocalWorkspaceScreen(
                role = role,
                profile = profile,
                currentUserLabel = operatorCode,
                currentPermissionTokens = permissionTokens,
                activeLocalUserId = activeLocalUserId,
                repository = repository,
                startDestination = LocalErpNavigation.REPORTS,
                showOutsideFiscalBanner = false,
                onOpenWorkspace = { onBusinessContextSelected() },
                onActivateLocalUser = onActivateLocalUser,
                onRoleChange = onRoleChange,
                onPermissionsChanged = onCommercialWorkspaceChanged,
                onLogout = onLogoutLocal,
                onSettingsChanged = onBackToSale,
                modifier = Modifier.padding(padding),
            )
            LocalErpNavigation.ADMIN -> LocalWorkspaceScreen(
                role = role,
                profile = profile,
                currentUserLabel = operatorCode,
                currentPermissionTokens = permissionTokens,
                activeLocalUserId = activeLocalUserId,
                repository = repository,
                startDestination = LocalErpNavigation.ADMIN,
                showOutsideFiscalBanner = false,
                onOpenWorkspace = { onBusinessContextSelected() },
                onActivateLocalUser = onActivateLocalUser,
                onRoleChange = onRoleChange,
                onPermissionsChanged = onCommercialWorkspaceChanged,
                onLogout = onLogoutLocal,
                modifier = Modifier.padding(padding),
            )
            LocalErpNavigation.ADMIN_FULL -> LocalWorkspaceScreen(
                role = role,
                profile = profile,
                currentUserLabel = operatorCode,
                currentPermissionTokens = permissionTokens,
                activeLocalUserId = activeLocalUserId,
                repository = repository,
                startDestination = LocalErpNavigation.ADMIN_FULL,
                showOutsideFiscalBanner = false,
                onOpenWorkspace = { onBusinessContextSelected() },
                onActivateLocalUser = onActivateLocalUser,
                onRoleChange = onRoleChange,
                onPermissionsChanged = onCommercialWorkspaceChanged,
                onLogout = onLogoutLocal,
                modifier = Modifier.padding(padding),
            )
            // Print setup receives only the repository and role, and its back action returns to
            // the sale.
            LocalErpNavigation.POS_PRINT -> DesktopPosSetupServiceScreen(
                repository = repository,
                role = role,
                onBack = onBackToSale,
                modifier = Modifier.padding(padding),
            )
        }
    }
}
