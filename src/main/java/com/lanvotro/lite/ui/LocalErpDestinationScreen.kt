/*
 * Chooses and draws the Compose screen for a navigation destination key, and holds the small
 * local-data screens that some keys lead to. LocalErpDestinationScreen puts a fixed top bar over a
 * body that only six navigation constants fill, while LocalErpDestinationContent maps many plain
 * string keys to screens inside caller-supplied padding and falls back to a placeholder. Most
 * private screens follow one pattern: a LaunchedEffect reads from LocalSalesRepository into
 * remembered state, a button launches a write on a remembered coroutine scope, and after the write
 * a counter is bumped so the effect runs again and reloads. The helpers at the end parse typed
 * money into minor units, format dates and turn destination keys into titles.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.RectangleShape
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.lanvotro.lite.R
import com.lanvotro.lite.data.LocalCustomerEntity
import com.lanvotro.lite.data.filterE164PhoneInput
import com.lanvotro.lite.data.isValidCustomerEmail
import com.lanvotro.lite.data.isValidE164Phone
import kotlinx.coroutines.launch
import com.lanvotro.lite.data.CatalogItemEntity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.lanvotro.lite.data.StockMovementEntity
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import com.lanvotro.lite.data.FinancialAccountEntity
import com.lanvotro.lite.data.LocalExpenseEntity
import androidx.compose.material3.ElevatedCard
import com.lanvotro.lite.data.SaleEntity
import com.lanvotro.lite.domain.LocalFx
import androidx.compose.foundation.layout.height
import com.lanvotro.lite.data.EndDayRecordEntity
import com.lanvotro.lite.data.OutboxEventEntity
import android.os.Build
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import androidx.compose.material3.Switch
import androidx.compose.material3.RadioButton
import java.util.TimeZone
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.NoticeboardNoteEntity
import androidx.compose.runtime.MutableIntState
import com.lanvotro.lite.data.CommercialWorkspaceSnapshot
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong
import androidx.compose.material3.CircularProgressIndicator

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
    // destinationTitle falls back to the raw key, so a key with no title mapping shows its own id
    // in the bar instead of a blank.
    val title = destinationTitle(destination)
    // The Scaffold hands its content lambda the space taken by the top bar as padding. Each branch
    // below has to apply it for its content to start under the bar.
    Scaffold(
        topBar = {
            Surface(shadowElevation = 3.dp) {
                // The middle column takes weight 1f, so it claims all width left over by the two
                // buttons. That keeps Menu pinned left and Venta pinned right whatever the title
                // length.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The tiled glyph sits before the label, and the padding is tighter than the
                    // TextButton default so the bar stays compact.
                    TextButton(onClick = onOpenDrawer, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
                        RectangleAppIcon("\u2630")
                        Spacer(Modifier.width(6.dp))
                        Text("Menu")
                    }
                    // maxLines = 1 on both lines keeps a long destination or profile label from
                    // wrapping and making the bar taller.
                    Column(Modifier.weight(1f)) {
                        Text(title, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                        // The profile label and the role label are joined with a middle dot, so
                        // the operator always sees which profile and role the screen runs under.
                        Text("${profile.label} · ${role.label}", color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                    }
                    // This returns to the sale screen through the caller's callback. This
                    // composable keeps no navigation state of its own.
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
            // The restaurant/bar profile sells from its table and menu screen.
            LocalErpNavigation.SELL_HOME -> if (profile == SalesProfile.RESTAURANT_BAR) {
                // Only RESTAURANT_BAR gets the table and menu screen. Every other profile,
                // STANDARD included, falls to LocalSaleScreen in the else branch, which also gets
                // the role and user-activation callbacks.
                RestaurantBarSalesScreen(
                    repository = repository,
                    operatorCode = operatorCode,
                    permissionTokens = permissionTokens,
                    modifier = Modifier.padding(padding),
                )
            } else LocalSaleScreen(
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
            // The expenses key opens the treasury summary in compact form. Its section button
            // reuses the business-context callback, so the parent chooses what it opens.
            LocalErpNavigation.EXPENSES -> LocalTreasurySummaryScreen(
                repository = repository,
                compact = true,
                currentUserId = activeLocalUserId,
                onOpenSections = onBusinessContextSelected,
                modifier = Modifier.padding(padding),
            )
            // REPORTS, ADMIN and ADMIN_FULL all open LocalWorkspaceScreen with the same arguments
            // and differ only in startDestination. Only this REPORTS branch also wires
            // onSettingsChanged to onBackToSale.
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
            // Same wiring as REPORTS but starting at ADMIN. onSettingsChanged is not passed here,
            // so the workspace screen gets whatever its own parameter declares.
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
            // Same as the ADMIN branch except for the start destination. Keep the three workspace
            // branches in step when a parameter is added to LocalWorkspaceScreen.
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
            // The print-service setup screen gets only the repository and role. Its back action
            // goes to the sale screen, the same as the top bar's Venta button.
            LocalErpNavigation.POS_PRINT -> DesktopPosSetupServiceScreen(
                repository = repository,
                role = role,
                onBack = onBackToSale,
                modifier = Modifier.padding(padding),
            )
        }
    }
}

// Padded body of the local ERP destination screen: picks the screen for a destination key,
// falling back to a placeholder screen for keys without a dedicated workflow.
@Composable
fun LocalErpDestinationContent(
    destination: String,
    repository: LocalSalesRepository,
    profile: SalesProfile,
    onBusinessContextAction: () -> Unit,
    selectedId: String,
    selectedCodes: Set<String>,
    sessionId: String?,
    onSessionChanged: (String?) -> Unit,
    role: AndroidUiRole,
    onRoleChanged: (AndroidUiRole) -> Unit,
    onWorkspaceAction: () -> Unit,
    onLogout: () -> Unit,
    onLocalAction: () -> Unit,
    routeLabel: String,
    padding: PaddingValues,
) {
    // The Box fills the space and applies the caller's padding once, so none of the screens below
    // has to handle the Scaffold inset.
    Box(modifier = Modifier.fillMaxSize().padding(padding)) {
        // Keys are plain strings matched in order; an unmatched key shows FutureModuleScreen with
        // routeLabel as its subtitle. Arguments are passed by position, so selectedId and
        // selectedCodes fill whatever each screen declares. For "settings" they become
        // LocalSettingsScreen's operatorCode and permissionTokens, and for "commercial_workspace"
        // selectedId becomes the operator code. "end_day" goes to RegisterShiftReportsScreen and
        // "print" to ReceiptConfigurationScreen, not to the EndDayScreen and PrintSettingsScreen
        // defined in this file.
        when (destination) {
            "sale_documents" -> SaleDocumentsScreen(repository, selectedId, selectedCodes)
            "categories" -> CategoryAdminScreen(repository, profile)
            "items" -> CatalogAdminScreen(repository, profile)
            "business_context" -> BusinessContextStatusScreen(repository, profile, onBusinessContextAction)
            "taxes" -> TaxAdminScreen(repository)
            "accounts" -> FinancialAccountAdminScreen(repository)
            "payment_methods" -> PaymentMethodAdminScreen(repository)
            "users_roles" -> UsersRolesAdminScreen(repository, role, onRoleChanged)
            "catalog_advanced" -> AdvancedCatalogAdminScreen(repository, profile)
            "stock" -> InventoryOperationsScreen(repository, profile, selectedCodes, selectedId)
            "print" -> ReceiptConfigurationScreen(repository, selectedId)
            "customers" -> CustomersScreen(repository)
            "income" -> IncomeScreen(repository)
            "expense" -> ExpenseScreen(repository)
            "bank" -> TreasuryScreen(repository)
            "restaurant_production" -> RestaurantProductionConfigScreen(repository, selectedId)
            "restaurant_kds" -> RestaurantKdsScreen(repository, selectedId, selectedCodes)
            "pharmacy_lots" -> PharmacyLocalLotsScreen(repository, onLocalAction)
            "hotel_config" -> HotelConfigurationScreen(repository)
            "hotel_rooms" -> HotelLocalOperationsScreen(repository, onLocalAction)
            "clinic_patients" -> ClinicLocalActsScreen(repository, onLocalAction)
            "school_students" -> SchoolLocalFeesScreen(repository, onLocalAction)
            "station_pumps" -> StationLocalReadingsScreen(repository, onLocalAction)
            "supermarket_scanner" -> HardwareConfigurationScreen(repository, profile, selectedId, "BARCODE_SCANNER")
            "hardware" -> HardwareConfigurationScreen(repository, profile, selectedId)
            "delivery_config" -> DeliveryConfigurationScreen(repository, selectedId)
            "boutique_quick_customer" -> BoutiqueQuickCustomerScreen(repository, onLocalAction)
            "end_day" -> RegisterShiftReportsScreen(repository, selectedId, selectedCodes)
            "sync" -> SyncScreen(repository)
            "offline_integrity" -> OfflineResilienceScreen(repository)
            "local_session" -> LocalSessionScreen(repository, sessionId, onSessionChanged)
            "commercial_workspace" -> CommercialWorkspaceAdminScreen(repository, selectedId, onWorkspaceAction)
            "settings" -> LocalSettingsScreen(repository, selectedId, selectedCodes)
            "device" -> DeviceSummaryScreen(repository)
            "noticeboard" -> NoticeboardScreen(repository)
            "logout" -> LogoutLocalScreen(onLogout)
            "online_tx" -> ServerRequiredScreen("Transactions en ligne", "Le transport API reste volontairement d\u00e9sactiv\u00e9 en C6-A. La file locale/outbox est consultable dans Synchronisation. Les transactions en ligne seront activ\u00e9es avec C6-B.")
            else -> FutureModuleScreen("WOLO Lite", routeLabel, "Cette destination est rout\u00e9e mais son workflow complet appartient \u00e0 une gate sp\u00e9cialis\u00e9e.")
        }
    }
}

/**
 * Local customer directory: a search box that filters the stored customers, a form that adds one,
 * and the resulting list. Each save bumps refreshTick so the list reloads even when the search
 * text is unchanged.
 */
@Composable
private fun CustomersScreen(repository: LocalSalesRepository) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // refreshTick is only a reload trigger. Its value means nothing beyond being different from
    // the last one the effect saw.
    val refreshTick = remember { mutableIntStateOf(0) }
    val customers = remember { mutableStateOf<List<LocalCustomerEntity>>(emptyList()) }
    val search = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }

    // Reloads the list whenever the search text changes or a customer was added.
    val tick = refreshTick.intValue
    // Both the tick and the search text are keys, so a change to either cancels any running lookup
    // and starts a new one. Typing "ab" quickly can cancel the lookup for "a" before it finishes,
    // and only the latest result lands in customers.
    LaunchedEffect(tick, search.value) {
        customers.value = repository.searchCustomersNow(search.value)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The host sits at the top of the column, so messages appear above the form rather than
        // over the list.
        SnackbarHost(snackbar)
        Text("Répertoire clients local", fontWeight = FontWeight.Bold)
        // Search text is stored untrimmed and passed to searchCustomersNow as typed. Any trimming
        // or case handling is left to the repository.
        OutlinedTextField(
            search.value,
            { search.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Recherche nom/téléphone") },
            singleLine = true,
        )
        OutlinedTextField(
            name.value,
            { name.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nom client") },
            singleLine = true,
        )
        // Every keystroke passes through filterE164PhoneInput, so the state only ever holds what
        // that function returns, not the raw keyboard text. The supporting text shows the expected
        // shape.
        OutlinedTextField(
            phone.value,
            { raw -> phone.value = filterE164PhoneInput(raw) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.customer_phone_label)) },
            supportingText = { Text("+22900000000") },
            singleLine = true,
            keyboardOptions =
                androidx.compose.foundation.text.KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                ),
        )
        // The email is trimmed on each change, so leading or trailing spaces can never be typed.
        // Lower-casing waits until the save.
        OutlinedTextField(
            email.value,
            { w -> email.value = w.trim() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.customer_email_label)) },
            singleLine = true,
            keyboardOptions =
                androidx.compose.foundation.text.KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                ),
        )
        // The name is trimmed and a blank one returns before any coroutine starts. The phone is
        // copied into typedPhone so the save and the message check both see the value from the
        // moment of the click.
        Button(
            onClick = {
                val n = name.value.trim()
                if (n.isBlank()) return@Button
                val typedPhone = phone.value
                scope.launch {
                    // Any exception from addCustomer or the snackbar lands in the catch. The
                    // fields are then left as they were, so the user can correct and retry.
                    try {
                        // The email is trimmed and lower-cased only for storage; the field keeps
                        // the text as typed until it is cleared below.
                        repository.addCustomer(
                            name = n,
                            phone = typedPhone,
                            email = email.value.trim().lowercase(),
                        )
                        // The message is chosen after the save, in this order: a non-empty phone
                        // that fails isValidE164Phone, then an email that fails
                        // isValidCustomerEmail, otherwise success. Only one message is shown per
                        // save.
                        if (typedPhone.isNotEmpty() && !isValidE164Phone(typedPhone)) {
                            snackbar.showSnackbar("Format téléphone ignoré (E.164 attendu avec +).")
                        } else if (!isValidCustomerEmail(email.value)) {
                            // This reads email.value as it is now, not the copy taken before the
                            // launch, because only the phone was captured.
                            snackbar.showSnackbar("E-mail invalide — corrige ou laisse vide.")
                        } else {
                            snackbar.showSnackbar("Client enregistré (hors-ligne)")
                        }
                        // Clearing happens only after addCustomer and the snackbar have returned
                        // without throwing, since these lines follow them inside the try.
                        name.value = ""
                        phone.value = ""
                        email.value = ""
                        // Bumping the tick restarts the LaunchedEffect above, which reloads the
                        // list with the current search text so the new customer appears if it
                        // matches.
                        refreshTick.intValue += 1
                    } catch (e: Exception) {
                        // An exception with no message still shows a generic failure text instead
                        // of nothing.
                        snackbar.showSnackbar(e.message ?: "Échec")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = name.value.isNotBlank() &&
                isValidE164Phone(phone.value) &&
                isValidCustomerEmail(email.value),
        ) { Text("Ajouter client") }
        // The count line reflects only the loaded search result, not the whole customer table.
        HorizontalDivider()
        Text(
            "${customers.value.size} client(s)",
            style = MaterialTheme.typography.labelMedium,
        )
        // weight(1f) gives the list all the height left after the form, and the list scrolls
        // inside it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Rows are keyed by customer id, so ids in one result must be distinct; LazyColumn
            // rejects duplicate keys.
            items(customers.value, key = { it.id }) { item ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(8.dp)) {
                        Text(item.name, fontWeight = FontWeight.SemiBold)
                        // A customer saved without a phone or email shows a dash instead of an
                        // empty line.
                        Text(item.phone ?: "-", style = MaterialTheme.typography.bodySmall)
                        Text(item.email ?: "-", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Catalog browser that loads every catalog item once and filters in memory by profile and search
 * text.
 */
@Composable
private fun CatalogScreen(repository: LocalSalesRepository, profile: SalesProfile) {
    val all = remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    // The load runs only when the screen enters composition. Items added elsewhere appear only
    // after the screen is left and entered again.
    LaunchedEffect(Unit) { all.value = repository.allCatalog() }
    // The filter is recomputed only when the list, the query or the profile changes. The query is
    // trimmed and lower-cased, so "  AbC " matches a designation containing "abc".
    val filtered = remember(all.value, query.value, profile) {
        val search = query.value.trim().lowercase()
        // The STANDARD profile sees every item; a search matches the designation, the id or the barcode.
        all.value.filter { item ->
            val profileOk = item.profileCode == profile.name || profile == SalesProfile.STANDARD
            // A null barcode is treated as an empty string. Since a blank search is accepted
            // earlier, a null barcode never matches a non-blank search.
            profileOk && (search.isBlank() || item.designation.lowercase().contains(search) || item.id.lowercase().contains(search) || (item.barcode ?: "").lowercase().contains(search))
        }
    }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The query is kept untrimmed in state. Trimming happens only in the filter above.
        OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Rechercher ID / désignation / code-barres") }, singleLine = true)
        // The count shows matches after both the profile and text filters, followed by the current
        // profile's label.
        Text("${filtered.size} article(s) · ${profile.label}", style = MaterialTheme.typography.labelMedium)
        // Rows are keyed by item id, so duplicate ids in the catalog would break this list.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) { items(filtered, key = { it.id }) { item -> CatalogItemRow(item) } }
    }
}

// Stock screen: loads the local stock movements and the catalog, totals quantities per item,
// and lists them.
@Composable
private fun StockScreen(repository: LocalSalesRepository) {
    // Raw movements as returned by recentStockMovements. Balances below are derived from these
    // only, never from stored totals.
    var rows by remember { mutableStateOf<List<StockMovementEntity>>(emptyList()) }
    // The catalog is kept as a map by id so each balance row can look up its designation directly.
    var catalog by remember { mutableStateOf<Map<String, CatalogItemEntity>>(emptyMap()) }

    // Movements and catalog load once, one after the other. If an item id has no catalog entry,
    // its rows fall back to showing the id.
    LaunchedEffect(Unit) {
        rows = repository.recentStockMovements()
        catalog = repository.allCatalog().associateBy { it.id }
    }

    // Net quantity per item: outgoing movement types subtract, every other type adds.
    val balances = remember(rows) {
        // Movements are grouped by item id and summed with a sign. With one movement of any other
        // type for 10, a VENTE of 3 and a SORTIE of 2, the item shows 10 - 3 - 2 = 5. Outgoing
        // movements larger than incoming ones give a negative balance, which is shown as is.
        rows.groupBy { it.itemId }.mapValues { (_, movements) ->
            movements.sumOf { movement ->
                when (movement.movementType) {
                    "SORTIE", "LIVRAISON_CLIENT", "VENTE", "AJUSTEMENT_SORTIE" -> -movement.quantity
                    else -> movement.quantity
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Mouvements de stock locaux", fontWeight = FontWeight.Bold)
        // This note sits above the list so the operator reads the balances as device-local
        // figures.
        Text(
            "Le solde ci-dessous reflète les mouvements présents sur cet appareil, pas encore le stock central consolidé.",
            style = MaterialTheme.typography.bodySmall
        )

        // The list takes the remaining height and scrolls independently of the heading.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Sorting uses the designation, or the id when the catalog has no entry, with plain
            // String ordering, so upper-case letters sort before lower-case. It runs inside the
            // list's content lambda, so it is redone whenever that content is rebuilt.
            val sortedBalances = balances.entries.sortedBy { catalog[it.key]?.designation ?: it.key }
            // Keys are item ids taken from the grouped map, so they are unique by construction.
            items(sortedBalances, key = { it.key }) { entry ->
                Text("${catalog[entry.key]?.designation ?: entry.key} : ${entry.value}")
            }
        }
    }
}

/**
 * Local expense entry: a label, an operation name, an amount, a currency and an expense account,
 * with the saved expenses listed below. refreshKey drives every reload.
 */
@Composable
private fun ExpenseScreen(repository: LocalSalesRepository) {
    // Incrementing refreshKey reruns the effect below, which reloads both expenses and accounts.
    var refreshKey by remember { mutableStateOf(0) }
    var expenses by remember { mutableStateOf(emptyList<LocalExpenseEntity>()) }
    var description by remember { mutableStateOf("") }
    // The operation name starts at a fixed default and goes back to it after each save.
    var operation by remember { mutableStateOf("OPÉRATION") }
    var amountText by remember { mutableStateOf("") }
    // The currency chosen here also decides how the amount text is parsed into minor units.
    var currency by remember { mutableStateOf("USD") }
    var accounts by remember { mutableStateOf(emptyList<FinancialAccountEntity>()) }
    // An empty accountId means no account is chosen yet. The effect below fills it with the first
    // expense account when one exists.
    var accountId by remember { mutableStateOf("") }
    var menuExpanded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Reload expenses and expense accounts whenever refreshKey changes.
    LaunchedEffect(refreshKey) {
        expenses = repository.expensesNow()
        // Only accounts whose accountType is exactly "EXPENSE" are offered. Other account types
        // never appear in the menu or in the list lookup.
        accounts = repository.financialAccountsNow().filter { it.accountType == "EXPENSE" }
        // An existing choice survives reloads; only a blank id is replaced. With no expense
        // accounts at all, accountId stays empty.
        if (accountId.isBlank()) accountId = accounts.firstOrNull()?.id.orEmpty()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SnackbarHost(hostState = snackbarHostState)
        Text("Nouvelle dépense locale", fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            label = { Text("Libellé de la dépense") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // The two fields share the row equally through their weights.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = operation, onValueChange = { operation = it }, label = { Text("Nom OPÉRATION") }, modifier = Modifier.weight(1f), singleLine = true)
            // The amount is free text; parseMoneyMinor below decides whether it counts as a
            // positive amount.
            OutlinedTextField(value = amountText, onValueChange = { amountText = it }, label = { Text("Montant") }, modifier = Modifier.weight(1f), singleLine = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The selected chip is the one whose code equals currency. Switching it changes both
            // the saved currency and the parsing of the typed amount.
            listOf("USD", "CDF", "EUR").forEach { code -> FilterChip(selected = currency == code, onClick = { currency = code }, label = { Text(code) }) }
        }
        Box {
            // The button label looks up the chosen account each time it is drawn. When accountId
            // matches no loaded account, it shows the undefined-account text.
            OutlinedButton(onClick = { menuExpanded = true }, modifier = Modifier.fillMaxWidth()) {
                val selected = accounts.firstOrNull { it.id == accountId }
                Text(selected?.let { "${it.code} · ${it.name}" } ?: "Compte de dépense : non défini")
            }
            // Choosing an entry sets accountId and closes the menu. Dismissing the menu leaves the
            // choice unchanged.
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                accounts.forEach { account ->
                    DropdownMenuItem(text = { Text("${account.code} · ${account.name}") }, onClick = {
                        accountId = account.id
                        menuExpanded = false
                    })
                }
            }
        }
        // The amount is parsed on every recomposition only to decide whether the save button is
        // enabled.
        val parsedAmount = parseMoneyMinor(amountText, currency)
        // The click parses the amount again from the current text and currency, so the saved value
        // matches what the button checked.
        Button(
            onClick = {
                val amountMinor = parseMoneyMinor(amountText, currency)
                scope.launch {
                    // addExpense gets accountId as it is, including an empty string when no
                    // expense account was loaded. The fields are reset only after it returns.
                    repository.addExpense(description, operation, amountMinor, currency, accountId)
                    description = ""
                    amountText = ""
                    // Currency and account are kept after a save so several expenses can be
                    // entered against the same choice.
                    operation = "OPÉRATION"
                    // The bump reloads the list so the new expense appears.
                    refreshKey++
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = description.isNotBlank() && parsedAmount > 0L,
        ) { Text("Enregistrer la dépense") }
        HorizontalDivider()
        // The expenses list takes the remaining height.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Rows are keyed by expense id, which must be unique within the loaded list.
            items(expenses, key = { it.id }) { expense ->
                val account = accounts.firstOrNull { it.id == expense.accountId }
                ListItem(
                    headlineContent = { Text(expense.label, fontWeight = FontWeight.SemiBold) },
                    supportingContent = { Text("${expense.category} · ${formatDate(expense.createdAtEpochMs)} · ${account?.code.orEmpty()} ${account?.name.orEmpty()}") },
                    trailingContent = { Text("${formatMinor(expense.amountMinor, expense.currency)} ${expense.currency}", fontWeight = FontWeight.Bold) },
                )
            }
        }
    }
}

// Shows the estimated local cash position per currency: local sales minus local expenses.
@Composable
private fun TreasuryScreen(repository: LocalSalesRepository) {
    // Sales feed the inflow side and expenses the outflow side. Both load once when the screen
    // appears.
    val sales = remember { mutableStateOf<List<SaleEntity>>(emptyList()) }
    val expenses = remember { mutableStateOf<List<LocalExpenseEntity>>(emptyList()) }
    // The two loads run one after the other in the same effect. Cards show zeros until both have
    // finished.
    LaunchedEffect(Unit) {
        sales.value = repository.recentSalesNow()
        expenses.value = repository.expensesNow()
    }
    // Currencies come from both lists, deduplicated in order of first appearance. With no sales
    // and no expenses, three fixed currencies are still shown, each with zero figures.
    val currencies = (sales.value.map { it.currency } + expenses.value.map { it.currency }).distinct().ifEmpty {
        listOf("USD", "CDF", "EUR")
    }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Trésorerie locale estimée", fontWeight = FontWeight.Bold)
        Text("Ventes locales moins dépenses locales. Les dépôts bancaires et rapprochements centraux viendront dans une gate dédiée.", style = MaterialTheme.typography.bodySmall)
        for (currency in currencies) {
            // Totals are summed per currency from minor units. USD sales of 1500 and 2500 against
            // a USD expense of 1000 give a position of 3000 minor units, which can also be
            // negative.
            val inflow = sales.value.filter { it.currency == currency }.sumOf { it.totalMinor }
            val outflow = expenses.value.filter { it.currency == currency }.sumOf { it.amountMinor }
            // One card per currency. Amounts go through LocalFx.format, so the display rules for
            // each currency live there.
            ElevatedCard {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Text(currency, fontWeight = FontWeight.Black)
                    Text("Recettes : ${LocalFx.format(inflow, currency)}")
                    Text("Dépenses : ${LocalFx.format(outflow, currency)}")
                    Text("Position : ${LocalFx.format(inflow - outflow, currency)}", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun SyncScreen(repository: LocalSalesRepository) {
    // Events as returned by recentOutboxEvents, loaded once.
    var events by remember { mutableStateOf<List<OutboxEventEntity>>(emptyList()) }
    LaunchedEffect(Unit) { events = repository.recentOutboxEvents() }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Synchronisation / Outbox", fontWeight = FontWeight.Bold)
        Text("Transport réseau désactivé en C6-A. Cette vue montre ce qui sera transmis par C6-B.", style = MaterialTheme.typography.bodySmall)
        // The LOCAL_ONLY count covers only the loaded recent events, not every outbox row on the
        // device.
        val localOnly = events.count { it.state == "LOCAL_ONLY" }
        Text("$localOnly événement(s) LOCAL_ONLY")
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Each card shows type, source, state and creation time. Rows are keyed by event id.
            items(events, key = { it.id }) { event ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(7.dp)) {
                        Text("${event.eventType} · ${event.sourceId}")
                        Text("État: ${event.state}", style = MaterialTheme.typography.labelSmall)
                        Text("Créé: ${formatDate(event.createdAtEpochMs)}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

@Composable
private fun DeviceSummaryScreen(repository: LocalSalesRepository) {
    // The context is needed for PackageManager to read the installed version.
    val context = LocalContext.current
    var summary by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // "?" is shown until the version is read, and stays when it cannot be read.
    var versionName by remember { mutableStateOf("?") }
    // Loads the local counters once, then reads the installed app version ("?" when unavailable).
    LaunchedEffect(Unit) {
        summary = repository.localDeviceSummary()
        // runCatching swallows a failed package lookup, and a null versionName also falls back to
        // "?", so the row never shows null.
        versionName = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "?"
    }
    Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Appareil Android", fontWeight = FontWeight.Bold)
        // Manufacturer, model and API level come straight from Build, with no repository call.
        InfoRow("Fabricant", Build.MANUFACTURER)
        InfoRow("Modèle", Build.MODEL)
        InfoRow("Android API", Build.VERSION.SDK_INT.toString())
        InfoRow("Version WOLO", versionName)
        HorizontalDivider()
        // A key missing from the summary map gives null, which orZero turns into 0, so each
        // counter row always shows a number.
        InfoRow("Ventes locales", summary["sales"].orZero())
        InfoRow("Clients", summary["customers"].orZero())
        InfoRow("Articles", summary["catalog"].orZero())
        InfoRow("Commandes ouvertes", summary["open_orders"].orZero())
        InfoRow("Outbox LOCAL_ONLY", summary["outbox"].orZero())
    }
}

/**
 * Print settings screen: shows the automatic print switch and the portrait/landscape
 * orientation chips, and keeps both choices in the local print preferences.
 */
@Composable
private fun PrintSettingsScreen() {
    // The context is read during composition and used only to open the preferences file.
    val context = LocalContext.current
    // remember keeps one SharedPreferences handle for the screen's lifetime instead of looking it
    // up on each recomposition.
    val prefs = remember { context.getSharedPreferences("wolo_print_local", Context.MODE_PRIVATE) }
    // Both values are read once when the screen enters composition, with defaults of false and
    // PORTRAIT when nothing is stored.
    var auto by remember { mutableStateOf(prefs.getBoolean("auto_print", false)) }
    var orientation by remember { mutableStateOf(prefs.getString("orientation", "PORTRAIT") ?: "PORTRAIT") }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Paramètres impression locale", fontWeight = FontWeight.Bold)
        Text("Cette gate branche les préférences. Le pilote imprimante Bluetooth/USB/réseau viendra séparément.", style = MaterialTheme.typography.bodySmall)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Each toggle updates the state and writes the preference at once; apply() queues the
            // write without blocking the UI thread.
            Text("Impression automatique", modifier = Modifier.weight(1f)); Switch(checked = auto, onCheckedChange = {
                auto = it; prefs.edit().putBoolean("auto_print", it).apply()
            })
        }
        Text("Orientation")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The stored orientation is compared by exact string. A stored value other than the
            // two offered leaves no chip selected until one is tapped.
            listOf("PORTRAIT", "LANDSCAPE").forEach { value -> FilterChip(selected = orientation == value, onClick = {
                orientation = value; prefs.edit().putString("orientation", value).apply()
            }, label = { Text(value) }) }
        }
        // Fixed informational text; nothing in this card reads the preferences.
        ElevatedCard { Column(Modifier.fillMaxWidth().padding(12.dp)) { Text("État demandé", fontWeight = FontWeight.SemiBold); Text("Le flux Paramètres → Impression ouvre cet écran Compose. Il ne contient pas le vieux flux impression WebView.") } }
    }
}

// QA role selector: a heading, a short explanation, and one selectable card per interface role.
@Composable
private fun RoleQaScreen(role: AndroidUiRole, onRoleChange: (AndroidUiRole) -> Unit) {
    // Interface-role picker: lists every AndroidUiRole and reports the tapped one through
    // onRoleChange.
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Rôle d’interface QA", fontWeight = FontWeight.Bold)
        Text(
            "Ce sélecteur sert uniquement à tester la visibilité du drawer. Il ne remplace pas le RBAC serveur C6-B.",
            style = MaterialTheme.typography.bodySmall,
        )
        // entries iterates the enum in declaration order, so the card order follows the enum
        // definition.
        AndroidUiRole.entries.forEach {
            // Both the card and its radio button call onRoleChange. The selected mark comes only
            // from the role parameter, so it moves only when the caller passes the new role back.
            ElevatedCard(onClick = { onRoleChange(it) }, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = role == it, onClick = { onRoleChange(it) })
                    Spacer(Modifier.width(8.dp))
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(it.label, fontWeight = FontWeight.Bold)
                        // rank is shown as a plain level number under each label.
                        Text("Niveau ${it.rank}")
                    }
                }
            }
        }
    }
}

/*
 * Local settings screen: shows the control-report notification toggles, the report
 * time and time zone fields, and the save and requeue actions.
 */
@Composable
private fun LocalSettingsScreen(
    repository: LocalSalesRepository,
    operatorCode: String,
    permissionTokens: Set<String>?
) {
    // These fields start with local defaults and are replaced by the stored config once the effect
    // below has read it.
    var controlEmail by remember { mutableStateOf("") }
    var cancellationEnabled by remember { mutableStateOf(true) }
    var dailyReportEnabled by remember { mutableStateOf(true) }
    var dailyLocalTime by remember { mutableStateOf("07:00") }
    // The device's default zone id is the fallback until a stored config supplies its own.
    var timezoneId by remember { mutableStateOf(TimeZone.getDefault().id) }
    // loaded gates both action buttons, so neither can fire with the defaults above before the
    // stored config has been read.
    var loaded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // A null token set denies editing. Otherwise either "ALL" or "CONTROL_REPORT_CONFIG" grants
    // it; any other set leaves the form read-only.
    val canEdit = permissionTokens != null &&
        (permissionTokens.contains("ALL") || permissionTokens.contains("CONTROL_REPORT_CONFIG"))

    LaunchedEffect(Unit) {
        // When no config is stored, the defaults stay in place. Either way loaded becomes true
        // afterwards.
        repository.controlReportingConfigNow()?.let { current ->
            controlEmail = current.controlEmail
            cancellationEnabled = current.cancellationNotificationEnabled
            dailyReportEnabled = current.dailyReportEnabled
            dailyLocalTime = current.dailyReportLocalTime
            timezoneId = current.timezoneId
        }
        loaded = true
    }

    // The lambda is rebuilt only when the scope, repository, operator or tokens change. It reads
    // the delegated state variables at call time, so it always sends the current field values.
    val saveSettings = remember(scope, repository, operatorCode, permissionTokens) {
        {
            scope.launch {
                // runCatching turns any thrown error into a failure result, and both branches show
                // a snackbar from inside the coroutine, where showSnackbar can suspend.
                runCatching { repository.saveControlReportingConfig(
                    operatorCode = operatorCode,
                    permissionTokens = if (permissionTokens?.contains("ALL") == true) {
                        setOf("CONTROL_REPORT_CONFIG")
                    } else {
                        // orEmpty turns a null token set into an empty one before copying, so the
                        // repository never receives null here.
                        permissionTokens.orEmpty().toSet()
                    },
                    controlEmail = controlEmail.trim(),
                    cancellationNotificationEnabled = cancellationEnabled,
                    dailyReportEnabled = dailyReportEnabled,
                    dailyReportLocalTime = dailyLocalTime.trim(),
                    timezoneId = timezoneId.trim()
                ) }.onSuccess { snackbarHostState.showSnackbar("Paramètres enregistrés localement") }
                    .onFailure { throwable ->
                        snackbarHostState.showSnackbar(throwable.message ?: "Refus sécurité")
                    }
            }
        }
    }

    // Same token mapping as the save, built the same way. requeueControlReportEmails returns a
    // result carrying a count, and onSuccess and onFailure unpack it.
    val requeuePendingEmails = remember(scope, repository, operatorCode, permissionTokens) {
        {
            scope.launch {
                repository.requeueControlReportEmails(
                    operatorCode = operatorCode,
                    permissionTokens = if (permissionTokens?.contains("ALL") == true) {
                        setOf("CONTROL_REPORT_CONFIG")
                    } else {
                        permissionTokens.orEmpty().toSet()
                    }
                ).onSuccess { count ->
                    val message = when {
                        // The count picks the wording: 0 gives the nothing-to-requeue text, 1 the
                        // singular and 3 gives "3 e-mails réveillés".
                        count == 0 -> "Aucun e-mail à requeuer"
                        count == 1 -> "1 e-mail réveillé"
                        else -> "$count e-mails réveillés"
                    }
                    // The message is shown in the same coroutine that ran the requeue, after it
                    // returned.
                    snackbarHostState.showSnackbar(message)
                }.onFailure { throwable ->
                    snackbarHostState.showSnackbar(throwable.message ?: "Échec du requeue")
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SnackbarHost(hostState = snackbarHostState)
        Text("Contrôle & rapports", fontWeight = FontWeight.Bold)
        // These four rows are fixed labels written in this code, not values read from the
        // repository.
        InfoRow("Mode", "OFFLINE-FIRST / HUB")
        InfoRow("Base canonique réseau", "PostgreSQL")
        InfoRow("PRINT", "SYSTEM + DIRECT HYBRID")
        InfoRow("WOLO Merchant", "READ-ONLY")
        HorizontalDivider()
        Text("Notifications de contrôle", fontWeight = FontWeight.Bold)
        // The email field is editable only with edit rights. It is trimmed only when saved.
        OutlinedTextField(
            value = controlEmail,
            onValueChange = { controlEmail = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("e-mail de contrôle") },
            enabled = canEdit,
            singleLine = true
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The cancellation notification switch is disabled without edit rights.
            Switch(checked = cancellationEnabled, onCheckedChange = { cancellationEnabled = it }, enabled = canEdit)
            Spacer(Modifier.width(8.dp))
            Text("Notifier chaque annulation de facture validée")
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Turning the daily report off also disables the time and zone fields below.
            Switch(checked = dailyReportEnabled, onCheckedChange = { dailyReportEnabled = it }, enabled = canEdit)
            Spacer(Modifier.width(8.dp))
            Text("Rapport quotidien du jour précédent")
        }
        // The time is free text here, trimmed at save. Any format check happens in
        // saveControlReportingConfig or not at all.
        OutlinedTextField(
            value = dailyLocalTime,
            onValueChange = { dailyLocalTime = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("heure locale HH:mm (07:00)") },
            enabled = canEdit && dailyReportEnabled,
            singleLine = true
        )
        // The zone id is free text as well. Only trimming is applied before it is passed on.
        OutlinedTextField(
            value = timezoneId,
            onValueChange = { timezoneId = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("fuseau Olson") },
            enabled = canEdit && dailyReportEnabled,
            singleLine = true
        )
        // The hint shows only when editing is denied and explains which token is needed.
        if (!canEdit) {
            Text(
                "Permission CONTROL_REPORT_CONFIG requise pour modifier ces paramètres.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Saving needs the config loaded, edit rights and a non-blank control email.
        Button(
            onClick = { saveSettings() },
            modifier = Modifier.fillMaxWidth(),
            enabled = loaded && canEdit && controlEmail.isNotBlank()
        ) { Text("Enregistrer") }
        // Requeue has the same three conditions as saving, so it is unavailable without a control
        // email even if one was stored before.
        OutlinedButton(
            onClick = { requeuePendingEmails() },
            modifier = Modifier.fillMaxWidth(),
            enabled = loaded && canEdit && controlEmail.isNotBlank()
        ) { Text("Requeuer les e-mails en attente") }
        Text(
            "Si Internet est indisponible, l'annulation reste valide et l'événement e-mail attend dans le HUB jusqu'au retour du réseau.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Local noticeboard: a form to add a note and the list of saved notes,
 * reloaded whenever the refresh counter changes.
 */
@Composable
private fun NoticeboardScreen(repository: LocalSalesRepository) {
    // refresh exists only to restart the loading effect after a save.
    val refresh = remember { mutableStateOf(0) }
    val notices = remember { mutableStateOf(emptyList<NoticeboardNoteEntity>()) }
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The effect runs on entry and again after each successful save.
    LaunchedEffect(refresh.value) {
        notices.value = repository.noticesNow()
    }
    Column(modifier = Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Tableau d’affichage local", fontWeight = FontWeight.Bold)
        OutlinedTextField(value = title.value, onValueChange = { title.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Titre") }, singleLine = true)
        // The body may span several lines but shows at most three; longer text scrolls inside the
        // field.
        OutlinedTextField(value = body.value, onValueChange = { body.value = it }, modifier = Modifier.fillMaxWidth(), maxLines = 3, label = { Text("Contenu") })
        // A title that is blank after trimming does nothing, even though the button is enabled by
        // a non-blank untrimmed title.
        Button(
            onClick = {
                val t = title.value.trim()
                if (t.isNotEmpty()) {
                    scope.launch {
                        repository.addNotice(t, body.value.trim())
                        // These run only after addNotice returns, so the reload triggered by the
                        // bump sees the new note. The fields are cleared only when the save did
                        // not throw.
                        title.value = ""; body.value = ""; refresh.value += 1
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = title.value.isNotBlank()
        ) { Text("Enregistrer au tableau d’affichage") }
        HorizontalDivider()
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Notes are keyed by id, in the order noticesNow returns them.
            items(notices.value, key = { it.id }) { n ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
                        Text(n.title, fontWeight = FontWeight.Bold)
                        // An empty or blank body shows a dash so each card keeps two lines.
                        Text(n.body.ifBlank { "—" })
                    }
                }
            }
        }
    }
}

/**
 * A single-button screen: the button calls the logout callback directly, with no confirmation step
 * in this code.
 */
@Composable
private fun LogoutLocalScreen(
    onLogoutLocal: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Déconnexion", fontWeight = FontWeight.Bold)
        Text(
            "Cette action ferme la session locale authentifiée, efface le jeton d’accès en ligne local et retourne à l’écran de connexion.",
            style = MaterialTheme.typography.bodyMedium
        )
        Button(
            onClick = onLogoutLocal,
            modifier = Modifier.fillMaxWidth()
        ) { Text("DÉCONNEXION LOCALE") }
    }
}

/**
 * Screen for features that need a server: the caller's title and detail, then a fixed card text
 * that is the same for every caller.
 */
@Composable
private fun ServerRequiredScreen(title: String, detail: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(detail)
        ElevatedCard { Text("PB2 garde ce module numérotable localement mais ne fabrique pas une fausse réservation/vérification de stock : brancher l’API partenaire RPX et la validation serveur des dates/quantités dans la prochaine itération.", modifier = Modifier.padding(14.dp)) }
    }
}

/**
 * Placeholder for destinations without a screen: the module name, the feature label, the detail
 * text and a fixed note card.
 */
@Composable
private fun FutureModuleScreen(module: String, feature: String, detail: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(module, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(feature, style = MaterialTheme.typography.titleMedium)
        Text(detail)
        ElevatedCard {
            Text("Prévu au cycle suivant après validation terrain de la saisie documentaire.", modifier = Modifier.padding(14.dp))
        }
    }
}

/**
 * value is Any and shown through toString, so both String and Int values fit. The label's weight
 * pushes the value to the right edge.
 */
@Composable private fun InfoRow(label: String, value: Any) { Row(Modifier.fillMaxWidth()) { Text(label, Modifier.weight(1f)); Text(value.toString(), fontWeight = FontWeight.Bold) } }

/**
 * A glyph centred in a small square tile, as used by the top bar's Menu and Venta buttons.
 */
@Composable
private fun RectangleAppIcon(glyph: String) {
    // A 24 dp square filled with the primary colour, with the glyph centred in the on-primary
    // colour so it stays readable in any theme.
    Box(
        modifier = Modifier.size(24.dp).background(MaterialTheme.colorScheme.primary, RectangleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Map lookup that gives 0 for a missing key.
 */
private fun Map<String,Int>.orZero(key: String) = this[key] ?: 0
/**
 * Turns a null Int into 0, as used by the device summary rows.
 */
private fun Int?.orZero() = this ?: 0

// CDF amounts are kept as whole units; other currencies in hundredths.
private fun parseMoneyMinor(raw: String, currency: String): Long {
    // Spaces are removed and a comma becomes the decimal point, so "1 234,5" becomes "1234.5".
    val normalized = raw.trim().replace(" ", "").replace(",", ".")
    // Text that is not a number gives 0, which keeps the save button disabled.
    val value = normalized.toDoubleOrNull() ?: return 0L
    // Zero and negative amounts also give 0, so only positive amounts can pass the button's check.
    if (value <= 0.0) return 0L
    // USD "12,5" becomes 1250 minor units, while CDF "1500,6" rounds to 1501 whole units.
    return if (currency == "CDF") value.roundToLong() else (value * 100.0).roundToLong()
}

/**
 * A new formatter is made on each call, using the device locale and default time zone, so epoch 0
 * shows as a 1970 or late-1969 date depending on the zone.
 */
private fun formatDate(epochMs: Long): String = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(epochMs))

/**
 * Maps a destination key to its display title. The branches are checked in order, so if a
 * LocalErpNavigation constant equals one of the literal keys, the constant's title wins. Unknown
 * ids are returned unchanged.
 */
internal fun destinationTitle(id: String): String = when(id) {
    LocalErpNavigation.SELL_HOME -> "Vente"
    LocalErpNavigation.EXPENSES -> "Dépenses & trésorerie"
    LocalErpNavigation.REPORTS -> "Rapports"
    LocalErpNavigation.ADMIN -> "Administration"
    LocalErpNavigation.ADMIN_FULL -> "Administration complète"
    LocalErpNavigation.POS_PRINT -> "Service d’impression POS"
    "payment_methods" -> "Modes de paiement"
    "catalog_advanced" -> "Variantes / UOM / Packaging"
    "pharmacy_lots" -> "Lots / Péremptions / Ordonnances"
    "hotel_rooms" -> "Séjours / Folios"
    "restaurant_production" -> "Production · secteurs & routage"
    "station_pumps" -> "Pompes / Index / Litres"
    "school_students" -> "Élèves / Frais / Périodes"
    "clinic_patients" -> "Patients / Actes / Payeurs"
    "accounts" -> "Comptes encaissement / dépense"
    "expense" -> "Dépenses"
    "income" -> "Recettes / Encaissements"
    "bank" -> "Banque / Trésorerie"
    "taxes" -> "Taxes"
    "stock" -> "Stock & Dépôts"
    "customers" -> "Clients"
    "users_roles" -> "Utilisateurs & rôles"
    "print" -> "Ticket caisse / Impression"
    "sale_documents" -> "Tickets / factures"
    "sync" -> "Synchronisation"
    "online_tx" -> "Transactions en ligne"
    "noticeboard" -> "Tableau d’affichage"
    "end_day" -> "Caisse · Rapports Y/Z"
    "logout" -> "Déconnexion"
    "categories" -> "Catégories d’articles"
    "items" -> "Articles / Services"
    "settings" -> "Paramètres"
    "local_session" -> "Session locale"
    "offline_integrity" -> "Diagnostic offline / Intégrité"
    "supermarket_scanner" -> "Scanner / Code article"
    "hardware" -> "Périphériques & matériel"
    "device" -> "Résumé appareil"
    "hotel_config" -> "Chambres & catégories"
    "delivery_config" -> "Livraison · configuration"
    "commercial_workspace" -> "Compte commercial / écrans"
    "business_context" -> "Contexte de vente"
    "boutique_quick_customer" -> "Client / Vente rapide"
    "restaurant_kds" -> "Cuisine / KDS"
    else -> id
}

// Income screen: loads the recent sales, totals them by currency and lists the results.
@Composable
private fun IncomeScreen(repository: LocalSalesRepository) {
    // Sales load once; the totals below are recomputed only when this list changes.
    var sales by remember { mutableStateOf<List<SaleEntity>>(emptyList()) }
    LaunchedEffect(Unit) { sales = repository.recentSalesNow() }
    // groupBy keeps currencies in order of first appearance. Two CDF sales of 5000 and 2000 give a
    // CDF total of 7000.
    val totals = remember(sales) { sales.groupBy { it.currency }.mapValues { (_, rows) -> rows.sumOf { it.totalMinor } } }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Recettes / Encaissements locaux", fontWeight = FontWeight.Bold)
        // One card per currency that has sales; with no sales, no cards are shown.
        totals.forEach { (currency, total) -> ElevatedCard { Row(Modifier.fillMaxWidth().padding(12.dp)) { Text(currency, Modifier.weight(1f), fontWeight = FontWeight.Bold); Text(LocalFx.format(total, currency), fontWeight = FontWeight.Black) } } }
        HorizontalDivider()
        // Each sale row is drawn by IncomeRow and keyed by sale id.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) { items(sales, key = { it.id }) { sale -> IncomeRow(sale) } }
    }
}

// End-of-day screen: keeps the screen state, starts the load of the local records, lays out the
// currency chips, the action button and the list of records.
@Composable
private fun EndDayScreen(repository: LocalSalesRepository) {
    // refreshKey changes only after a successful close, which triggers the reload of the records.
    var refreshKey by remember { mutableStateOf(0) }
    var records by remember { mutableStateOf<List<EndDayRecordEntity>>(emptyList()) }
    var currency by remember { mutableStateOf("USD") }
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Records reload on entry and after each close.
    LaunchedEffect(refreshKey) { records = repository.endDaysNow() }
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SnackbarHost(snack)
        Text("Fin de journée locale", fontWeight = FontWeight.Bold)
        Text("Snapshot local de ventes/dépenses de l’appareil. La clôture multi-site officielle sera serveur.", style = MaterialTheme.typography.bodySmall)
        // The chip only picks the currency sent with the next close. It does not filter the list.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { listOf("USD", "CDF", "EUR").forEach { code -> FilterChip(selected = currency == code, onClick = { currency = code }, label = { Text(code) }) } }
        // The close runs with the selected currency. Any Throwable is caught and shown, and the
        // list is not refreshed in that case.
        Button(
            onClick = {
                scope.launch {
                    try {
                        repository.closeLocalDay(currency)
                        snack.showSnackbar("Fin de journée locale enregistrée.")
                        // The refresh follows the success message, so it happens only when
                        // closeLocalDay returned normally.
                        refreshKey++
                    } catch (t: Throwable) {
                        snack.showSnackbar(t.message ?: "Impossible de clôturer la journée.")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Enregistrer la fin de journée locale") }
        HorizontalDivider()
        // Each record's own currency formats its amounts, not the selected chip. The row key
        // is the record id, so ids must be unique; LazyColumn rejects duplicate keys.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) { items(records, key = { it.id }) { record -> EntityRow("Local ${formatDate(record.createdAtEpochMs)}", listOf("${record.salesMinor.toMoney(record.currency)} ventes", "${record.expenseMinor.toMoney(record.currency)} dépenses", "${(record.salesMinor - record.expenseMinor).toMoney(record.currency)} résultat")) } }
    }
}

// Loads the commercial workspace snapshot once, then shows either a progress
// indicator or the onboarding screen.
@Composable
private fun CommercialWorkspaceAdminScreen(repository: LocalSalesRepository, operatorCode: String, onSaved: () -> Unit) {
    // loaded decides between the progress indicator and the onboarding screen.
    val loaded = remember { mutableStateOf(false) }
    // An empty snapshot is kept until the real one arrives. It is never shown, because the early
    // return covers that time.
    val snapshot = remember { mutableStateOf(CommercialWorkspaceSnapshot(null, emptyList())) }

    // The snapshot loads once when the screen appears. loaded turns true only after the load
    // returns.
    LaunchedEffect(Unit) {
        snapshot.value = repository.commercialWorkspaceSnapshot()
        loaded.value = true
    }

    // Until loading completes, only the centred spinner is drawn.
    if (!loaded.value) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // The early return ends this composition pass, so CommercialOnboardingScreen never sees
        // the empty placeholder.
        return
    }

    // The arguments are positional: false is the fourth, and onSaved fills both the fifth and
    // sixth parameters, so either callback runs the same caller action.
    CommercialOnboardingScreen(
        repository,
        snapshot.value,
        operatorCode,
        false,
        onSaved,
        onSaved,
    )
}
