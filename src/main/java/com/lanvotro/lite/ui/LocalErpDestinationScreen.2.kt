package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.SalesProfile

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
    onSessionChanged: (String) -> Unit,
    role: AndroidUiRole,
    onRoleChanged: (AndroidUiRole) -> Unit,
    onWorkspaceAction: () -> Unit,
    onLogout: () -> Unit,
    onLocalAction: () -> Unit,
    routeLabel: String,
    padding: PaddingValues,
) {
    // Applies the caller's padding once, around whichever screen is chosen, so no destination
    // screen receives or handles that inset itself.
    Box(modifier = Modifier.fillMaxSize().padding(padding)) {
        // Keys match exactly and are case-sensitive. Any key not listed, including an empty
        // string, falls through to the placeholder screen labelled with routeLabel rather than
        // failing. Each key appears once, so branch order does not change the result.
        // "supermarket_scanner" and "hardware" open the same hardware screen; only the scanner key
        // passes "BARCODE_SCANNER" as an extra argument. "online_tx" shows a server-required
        // notice instead of a workflow. Each callback and selection value reaches only the screens
        // that take it; for example, sessionId and onSessionChanged go only to the "local_session"
        // screen.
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
