/*
 * Builds the app's entry path as a chain of gates. WoloApp first needs a bound local scope, then a
 * valid licence, and then hands off to WoloLicensedApp. WoloLicensedApp picks among loading, the
 * first-admin setup, login and the shell from the credentialed-user count and the in-memory
 * session, and can swap everything for the online activation screen. WoloShell loads the
 * commercial workspace snapshot and runs onboarding while it has no config. It then shows the
 * drawer built from WOLO_DRAWER_ENTRIES, routes the chosen destination to one of two content
 * hosts, and draws the low-stock, logout-guard, profile and open-order overlays. Small integer
 * counters (`licenseVersion`, `workspaceVersion`) are bumped by callbacks to force the licence
 * check or the workspace read to run again.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.WoloApplication
import com.lanvotro.lite.data.CommercialWorkspaceSnapshot
import com.lanvotro.lite.data.LocalPermissionContext
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LowStockAlertItem
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.license.AndroidLicenseRuntime
import com.lanvotro.lite.online.ApiEndpointPolicy
import com.lanvotro.lite.online.OnlinePkceAuthenticator
import com.lanvotro.lite.ui.theme.LocalWoloThemeController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Constant composable lambdas of this file live in WoloAppLabels; every other lambda here
// captures state.
private val singletons = WoloAppLabels

/**
 * Drawer entries, in drawer order. An entry with profiles shows only while one of them is the
 * active sales profile. Access is checked per entry by DrawerEntryItem through
 * permissionForDrawerEntry (minRole only when no permission tokens are known).
 */
internal val WOLO_DRAWER_ENTRIES: List<DrawerEntry> = run {
    // The restaurant profile set, shared by the four restaurant-only entries.
    val restaurant = setOf(SalesProfile.RESTAURANT_BAR)
    // Builds a DrawerEntry with the title defaulting to `destinationTitle(id)` and
    // `implementedNow` true. A null `profiles` means the entry shows under every sales profile.
    // The arguments are reordered into DrawerEntry's order: id, section, title, minRole,
    // implementedNow, profiles.
    fun entry(id: String, section: String, minRole: AndroidUiRole, profiles: Set<SalesProfile>? = null, title: String = destinationTitle(id), implementedNow: Boolean = true) =
        DrawerEntry(id, section, title, minRole, implementedNow, profiles)
    // The list order is the drawer order. The shell groups entries by section in order of first
    // appearance, so an entry placed away from the others of its section would still be drawn
    // under that section's first heading. Ids must stay unique, because they are the drawer list
    // keys.
    listOf(
        entry("active_sale", "Vente", AndroidUiRole.CASHIER, title = "Vente active"),
        entry("profiles", "Vente", AndroidUiRole.CASHIER, title = "Écrans de vente"),
        entry("business_context", "Vente", AndroidUiRole.CASHIER),
        entry("local_orders", "Vente", AndroidUiRole.CASHIER, title = "Commandes en attente"),
        entry("restaurant_open_orders", "Vente", AndroidUiRole.CASHIER, restaurant, title = "Tables / commandes ouvertes"),
        entry("queue", "Vente", AndroidUiRole.CASHIER, setOf(SalesProfile.SUPERMARKET), title = "File d’attente"),
        entry("customers", "Vente", AndroidUiRole.CASHIER),
        entry("boutique_quick_customer", "Vente", AndroidUiRole.CASHIER, setOf(SalesProfile.BOUTIQUE)),
        entry("sale_documents", "Vente", AndroidUiRole.SUPERVISOR),
        entry("restaurant_kds", "Restaurant", AndroidUiRole.CASHIER, restaurant),
        entry("restaurant_production", "Restaurant", AndroidUiRole.SUPERVISOR, restaurant),
        entry("delivery_config", "Restaurant", AndroidUiRole.SUPERVISOR, restaurant),
        entry("pharmacy_lots", "Métier", AndroidUiRole.SUPERVISOR, setOf(SalesProfile.PHARMACY)),
        entry("station_pumps", "Métier", AndroidUiRole.SUPERVISOR, setOf(SalesProfile.STATION)),
        entry("hotel_rooms", "Métier", AndroidUiRole.CASHIER, setOf(SalesProfile.HOTEL)),
        entry("hotel_config", "Métier", AndroidUiRole.SUPERVISOR, setOf(SalesProfile.HOTEL)),
        entry("school_students", "Métier", AndroidUiRole.SUPERVISOR, setOf(SalesProfile.SCHOOL)),
        entry("clinic_patients", "Métier", AndroidUiRole.SUPERVISOR, setOf(SalesProfile.CLINIC)),
        entry("supermarket_scanner", "Métier", AndroidUiRole.SUPERVISOR, setOf(SalesProfile.SUPERMARKET)),
        entry("items", "Catalogue & stock", AndroidUiRole.SUPERVISOR),
        entry("categories", "Catalogue & stock", AndroidUiRole.SUPERVISOR),
        entry("catalog_advanced", "Catalogue & stock", AndroidUiRole.SUPERVISOR),
        entry("stock", "Catalogue & stock", AndroidUiRole.SUPERVISOR),
        entry("income", "Finance", AndroidUiRole.SUPERVISOR),
        entry("expense", "Finance", AndroidUiRole.SUPERVISOR),
        entry("bank", "Finance", AndroidUiRole.SUPERVISOR),
        entry("end_day", "Finance", AndroidUiRole.SUPERVISOR),
        entry("accounts", "Finance", AndroidUiRole.ADMIN),
        entry("payment_methods", "Finance", AndroidUiRole.ADMIN),
        entry("taxes", "Finance", AndroidUiRole.ADMIN),
        entry(LocalErpNavigation.EXPENSES, "Finance", AndroidUiRole.SUPERVISOR),
        entry(LocalErpNavigation.REPORTS, "Finance", AndroidUiRole.SUPERVISOR),
        entry("print", "Système", AndroidUiRole.SUPERVISOR),
        entry("hardware", "Système", AndroidUiRole.ADMIN),
        entry("sync", "Système", AndroidUiRole.SUPERVISOR),
        entry("online_activation", "Système", AndroidUiRole.ADMIN, title = "Licence & activation en ligne"),
        entry("online_tx", "Système", AndroidUiRole.SUPERVISOR, implementedNow = false),
        entry("device", "Système", AndroidUiRole.SUPERVISOR),
        entry("offline_integrity", "Système", AndroidUiRole.SUPERVISOR),
        entry("noticeboard", "Système", AndroidUiRole.CASHIER),
        entry("users_roles", "Système", AndroidUiRole.ADMIN),
        entry("commercial_workspace", "Système", AndroidUiRole.ADMIN),
        entry("settings", "Système", AndroidUiRole.ADMIN),
        entry(LocalErpNavigation.POS_PRINT, "Système", AndroidUiRole.SUPERVISOR),
        entry(LocalErpNavigation.ADMIN, "Système", AndroidUiRole.ADMIN),
        entry(LocalErpNavigation.ADMIN_FULL, "Système", AndroidUiRole.ADMIN),
        entry("local_session", "Session", AndroidUiRole.CASHIER),
        entry("logout", "Session", AndroidUiRole.CASHIER),
    )
}

/**
 * The app's start: the local scope gate, then the licence gate, then WoloLicensedApp. Both gates
 * are re-read only when their own screen reports a change.
 */
@Composable
fun WoloApp(repository: LocalSalesRepository) {
    val context = LocalContext.current
    // Assumes the application object is a WoloApplication. Under any other application class this
    // cast throws.
    val application = context.applicationContext as WoloApplication
    val scopeStore = application.localScopeStore
    // The scope is read once and kept. Only the setup screen's `onBound` reads it again.
    var localScope by remember { mutableStateOf(scopeStore.current()) }
    // Until the scope is ready, only the setup screen is composed. The licence is not even
    // checked.
    if (!localScope.isReady) {
        LocalScopeSetupScreen(scopeStore, onBound = { localScope = scopeStore.current() })
        return
    }
    // One licence runtime is kept per application object across recompositions.
    val licenseRuntime = remember(application) { AndroidLicenseRuntime(application) }
    var licenseVersion by remember { mutableIntStateOf(0) }
    // `verifyCurrent()` reruns only when `licenseVersion` changes. For example, an activation that
    // calls `onLicenseChanged` moves the counter from 0 to 1, and the next composition checks
    // again.
    val license = remember(licenseVersion) { licenseRuntime.verifyCurrent() }
    val onLicenseChanged: () -> Unit = { licenseVersion++ }
    // With an invalid licence, the activation screen is the whole app. It has no way back offline,
    // because `onBackOffline` is null.
    if (!license.valid) {
        // No local session exists before the licence, so the online actions stay refused here.
        OnlineActivationFoundationScreen(
            licenseRuntime = licenseRuntime,
            onLicenseChanged = onLicenseChanged,
            onBackOffline = null,
            onlineOrganizationId = localScope.organizationId,
            onlineSiteId = localScope.siteId,
            onlineActionsAllowed = false,
        )
        return
    }
    // Reached only with a ready scope and a valid licence.
    WoloLicensedApp(repository, licenseRuntime, onLicenseChanged)
}

/**
 * Everything behind the licence gate: the local login gate (first secure admin, login), then the
 * shell. WoloApp calls it only with a valid licence. The session stays in memory only.
 */
@Composable
fun WoloLicensedApp(
    repository: LocalSalesRepository,
    licenseRuntime: AndroidLicenseRuntime,
    onLicenseChanged: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flow is kept per repository, so `collectAsState` does not subscribe again on each
    // recomposition.
    val userCountFlow = remember(repository) { repository.credentialedLocalUserCount() }
    // Until the flow emits, the count is -1. `resolveLocalAuthGateState` decides which gate that
    // value maps to.
    val credentialedUserCount by userCountFlow.collectAsState(initial = -1)
    // The session lives only in this composition. It is null before login and after logout.
    var session by remember { mutableStateOf<LocalPermissionContext?>(null) }
    var showOnlineFoundation by remember { mutableStateOf(false) }
    // The gate is worked out again on each recomposition from the user count and the session's
    // user id.
    val gate = resolveLocalAuthGateState(credentialedUserCount, session?.userId)

    // Ends the local session: audited, the local online token is cleared (its server revocation
    // is tried in the background), and the login gate returns.
    val logout: () -> Unit = {
        val userId = session?.userId
        session = null
        scope.launch {
            // The user id was taken before `session` was cleared, so the audit record names the
            // user who logged out even though the UI has already left the shell.
            repository.recordLocalLogout(userId)
            // The authenticator work runs on the IO dispatcher, off the main thread.
            withContext(Dispatchers.IO) {
                val authenticator = OnlinePkceAuthenticator(context.applicationContext, ApiEndpointPolicy(context.applicationContext))
                // Revocation is tried only when `captureAndClearForLogout` returned something to
                // revoke.
                authenticator.captureAndClearForLogout()?.let { authenticator.revokeCaptured(it) }
            }
        }
    }
    // A null id ends the session; another id switches to that user's permission context.
    val activateLocalUser: (String?) -> Unit = { userId ->
        if (userId == null) logout() else scope.launch { repository.localPermissionContext(userId)?.let { session = it } }
    }

    // While this flag is set, the activation screen replaces the gate and the shell entirely. Its
    // back action clears the flag, and the session is kept.
    if (showOnlineFoundation) {
        // Online actions here depend on both the auth gate and the session's permission tokens.
        // Before login, `session?.permissions` is null.
        OnlineActivationFoundationScreen(
            licenseRuntime = licenseRuntime,
            onLicenseChanged = onLicenseChanged,
            onBackOffline = { showOnlineFoundation = false },
            onlineOrganizationId = repository.localOrganizationId(),
            onlineSiteId = repository.localSiteId(),
            onlineActionsAllowed = onlineActionsAllowedForLocalAuthAndPermissions(gate, session?.permissions),
        )
        return
    }
    when (gate) {
        LocalAuthGateState.LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        // No callback is passed. The gate moves on when the user-count flow emits a new value
        // after the admin is created.
        LocalAuthGateState.FIRST_SECURE_USER_REQUIRED -> FirstSecureAdminScreen(repository)
        // A successful login stores the returned permission context as the session. That moves the
        // gate to AUTHENTICATED.
        LocalAuthGateState.LOGIN_REQUIRED -> LocalLoginGateScreen(
            repository = repository,
            onAuthenticated = { session = it },
            onOnlineFoundation = { showOnlineFoundation = true },
        )
        // If the gate says AUTHENTICATED while `session` is null, nothing is drawn.
        LocalAuthGateState.AUTHENTICATED -> session?.let { current ->
            WoloShell(
                repository = repository,
                session = current,
                onActivateLocalUser = activateLocalUser,
                onOnlineFoundation = { showOnlineFoundation = true },
                onLogout = logout,
            )
        }
    }
}

/**
 * The main shell: the commercial workspace's first run, then the drawer and the routed screen,
 * with the low-stock alert and the logout guard.
 */
@Composable
private fun WoloShell(
    repository: LocalSalesRepository,
    session: LocalPermissionContext,
    onActivateLocalUser: (String?) -> Unit,
    onOnlineFoundation: () -> Unit,
    onLogout: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Bumping this counter reruns the snapshot load below. Onboarding and the workspace callbacks
    // of both content hosts bump it.
    var workspaceVersion by remember { mutableIntStateOf(0) }
    var snapshot by remember { mutableStateOf<CommercialWorkspaceSnapshot?>(null) }
    // `snapshot` is not reset before a reload, so the previous workspace stays on screen until the
    // new one arrives.
    LaunchedEffect(workspaceVersion) { snapshot = repository.commercialWorkspaceSnapshot() }
    val workspace = snapshot
    // The spinner shows only on the first load, while no snapshot has been read yet.
    if (workspace == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // With no config, onboarding takes the whole screen. Its completion bumps `workspaceVersion`,
    // which loads the snapshot again.
    if (workspace.config == null) {
        CommercialOnboardingScreen(repository, workspace, session.username, true, { workspaceVersion++ }, null)
        return
    }
    // Screens enabled for the account ∩ the user's permissions; the account's default first.
    val profiles = salesProfilesForPermissions(repository.enabledSalesProfiles(workspace), session.permissions)
    // Starts on the account's default profile only if the user may use it. Otherwise it starts on
    // the first permitted profile, or STANDARD when none is permitted. For example, a default of
    // SCHOOL with permitted [HOTEL] gives HOTEL. A new snapshot object or another user resets the
    // choice.
    var profile by remember(workspace, session.userId) {
        mutableStateOf(repository.defaultSalesProfile(workspace)?.takeIf { it in profiles } ?: profiles.firstOrNull() ?: SalesProfile.STANDARD)
    }
    // A user holding the "ALL" token starts as ADMIN and any other user starts as CASHIER. Only
    // the role-change callbacks can set another role.
    var role by remember(session.userId) { mutableStateOf(if ("ALL" in session.permissions) AndroidUiRole.ADMIN else AndroidUiRole.CASHIER) }
    // Null means no destination has been picked yet. The content area treats it as the sale home.
    var destination by remember(session.userId) { mutableStateOf<String?>(null) }
    var lowStock by remember(session.userId) { mutableStateOf<List<LowStockAlertItem>>(emptyList()) }
    // These flags are not keyed by user, so they survive a user switch within the same shell.
    var showLogoutGuard by remember { mutableStateOf(false) }
    var showProfiles by remember { mutableStateOf(false) }
    var showOpenOrders by remember { mutableStateOf(false) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val themeController = LocalWoloThemeController.current
    val compactDrawer = compactHeight(LocalConfiguration.current.screenHeightDp)

    // Low stock is read once per user. Dismissing the dialog empties the list, so the dialog does
    // not return for that user.
    LaunchedEffect(session.userId) { lowStock = repository.lowStockItemsNow() }

    // Logging out with items in the active cart opens the guard instead.
    val requestLogout: () -> Unit = {
        scope.launch {
            // Only the active open order of the current profile is checked. A cart with no
            // `repeatedItemIds` lets logout go ahead directly.
            val cart = repository.activeOpenOrderSnapshot(profile)
            if (cart != null && cart.repeatedItemIds.isNotEmpty()) showLogoutGuard = true else onLogout()
        }
    }
    // Opening the drawer is a suspending call, so it runs in the shell's scope.
    val openDrawerAction: () -> Unit = { scope.launch { openDrawer(drawerState) } }
    val backToSale: () -> Unit = { destination = "active_sale" }
    // Adapts the nullable-id callback to a non-null-id signature. The shell host never sends null
    // through it, so it never triggers logout this way.
    val onActivate: (String) -> Unit = { onActivateLocalUser(it) }
    // Only the profile filter is applied here. Role and permission checks are done per entry
    // inside DrawerEntryItem.
    val entries = WOLO_DRAWER_ENTRIES.filter { it.profiles == null || profile in it.profiles }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(session.displayName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("${session.roleName} · ${profile.label}", style = MaterialTheme.typography.labelMedium)
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Thème sombre", Modifier.weight(1f))
                        // The switch reads and writes the theme controller provided by the
                        // composition.
                        Switch(checked = themeController.darkTheme, onCheckedChange = themeController.setDarkTheme)
                    }
                }
                HorizontalDivider()
                LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    // Each section gets a heading item keyed "section:<name>", followed by its
                    // entries keyed by entry id.
                    entries.groupBy { it.section }.forEach { (section, sectionEntries) ->
                        item(key = "section:$section") {
                            Text(section, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = 12.dp, top = 10.dp, bottom = 2.dp))
                        }
                        // DrawerEntryItem returns item content. It is invoked with this
                        // LazyItemScope and the index into `sectionEntries` to draw one entry.
                        items(sectionEntries.size, key = { sectionEntries[it].id }) { index ->
                            DrawerEntryItem(
                                sectionEntries, session.permissions, role, destination, scope, drawerState,
                                onNavigate = { destination = it },
                                onProfiles = { showProfiles = true },
                                onOpenOrders = { showOpenOrders = true },
                                onOnlineFoundation = onOnlineFoundation,
                                onLogout = requestLogout,
                                compactDrawer = compactDrawer,
                            ).invoke(this, index)
                        }
                    }
                }
            }
        },
    ) {
        // The destination is read once, so both branches below see the same value during this
        // composition.
        val current = destination
        // Null, "active_sale" and the LocalErpNavigation keys go to the ERP screen host, and the
        // first two are mapped to SELL_HOME. Every other id goes to the scaffold with a top bar
        // and LocalErpDestinationContent.
        if (current == null || current == "active_sale" || current in LOCAL_ERP_NAVIGATION_KEYS) {
            LocalErpDestinationScreen(
                destination = if (current == null || current == "active_sale") LocalErpNavigation.SELL_HOME else current,
                repository = repository,
                profile = profile,
                role = role,
                onRoleChange = { role = it },
                onOpenDrawer = openDrawerAction,
                onBackToSale = backToSale,
                onBusinessContextSelected = { destination = "business_context" },
                activeLocalUserId = session.userId,
                permissionTokens = session.permissions,
                operatorCode = session.username,
                onActivateLocalUser = onActivate,
                onLogoutLocal = requestLogout,
                onCommercialWorkspaceChanged = { workspaceVersion++ },
            )
        } else {
            // This branch has its own top bar with the drawer button and the route title. The ERP
            // host branch has none here and opens the drawer through `onOpenDrawer` instead.
            Scaffold(
                topBar = {
                    Surface(shadowElevation = 3.dp) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = openDrawerAction, content = singletons.drawerMenuButtonText)
                            // Titles come from the same `destinationTitle` used by default for
                            // drawer entries. A title that would wrap is cut to one line.
                            Text(destinationTitle(current), fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                },
            ) { padding ->
                LocalErpDestinationContent(
                    destination = current,
                    repository = repository,
                    profile = profile,
                    onBusinessContextAction = backToSale,
                    selectedId = session.username,
                    selectedCodes = session.permissions,
                    sessionId = session.userId,
                    onSessionChanged = onActivateLocalUser,
                    role = role,
                    onRoleChanged = { role = it },
                    onWorkspaceAction = { workspaceVersion++ },
                    onLogout = requestLogout,
                    onLocalAction = backToSale,
                    routeLabel = destinationTitle(current),
                    padding = padding,
                )
            }
        }
    }

    // Shown over any destination while items are pending. Both dismiss and OK empty the list.
    if (lowStock.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { lowStock = emptyList() },
            title = singletons.lowStockDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Lists at most 12 items. With 15 items, this shows 12 lines, then "… 3
                    // autre(s)", and the button reads "OK · 15".
                    lowStock.take(12).forEach { Text("${it.designation} : ${it.quantity} (min. ${it.minimumQuantity})") }
                    if (lowStock.size > 12) Text("… ${lowStock.size - 12} autre(s)")
                }
            },
            confirmButton = { TextButton(onClick = { lowStock = emptyList() }) { Text("OK · ${lowStock.size}") } },
        )
    }
    // The guard gives three choices: switch user (the real logout), back to the register (the sale
    // destination), or close and stay where you are.
    if (showLogoutGuard) {
        AlertDialog(
            onDismissRequest = { showLogoutGuard = false },
            title = singletons.pendingOrderDialogTitle,
            text = singletons.pendingOrderDialogText,
            confirmButton = {
                Row {
                    TextButton(onClick = { showLogoutGuard = false; onLogout() }, content = singletons.switchUserButtonText)
                    TextButton(onClick = { showLogoutGuard = false; backToSale() }, content = singletons.backToRegisterButtonText)
                }
            },
            dismissButton = { TextButton(onClick = { showLogoutGuard = false }, content = singletons.closeDialogButtonText) },
        )
    }
    // Lists only the profiles this user is permitted.
    if (showProfiles) {
        AlertDialog(
            onDismissRequest = { showProfiles = false },
            title = { Text("Écran de vente · ${profile.label}") },
            text = {
                Column {
                    profiles.forEach { candidate ->
                        TextButton(onClick = { profile = candidate; showProfiles = false; destination = "active_sale" }) {
                            // The current profile is marked with a leading bullet.
                            Text(if (candidate == profile) "● ${candidate.label}" else candidate.label)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showProfiles = false }, content = singletons.closeDialogButtonText) },
        )
    }
    if (showOpenOrders) {
        // The sheet works on the current profile and closes only through `onDismiss`.
        OpenOrderCenterSheet(repository, profile, onDismiss = { showOpenOrders = false })
    }
}

/**
 * Destination ids that the ERP screen host handles directly. Any other id, apart from null and
 * "active_sale", is drawn through the scaffold branch.
 */
private val LOCAL_ERP_NAVIGATION_KEYS = setOf(
    LocalErpNavigation.SELL_HOME,
    LocalErpNavigation.EXPENSES,
    LocalErpNavigation.REPORTS,
    LocalErpNavigation.ADMIN,
    LocalErpNavigation.ADMIN_FULL,
    LocalErpNavigation.POS_PRINT,
)
