/*
 * Builds the restaurant and bar sale screen, where an order draft is a list of item ids with one
 * entry per unit. Remembered Compose state holds the mode, the draft, the floor plan, the menu and
 * the quoted total. Three effects load the zones and tables (again after each layout change), load
 * the menu, images and delivery lists once, and re-quote the total whenever the items change.
 * Every action runs through report, which launches a coroutine and shows its returned text or its
 * error as a snackbar. DeliveryState feeds readyDraft and the quick-checkout charges, and the
 * private helpers at the end build drafts, keys and labels.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.CheckoutCharge
import com.lanvotro.lite.data.CheckoutOptions
import com.lanvotro.lite.data.DeliveryDriverEntity
import com.lanvotro.lite.data.DeliveryMethodEntity
import com.lanvotro.lite.data.DeliveryPackagingEntity
import com.lanvotro.lite.data.LocalCustomerEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.OpenOrderDraft
import com.lanvotro.lite.data.OpenOrderSnapshot
import com.lanvotro.lite.data.RestaurantTableEntity
import com.lanvotro.lite.data.RestaurantZoneEntity
import com.lanvotro.lite.domain.LocalFx
import com.lanvotro.lite.domain.SalesProfile
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Fixed for the whole file: every repository call uses it, and both restaurantDraft and
 * selectTable start context keys with its name.
 */
private val profile = SalesProfile.RESTAURANT_BAR

/**
 * The sale screen of the Restaurant / Bar profile. An order belongs to a table (held on it while
 * another table is served), to a direct sale, or to a delivery (customer, method and packaging).
 * Items come from a dense menu (grid or list); the order is sent to production, where each routed
 * item lands on its sector's kitchen display, and is checked out quickly.
 */
@Composable
fun RestaurantBarSalesScreen(
    repository: LocalSalesRepository,
    operatorCode: String,
    permissionTokens: Set<String>?,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Every new draft and every price label uses this currency. Delivery and packaging fees are
    // converted from USD cents into the draft's currency at checkout.
    val currency = "USD"
    var mode by remember { mutableStateOf(RestaurantServiceMode.TABLE) }
    // The first draft is a direct sale even though the mode starts at TABLE. It stays direct until
    // a table is picked.
    var draft by remember { mutableStateOf(restaurantDraft("DIRECT", "DEFAULT", directLabel(), currency)) }
    // A counter whose only job is to re-key the floor-plan effect. The config sheet's onChanged
    // increments it, which reloads zones and tables.
    var layoutKey by remember { mutableIntStateOf(0) }
    var showLayout by remember { mutableStateOf(false) }
    var zones by remember { mutableStateOf<List<RestaurantZoneEntity>>(emptyList()) }
    var tables by remember { mutableStateOf<List<RestaurantTableEntity>>(emptyList()) }
    // Empty until the plan loads. The layout effect replaces it with the first active zone
    // whenever it no longer names one.
    var zoneId by remember { mutableStateOf("") }
    var catalog by remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    var media by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var search by remember { mutableStateOf("") }
    var listMode by remember { mutableStateOf(false) }
    // Gross total in minor units from the repository quote. It is 0 for an empty order and also
    // when the quote throws.
    var totalMinor by remember { mutableStateOf(0L) }
    // Remembered with the screen, so a delivery choice survives mode switches. Only a successful
    // quick checkout clears it.
    val delivery = remember { DeliveryState() }
    // Starts as an empty list. Until the flow emits, byTable is empty and selectTable always
    // creates a fresh table draft.
    val openOrders by repository.openOrders(profile).collectAsState(initial = emptyList())

    val canModifyQuantity = hasCheckoutPermission(permissionTokens, "SALE_CART_QTY")
    val canRemoveLine = hasCheckoutPermission(permissionTokens, "SALE_CART_REMOVE")
    val canSendProduction = hasStrictLocalPermission(permissionTokens, "PRODUCTION_SEND")
    val canConfigure = hasStrictLocalPermission(permissionTokens, "PRODUCTION_CONFIG")
    val allowOutOfStock = hasStrictLocalPermission(permissionTokens, "SALE_OUT_OF_STOCK")

    // Runs on first composition and again each time layoutKey changes. On failure the earlier zone
    // and table lists stay as they were.
    LaunchedEffect(layoutKey) {
        runCatching {
            zones = repository.restaurantZonesNow().filter { it.active }
            tables = repository.restaurantTablesNow().filter { it.active }
        }.onFailure { snackbar.showSnackbar(it.message ?: "Plan de salle indisponible") }
        // Runs even after a load failure. Example: zones [A, B] with zoneId "" selects A; with no
        // active zones it becomes empty, and the table area shows the no-table message.
        if (zones.none { it.id == zoneId }) zoneId = zones.firstOrNull()?.id.orEmpty()
    }
    // Keyed on Unit, so it runs once while the screen stays composed. The steps run in order, so a
    // failure in the catalog skips the media and delivery loads.
    LaunchedEffect(Unit) {
        runCatching {
            catalog = repository.catalog(profile)
            media = repository.catalogImageUris(catalog.map { it.id })
            delivery.load(repository)
        }.onFailure { snackbar.showSnackbar(it.message ?: "Menu indisponible") }
    }
    // Keyed on the list itself, so adding or removing any unit re-quotes. The repeated ids go to
    // the quote as they are, e.g. [a, a, b] is two a and one b.
    LaunchedEffect(draft.repeatedItemIds) {
        totalMinor = if (draft.repeatedItemIds.isEmpty()) 0L
        else runCatching { repository.saleQuote(draft.repeatedItemIds, draft.currency).grossTotalMinor }.getOrDefault(0L)
    }

    val catalogById = catalog.associateBy { it.id }
    // Counts units per item, e.g. [a, b, a] gives {a=2, b=1}. Its keys become the order lines, in
    // order of first addition.
    val grouped = draft.repeatedItemIds.groupingBy { it }.eachCount()
    // A blank search shows the whole catalog. Otherwise an item matches on its designation or its
    // id, ignoring case.
    val menu = catalog.filter { search.isBlank() || it.designation.contains(search, ignoreCase = true) || it.id.contains(search, ignoreCase = true) }
    // Open orders of tables, by table code, as the table picker reads them.
    val byTable = openOrders.filter { it.contextType == "TABLE" }.associateBy { it.contextRef }

    // Shared runner for every action. A non-null result is shown, null stays silent, and any
    // exception, including a failed require, shows its message or a fallback text.
    fun report(block: suspend () -> String?) {
        scope.launch {
            runCatching { block() }
                .onSuccess { message -> message?.let { snackbar.showSnackbar(it) } }
                .onFailure { snackbar.showSnackbar(it.message ?: "Action impossible") }
        }
    }

    // Every change of the order is stored at once, so it stays on its table.
    fun update(ids: List<String>) {
        // The state is assigned before the save starts, so the screen updates at once. A failed
        // save is dropped without any message.
        val next = draft.copy(repeatedItemIds = ids)
        draft = next
        scope.launch { runCatching { repository.saveOpenOrderDraft(next, "ACTIVE") } }
    }

    fun add(itemId: String) = update(draft.repeatedItemIds + itemId)
    fun removeOne(itemId: String) {
        // Removes only the last unit of the item: [a, b, a] minus a gives [a, b]. An id that is
        // not in the order leaves it unchanged.
        val index = draft.repeatedItemIds.lastIndexOf(itemId)
        if (index >= 0) update(draft.repeatedItemIds.filterIndexed { i, _ -> i != index })
    }
    // Drops every unit of the item, so the whole line disappears.
    fun removeLine(itemId: String) = update(draft.repeatedItemIds.filter { it != itemId })

    // Holds the current order (if it has items) and opens the order of the chosen table.
    fun selectTable(code: String) = report {
        // Throws if no loaded table has this code; report turns that into a snackbar.
        val table = tables.first { it.code == code }
        // The current order is held before it is replaced, so it can be reopened later. Empty
        // orders are not stored.
        if (draft.repeatedItemIds.isNotEmpty()) repository.saveOpenOrderDraft(draft, "HOLD")
        // A table's key uses its table id instead of a random UUID. Choosing the same table again
        // therefore finds the same open order.
        val key = "${profile.name}::TABLE::${table.id}"
        // Checks the last collected open orders. A match is activated in the repository and
        // converted back into a draft with its items and note.
        draft = if (openOrders.any { it.contextKey == key }) {
            repository.activateExistingOpenOrder(profile, key).toDraft()
        } else {
            restaurantDraft("TABLE", table.code, table.name, currency, key)
        }
        null
    }

    // A new order in the current mode: a delivery in delivery mode, else a direct sale.
    fun nextDraft() = if (mode == RestaurantServiceMode.DELIVERY) restaurantDraft("DELIVERY", "DEFAULT", "Livraison", currency) else restaurantDraft("DIRECT", "DEFAULT", directLabel(), currency)

    fun holdOrder() = report {
        // An empty order cannot be held; the require message reaches the snackbar through report.
        require(draft.repeatedItemIds.isNotEmpty()) { "Commande vide" }
        repository.saveOpenOrderDraft(draft, "HOLD")
        // Read before the draft is replaced, so the message names the order that was held.
        val label = draft.contextLabel
        draft = nextDraft()
        "Commande en attente : $label"
    }

    // A delivery order carries its customer, method and packaging; the others go as they are.
    fun readyDraft(): OpenOrderDraft {
        // Table and direct orders need no extra data.
        if (mode != RestaurantServiceMode.DELIVERY) return draft
        // Throws unless a customer, a method and a packaging are chosen, which aborts the sending
        // or checkout that called it.
        val selection = delivery.selection(draft.contextKey)
        // Written back to the screen state as well, so the stored and shown order carry the
        // customer and the JSON payload.
        return draft.copy(
            contextRef = selection.customerId,
            contextLabel = "Livraison · ${selection.customerName}",
            specializedPayloadJson = selection.toJson(),
        ).also { draft = it }
    }

    fun sendToProduction() = report {
        // The text returned by the dispatch is shown as the snackbar message.
        repository.dispatchRestaurantOrderToProduction(readyDraft(), operatorCode).message
    }

    fun quickCheckout() = report {
        val current = readyDraft()
        require(current.repeatedItemIds.isNotEmpty()) { "Commande vide" }
        // The order is saved as active before checkout, so the repository holds its final delivery
        // data and note.
        repository.saveOpenOrderDraft(current, "ACTIVE")
        val selection = if (mode == RestaurantServiceMode.DELIVERY) delivery.selection(current.contextKey) else null
        val options = CheckoutOptions(
            mode = "QUICK",
            customerId = selection?.customerId.orEmpty(),
            extraCharges = selection?.let {
                // Converts both fees from USD cents into the order currency, e.g. a method of 250
                // cents becomes LocalFx's amount for 250 USD cents in the draft currency.
                listOf(
                    CheckoutCharge("DELIVERY", it.methodName, LocalFx.fromUsdCents(it.methodBaseUsdCents, current.currency)),
                    CheckoutCharge("PACKAGING", it.packagingName, LocalFx.fromUsdCents(it.packagingBaseUsdCents, current.currency)),
                )
            }.orEmpty(),
            allowOutOfStock = allowOutOfStock,
        )
        // The quick sale is paid in cash.
        val methods = repository.paymentMethodsNow()
        // Prefers a CASH method, falls back to the first method, and passes null when there are no
        // methods.
        val methodId = (methods.firstOrNull { it.methodType == "CASH" } ?: methods.firstOrNull())?.id
        val saleId = repository.checkoutOpenOrder(profile, current, methodId, operatorCode, options)
        // A new order of the same mode replaces the sold one, and the delivery choice is reset for
        // the next customer.
        draft = nextDraft()
        delivery.clear()
        "Vente ${saleId.take(8).uppercase()} enregistrée"
    }

    fun switchMode(next: RestaurantServiceMode) {
        // Tapping the active mode does nothing, so the current order is not held for no reason.
        if (next == mode) return
        report {
            if (draft.repeatedItemIds.isNotEmpty()) repository.saveOpenOrderDraft(draft, "HOLD")
            // Set before nextDraft, which reads mode to choose between a delivery draft and a
            // direct draft.
            mode = next
            draft = nextDraft()
            null
        }
    }

    Column(modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SnackbarHost(snackbar)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(profile.label, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            RestaurantServiceMode.entries.forEach { entry ->
                FilterChip(selected = mode == entry, onClick = { switchMode(entry) }, label = { Text(entry.label) })
            }
            // Shown only with the PRODUCTION_CONFIG permission; it opens the floor-plan sheet.
            if (canConfigure) OutlinedButton(onClick = { showLayout = true }) { Text("Configurer") }
        }

        when (mode) {
            RestaurantServiceMode.TABLE -> {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    items(zones.size) { index ->
                        val zone = zones[index]
                        FilterChip(selected = zoneId == zone.id, onClick = { zoneId = zone.id }, label = { Text(zone.name) })
                    }
                }
                // Only tables of the selected zone are offered.
                val zoneTables = tables.filter { it.zoneId == zoneId }
                if (zoneTables.isEmpty()) {
                    Text("Aucune table active dans cette zone.", modifier = Modifier.padding(18.dp), style = MaterialTheme.typography.bodyMedium)
                } else {
                    LazyVerticalGrid(GridCells.Adaptive(110.dp), Modifier.fillMaxWidth().heightIn(max = 250.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The picker gets the open orders by table code. It gets the current table
                        // reference only while the draft is a table order, otherwise an empty
                        // string.
                        items(zoneTables.size, key = { zoneTables[it].id }) { index ->
                            RestaurantTablePickerItem(zoneTables, byTable, draft.contextRef.takeIf { draft.contextType == "TABLE" }.orEmpty(), ::selectTable)(this, index)
                        }
                    }
                }
            }
            // The delivery panel writes its choices into the shared delivery state that readyDraft
            // and quickCheckout read.
            RestaurantServiceMode.DELIVERY -> DeliveryPanel(delivery, repository, currency, ::report)
            RestaurantServiceMode.DIRECT -> Unit
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Commande : ${draft.contextLabel}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Switches the menu between the dense list and the image grid.
            TextButton(onClick = { listMode = !listMode }) { Text("☰", style = MaterialTheme.typography.titleLarge) }
        }
        OutlinedTextField(search, { search = it }, placeholder = { Text("Rechercher plat ou boisson…") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        if (listMode) {
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(menu.size, key = { menu[it].id }) { index ->
                    with(DenseMenuListItemContent(menu, grouped, { add(it.id) }, currency)) { Content(index) }
                }
            }
        } else {
            // In grid mode each tap adds one unit through add, like the list rows.
            LazyVerticalGrid(GridCells.Adaptive(104.dp), Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(menu.size, key = { menu[it].id }) { index ->
                    RestaurantDenseMenuGridItem(menu, index, grouped, true, media, { add(it.id) }, false, currency)
                }
            }
        }

        HorizontalDivider()
        // One line per distinct item. An id missing from the loaded catalog has no line shown,
        // though it still counts in the total.
        val lineIds = grouped.keys.toList()
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 180.dp)) {
            items(lineIds.size, key = { lineIds[it] }) { index ->
                val id = lineIds[index]
                catalogById[id]?.let { item ->
                    DenseOrderLineContent(::removeOne, id, canModifyQuantity, grouped[id] ?: 0, ::add, ::removeLine, canRemoveLine, item, currency).Content()
                }
            }
        }
        // Edits change only the in-memory draft. The note reaches storage with the next save of
        // the draft, such as an item change, hold or checkout.
        OutlinedTextField(
            draft.note,
            { draft = draft.copy(note = it) },
            label = { Text("Note commande") },
            placeholder = { Text("Sans oignon, cuisson…") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Shows the last quoted total, which may trail the order until the quote effect
            // finishes.
            Text(LocalFx.format(totalMinor, currency), fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            OutlinedButton(onClick = ::holdOrder, enabled = draft.repeatedItemIds.isNotEmpty()) { Text("ATTENTE", maxLines = 1) }
            // Needs the PRODUCTION_SEND permission and at least one item.
            OutlinedButton(onClick = ::sendToProduction, enabled = canSendProduction && draft.repeatedItemIds.isNotEmpty()) { Text("PRODUCTION", maxLines = 1) }
            Button(onClick = ::quickCheckout, enabled = draft.repeatedItemIds.isNotEmpty()) { Text("RAPIDE", maxLines = 1) }
        }
    }

    if (showLayout) {
        // Each change in the sheet bumps layoutKey, which reloads the active zones and tables.
        RestaurantLayoutConfigSheet(repository, operatorCode, onDismiss = { showLayout = false }, onChanged = { layoutKey++ })
    }
}

/**
 * The delivery choice: customer (picked from the list or created), driver, method and packaging.
 */
internal class DeliveryState {
    /**
     * Each field is Compose state, so panels that read its value recompose when a load, chip or
     * form changes it. The name, phone and email fields double as the new-customer form.
     */
    val customers = mutableStateOf<List<LocalCustomerEntity>>(emptyList())
    val drivers = mutableStateOf<List<DeliveryDriverEntity>>(emptyList())
    val methods = mutableStateOf<List<DeliveryMethodEntity>>(emptyList())
    val packaging = mutableStateOf<List<DeliveryPackagingEntity>>(emptyList())
    val customerId = mutableStateOf<String?>(null)
    val customerName = mutableStateOf<String?>(null)
    val customerPhone = mutableStateOf<String?>(null)
    val customerEmail = mutableStateOf<String?>(null)
    val driverId = mutableStateOf<String?>(null)
    val methodId = mutableStateOf<String?>(null)
    val packagingId = mutableStateOf<String?>(null)

    /**
     * Loads the four lists one after another; if one throws, the lists after it keep their
     * previous values.
     */
    suspend fun load(repository: LocalSalesRepository) {
        customers.value = repository.customersNow()
        drivers.value = repository.deliveryDriversNow()
        methods.value = repository.deliveryMethodsNow()
        packaging.value = repository.deliveryPackagingNow()
    }

    fun clear() {
        // Resets every choice and form field but keeps the loaded lists.
        listOf(customerId, customerName, customerPhone, customerEmail, driverId, methodId, packagingId).forEach { it.value = null }
    }

    fun selection(contextId: String): RestaurantDeliverySelection {
        // The customer is matched by id among the lists currently loaded, which a search may have
        // narrowed.
        val customer = customers.value.firstOrNull { it.id == customerId.value }
        val method = methods.value.firstOrNull { it.id == methodId.value }
        val pack = packaging.value.firstOrNull { it.id == packagingId.value }
        // The driver is optional and only these three are required; the message is what report
        // shows.
        require(customer != null && method != null && pack != null) { "Client, moyen de livraison et emballage requis" }
        // With no driver chosen, the driver id, code and name become empty strings.
        val driver = drivers.value.firstOrNull { it.id == driverId.value }
        return RestaurantDeliverySelection(
            contextId, customer.id, customer.customerCode, customer.name, customer.phone, customer.email,
            driver?.id.orEmpty(), driver?.code.orEmpty(), driver?.name.orEmpty(),
            method.id, method.code, method.name, method.baseUsdCents,
            pack.id, pack.code, pack.name, pack.baseUsdCents,
        )
    }
}

/**
 * Flattens the selection into the JSON stored as the draft's specialized payload, with fees kept
 * in USD cents.
 */
private fun RestaurantDeliverySelection.toJson(): String = JSONObject()
    .put("context_id", contextId)
    .put("customer_id", customerId).put("customer_code", customerCode).put("customer_name", customerName)
    .put("customer_phone", customerPhone).put("customer_email", customerEmail)
    .put("driver_id", driverId).put("driver_code", driverCode).put("driver_name", driverName)
    .put("method_id", methodId).put("method_code", methodCode).put("method_name", methodName).put("method_usd_cents", methodBaseUsdCents)
    .put("packaging_id", packagingId).put("packaging_code", packagingCode).put("packaging_name", packagingName).put("packaging_usd_cents", packagingBaseUsdCents)
    .toString()

@Composable
private fun ColumnScope.DeliveryPanel(
    state: DeliveryState,
    repository: LocalSalesRepository,
    currency: String,
    report: (suspend () -> String?) -> Unit,
) {
    // Local to the panel, so the query and the form flag reset when the panel leaves composition,
    // for example on a mode switch.
    var query by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 300.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        item {
            Text("Livraison", fontWeight = FontWeight.Bold)
            Text("Client + livreur + moyen + emballage. Les frais sont inclus dans le total de la vente.", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                query,
                {
                    query = it
                    // Each keystroke launches a search and replaces the shared customer list with
                    // its result.
                    report { state.customers.value = repository.searchCustomersNow(it); null }
                },
                placeholder = { Text("Rechercher nom / téléphone / e-mail / code") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(onClick = { creating = !creating }) { Text("+ Nouveau client") }
        }
        if (creating) item {
            Column {
                OutlinedTextField(state.customerName.value.orEmpty(), { state.customerName.value = it }, label = { Text("Nom client *") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(state.customerPhone.value.orEmpty(), { state.customerPhone.value = it }, label = { Text("Téléphone international *") }, placeholder = { Text("Ex. +243812345678") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(state.customerEmail.value.orEmpty(), { state.customerEmail.value = it }, label = { Text("E-mail *") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Button(onClick = {
                    report {
                        // After the customer is added, the full list is reloaded and the new id
                        // selected, so selection() can find the new customer.
                        val id = repository.addCustomerAndReturnId(state.customerName.value.orEmpty(), state.customerPhone.value.orEmpty(), state.customerEmail.value.orEmpty())
                        state.customers.value = repository.customersNow()
                        state.customerId.value = id
                        creating = false
                        "Client enregistré"
                    }
                }) { Text("Enregistrer le client") }
            }
        }
        // Keys carry a section prefix so customer, method and packaging ids cannot collide in this
        // single lazy list.
        items(state.customers.value.size, key = { "customer:" + state.customers.value[it].id }) { index ->
            CustomerChipItem(state.customers.value, state.customerId, state.customerName, state.customerPhone, state.customerEmail)(this, index)
        }
        item {
            HorizontalDivider()
            Text("Livreur", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                state.drivers.value.forEach { driver ->
                    FilterChip(state.driverId.value == driver.id, { state.driverId.value = driver.id }, { Text(driver.name) })
                }
            }
        }
        item {
            HorizontalDivider()
            Text("Moyen de livraison *", fontWeight = FontWeight.Bold)
        }
        items(state.methods.value.size, key = { "method:" + state.methods.value[it].id }) { index ->
            DeliveryMethodChipItem(state.methods.value, currency, state.methodId)(this, index)
        }
        item {
            HorizontalDivider()
            Text("Emballage *", fontWeight = FontWeight.Bold)
        }
        items(state.packaging.value.size, key = { "packaging:" + state.packaging.value[it].id }) { index ->
            DeliveryPackagingChipItem(state.packaging.value, currency, state.packagingId)(this, index)
        }
    }
}

internal fun deliveryEditorCustomerChipLabel(customer: LocalCustomerEntity): String =
    listOf(customer.name, customer.phone, customer.email, customer.customerCode).filter { it.isNotBlank() }.joinToString(" · ")

/**
 * The price is passed in already converted and is formatted in the given currency.
 */
internal fun deliveryEditorMethodChipLabel(method: DeliveryMethodEntity, price: Long, currency: String): String =
    "${method.name} · ${LocalFx.format(price, currency)}"

internal fun deliveryEditorPackagingChipLabel(packaging: DeliveryPackagingEntity, price: Long, currency: String): String =
    "${packaging.name} · ${LocalFx.format(price, currency)}"

@Composable
internal fun RowScope.MinusLabel() {
    Text("−")
}

@Composable
internal fun RowScope.PlusLabel() {
    Text("+")
}

@Composable
internal fun RowScope.RemoveLineLabel() {
    Text("×")
}

@Composable
internal fun ColumnScope.MenuItemCardBody(item: CatalogItemEntity, currency: String, qty: Int) {
    RestaurantDenseMenuListCardContent(item, currency, qty)
}

/**
 * Uses the device clock; Locale.ROOT keeps plain digits, e.g. a quarter past two in the afternoon
 * gives "Direct 14:15".
 */
private fun directLabel() = "Direct ${SimpleDateFormat("HH:mm", Locale.ROOT).format(Date())}"

private fun restaurantDraft(
    contextType: String,
    contextRef: String,
    contextLabel: String,
    currency: String,
    contextKey: String = "${profile.name}::$contextType::${UUID.randomUUID()}",
) = OpenOrderDraft(contextKey, profile.name, contextType, contextRef, contextLabel, currency, "", "", emptyList())

/**
 * Rebuilds an editable draft from a stored open order, taking the fields from its entity and the
 * item units from the snapshot.
 */
private fun OpenOrderSnapshot.toDraft() = OpenOrderDraft(
    entity.contextKey, entity.profileCode, entity.contextType, entity.contextRef, entity.contextLabel,
    entity.currency, entity.specializedPayloadJson, entity.note, repeatedItemIds,
)
