/*
 * Builds the counter-sale screen from a catalog pane, a cart pane and the dialogs and sheets they
 * open. The cart lives in a local `draft` whose `repeatedItemIds` holds one id per unit sold. Each
 * edit goes through `updateCart`, which saves the draft as the ACTIVE open order. The repository
 * then reports it back through `activeOpenOrderFlow`, and one effect keeps the draft and that flow
 * in step. A second effect prices the cart again whenever its lines or currency change. The
 * screen's width decides whether the two panes sit side by side or stacked.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvotro.lite.data.ActiveBusinessContextEntity
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.CheckoutOptions
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.OpenOrderDraft
import com.lanvotro.lite.data.PaymentMethodEntity
import com.lanvotro.lite.domain.LocalFx
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.scanner.BarcodeCameraScanner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The sale: the profile's catalog (search, scanner, add by code), the cart, and its checkout
 * (quick or detailed), hold and open orders. The cart is the profile's ACTIVE open order and is
 * saved on every change, so it survives a restart, can be held and resumed, and tells the app a
 * sale is in progress.
 */
@Composable
fun LocalSaleScreen(
    repository: LocalSalesRepository,
    profile: SalesProfile,
    role: AndroidUiRole,
    onOpenSettings: () -> Unit,
    currentUserLabel: String,
    currentPermissionTokens: Set<String>?,
    activeLocalUserId: String?,
    onActivateLocalUser: (String) -> Unit,
    onRoleChange: (AndroidUiRole) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shared by `updateCart`, `checkout`, `hold` and `addByCode`; this scope is cancelled when the
    // screen leaves composition, and so is any save or checkout still running in it.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on `profile`, so switching profile empties the catalog, media and display mode until
    // the `LaunchedEffect(profile)` below fills them again.
    var catalog by remember(profile) { mutableStateOf(emptyList<CatalogItemEntity>()) }
    var media by remember(profile) { mutableStateOf(emptyMap<String, String>()) }
    var displayMode by remember(profile) { mutableStateOf(ProductDisplayMode.GRID_WITH_IMAGE.name) }
    // `rememberSaveable` keeps the search text across configuration changes, and the `profile` key
    // clears it when the profile changes.
    var query by rememberSaveable(profile) { mutableStateOf("") }
    // Starts in USD; every later fresh draft (after checkout, hold or an emptied active order)
    // reuses the currency of the draft it replaces.
    var draft by remember(profile) { mutableStateOf(newSaleDraft(profile, "USD")) }
    // Stays null until the first quote and returns to null when a quote fails; the TOTAL line
    // shows "—" while it is null.
    var totalMinor by remember { mutableStateOf<Long?>(null) }
    var codeDialog by remember { mutableStateOf(false) }
    var codeError by remember { mutableStateOf<String?>(null) }
    var scannerOpen by remember { mutableStateOf(false) }
    // null shows no sheet, "QUICK" shows `CheckoutPaymentSheet` and "ADVANCED" shows
    // `AdvancedCheckoutSheet`; see the `when` at the end.
    var checkoutMode by remember { mutableStateOf<String?>(null) }
    var ordersOpen by remember { mutableStateOf(false) }
    // The initial null gives a null key, which the sync effect ignores while the cart is empty, so
    // the first emission cannot wipe a fresh draft.
    val activeOrder by repository.activeOpenOrderFlow(profile).collectAsState(initial = null)
    val businessContext by repository.activeBusinessContextFlow(profile).collectAsState(initial = null)

    // These flags only enable or disable the cart buttons; `allowOutOfStock` is also passed to
    // both checkout sheets through `CheckoutOptions`.
    val canModifyQuantity = hasCheckoutPermission(currentPermissionTokens, "SALE_CART_QTY")
    val canRemoveLine = hasCheckoutPermission(currentPermissionTokens, "SALE_CART_REMOVE")
    val canAdvanced = hasCheckoutPermission(currentPermissionTokens, "CHECKOUT_ADVANCED")
    val allowOutOfStock = hasStrictLocalPermission(currentPermissionTokens, "SALE_OUT_OF_STOCK")

    // `catalog` is assigned before the image lookup because that lookup uses its ids; a null
    // screen config keeps the current display mode.
    LaunchedEffect(profile) {
        catalog = repository.catalog(profile)
        media = repository.catalogImageUris(catalog.map { it.id })
        displayMode = repository.salesScreenConfig(repository.commercialWorkspaceSnapshot(), profile)?.productDisplayMode ?: displayMode
    }
    // An order activated elsewhere (open orders sheet, restart) becomes the cart; when the active
    // order goes away (held, checked out), a filled cart starts over.
    LaunchedEffect(activeOrder?.contextKey) {
        val key = activeOrder?.contextKey
        if (key == null) {
            // Only a filled cart is replaced, so a fresh, never-saved draft keeps its own key
            // while no order is active.
            if (draft.repeatedItemIds.isNotEmpty()) draft = newSaleDraft(profile, draft.currency)
        } else if (key != draft.contextKey) {
            val snapshot = repository.openOrderSnapshot(key)
            draft = snapshot.entity.let {
                OpenOrderDraft(it.contextKey, it.profileCode, it.contextType, it.contextRef, it.contextLabel, it.currency, it.specializedPayloadJson, it.note, snapshot.repeatedItemIds)
            }
        }
    }
    // Keyed on both lines and currency; an empty cart is priced at 0 without a repository call.
    LaunchedEffect(draft.repeatedItemIds, draft.currency) {
        totalMinor = if (draft.repeatedItemIds.isEmpty()) 0L else runCatching { repository.saleQuote(draft.repeatedItemIds, draft.currency).grossTotalMinor }.getOrNull()
    }

    // Every change is written as the ACTIVE open order; a first line attaches the active context.
    fun updateCart(items: List<String>) {
        // The business context is attached only when the cart was empty, so it is fixed by the
        // first line and later additions keep it.
        val next = (if (draft.repeatedItemIds.isEmpty()) draft.withContext(businessContext) else draft).copy(repeatedItemIds = items)
        // The draft is updated before the save finishes, so the UI changes at once; if the save
        // fails, only a snackbar reports it and the local cart stays as edited.
        draft = next
        scope.launch { runCatching { repository.saveOpenOrderDraft(next, "ACTIVE") }.onFailure { snackbar.showSnackbar(it.message ?: "Panier non enregistré") } }
    }
    // The cart stores quantity by repetition: adding A to [A, B] gives [A, B, A], shown as A ×2
    // and B ×1.
    fun add(itemId: String) = updateCart(draft.repeatedItemIds + itemId)
    fun removeOne(itemId: String) {
        // Only the last occurrence is dropped: [A, B, A] minus one A gives [A, B]. An id not in
        // the cart gives -1, and nothing is saved.
        val index = draft.repeatedItemIds.lastIndexOf(itemId)
        if (index >= 0) updateCart(draft.repeatedItemIds.filterIndexed { i, _ -> i != index })
    }
    // Drops every occurrence, so [A, B, A] becomes [B].
    fun removeLine(itemId: String) = updateCart(draft.repeatedItemIds.filter { it != itemId })
    fun checkout(method: PaymentMethodEntity, options: CheckoutOptions) {
        // The cart is captured before launching, so the checkout charges the lines as they were
        // when confirmed, even if `draft` changes while it runs.
        val current = draft
        scope.launch {
            runCatching { repository.checkoutOpenOrder(profile, current, method.id, currentUserLabel, options) }
                .onSuccess {
                    // Only success closes the sheet and starts a fresh sale; on failure the sheet
                    // stays open and the cart is kept.
                    checkoutMode = null
                    draft = newSaleDraft(profile, current.currency)
                    snackbar.showSnackbar("Vente enregistrée")
                }
                .onFailure { snackbar.showSnackbar(it.message ?: "Encaissement impossible") }
        }
    }
    fun hold() {
        val current = draft
        scope.launch {
            // The same draft is saved under the HOLD status instead of ACTIVE; the fresh draft
            // that replaces it is not saved until its first line is added.
            runCatching { repository.saveOpenOrderDraft(current, "HOLD") }
                .onSuccess {
                    draft = newSaleDraft(profile, current.currency)
                    snackbar.showSnackbar("Commande mise en attente")
                }
                .onFailure { snackbar.showSnackbar(it.message ?: "Mise en attente impossible") }
        }
    }
    // onDone gets null once the item is in the cart, or the message for an unknown code.
    fun addByCode(code: String, onDone: suspend (String?) -> Unit) {
        scope.launch {
            // A null result means the code is unknown; the item is added only on a match, before
            // `onDone` runs.
            val item = repository.resolveCatalogCode(profile, code)
            if (item != null) add(item.id)
            onDone(if (item == null) "Code inconnu : ${code.trim()}" else null)
        }
    }

    // Case-insensitive substring match over designation, id and barcode (a null barcode counts as
    // empty); a blank query shows the whole catalog.
    val search = query.trim().lowercase()
    val shown = if (search.isBlank()) catalog else catalog.filter {
        it.designation.lowercase().contains(search) || it.id.lowercase().contains(search) || (it.barcode ?: "").lowercase().contains(search)
    }
    // `catalogById` lets cart lines find their item; `grouped` turns the repeated ids into counts,
    // e.g. [A, B, A] becomes A=2, B=1.
    val catalogById = catalog.associateBy { it.id }
    val grouped = draft.repeatedItemIds.groupingBy { it }.eachCount()

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Width in dp as an Int, used for the grid's column count, the layout choice and the cart
        // pane width.
        val width = maxWidth.value.toInt()
        // Images show only in GRID_WITH_IMAGE mode and only when `compactHeight` reports the
        // height as not compact.
        val showImage = displayMode == ProductDisplayMode.GRID_WITH_IMAGE.name && !compactHeight(maxHeight.value.toInt())
        val catalogPane: @Composable ColumnScope.() -> Unit = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onOpenSettings) { Text("☰", style = MaterialTheme.typography.titleLarge) }
                OutlinedTextField(query, { query = it }, Modifier.weight(1f), placeholder = { Text("Rechercher article…") }, singleLine = true)
                OutlinedButton(onClick = { scannerOpen = true }) { Text("Scanner") }
                // The previous error is cleared so that a reopened dialog does not show a stale
                // message.
                OutlinedButton(onClick = { codeError = null; codeDialog = true }) { Text("Code") }
            }
            businessContext?.let { Text("Contexte : ${it.contextLabel}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary) }
            if (displayMode == ProductDisplayMode.LIST.name) {
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(shown, key = { it.id }) { item ->
                        ElevatedCard(onClick = CatalogListAddAction({ add(it.id) }, item), modifier = Modifier.fillMaxWidth()) { CatalogItemRow(item) }
                    }
                }
            } else {
                LazyVerticalGrid(GridCells.Fixed(catalogColumns(width)), Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(shown, key = { it.id }) { item ->
                        CatalogGridItem(item, grouped, showImage, media, { add(it.id) }, profile, draft.currency)
                    }
                }
            }
        }
        val cartPane: @Composable ColumnScope.() -> Unit = {
            val lines = grouped.entries.toList()
            Text("Panier · ${draft.repeatedItemIds.size} article(s)", fontWeight = FontWeight.Bold)
            LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Keys are item ids, so each row keeps its identity while its count changes or
                // other lines are removed.
                items(lines.size, key = { lines[it].key }) { index ->
                    CartPaneItemContent(lines, catalogById, draft.currency, ::removeOne, canModifyQuantity, ::add, ::removeLine, canRemoveLine)(this, index)
                }
            }
            Text("TOTAL : ${totalMinor?.let { LocalFx.format(it, draft.currency) } ?: "—"}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
            val filled = draft.repeatedItemIds.isNotEmpty()
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Both checkout buttons need a filled cart, and the detailed one also needs
                // CHECKOUT_ADVANCED.
                Button(onClick = { checkoutMode = "QUICK" }, Modifier.weight(1f), enabled = filled) { Text("RAPIDE", maxLines = 1) }
                Button(onClick = { checkoutMode = "ADVANCED" }, Modifier.weight(1f), enabled = filled && canAdvanced) { Text("DÉTAILLÉ", maxLines = 1) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Resetting goes through `updateCart`, so the empty cart is also saved as the
                // ACTIVE open order.
                OutlinedButton(onClick = { updateCart(emptyList()) }, enabled = filled) { Text("Réinitialiser") }
                OutlinedButton(onClick = ::hold, enabled = filled) { Text("En attente", maxLines = 1) }
                OutlinedButton(onClick = { ordersOpen = true }) { Text("Commandes", maxLines = 1) }
            }
        }
        // Side by side: the cart gets a fixed width of 300 dp in the MEDIUM bucket and 380 dp
        // otherwise. Stacked: the catalog takes the remaining height and the cart is capped at 320
        // dp.
        if (usePersistentCartPane(width)) {
            val paneWidth = if (woloWidthBucket(width) == WoloWidthBucket.MEDIUM) 300.dp else 380.dp
            Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp), content = catalogPane)
                Column(Modifier.width(paneWidth).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(6.dp), content = cartPane)
            }
        } else {
            Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), content = catalogPane)
                Column(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = cartPane)
            }
        }
        // Placed inside `BoxWithConstraints` so it overlays the bottom centre of either layout.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    if (codeDialog) {
        // The dialog closes only when the code resolves; an unknown code sets `codeError`, which
        // keeps it open with the message under the field.
        AddByCodeDialog(codeError, onAdd = { code -> addByCode(code) { error -> codeError = error; if (error == null) codeDialog = false } }, onDismiss = { codeDialog = false })
    }
    if (scannerOpen) {
        // The scanner closes before the lookup, and an unknown scanned code is reported by
        // snackbar because no dialog is showing.
        BarcodeCameraScanner(onCode = { code -> scannerOpen = false; addByCode(code) { error -> error?.let { snackbar.showSnackbar(it) } } }, onCancel = { scannerOpen = false })
    }
    // No branch matches null, so nothing is shown when no checkout is in progress.
    when (checkoutMode) {
        "QUICK" -> CheckoutPaymentSheet(repository, draft.repeatedItemIds, draft.currency, onDismiss = { checkoutMode = null }) { method ->
            checkout(method, CheckoutOptions(allowOutOfStock = allowOutOfStock))
        }
        "ADVANCED" -> AdvancedCheckoutSheet(
            repository, draft.repeatedItemIds, draft.currency,
            canDiscount = hasCheckoutPermission(currentPermissionTokens, "SALE_DISCOUNT"),
            canComplimentary = hasCheckoutPermission(currentPermissionTokens, "SALE_COMPLIMENTARY"),
            canCredit = hasCheckoutPermission(currentPermissionTokens, "SALE_CREDIT"),
            allowOutOfStock = allowOutOfStock,
            onDismiss = { checkoutMode = null },
            onConfirm = ::checkout,
        )
    }
    // Activating an order from this sheet changes `activeOrder`, which the sync effect above then
    // loads as the cart.
    if (ordersOpen) OpenOrderCenterSheet(repository, profile, onDismiss = { ordersOpen = false })
}

@Composable
private fun AddByCodeDialog(error: String?, onAdd: (String) -> Unit, onDismiss: () -> Unit) {
    // Plain `remember` is enough: the dialog leaves composition when it closes, so each opening
    // starts with an empty field.
    var code by remember { mutableStateOf("") }
    // The confirm button stays disabled while the field is blank, so a blank code never reaches
    // `onAdd`.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onAdd(code) }, enabled = code.isNotBlank()) { Text("Ajouter") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        text = {
            OutlinedTextField(
                code, { code = it },
                label = { Text("Code article") },
                placeholder = { Text("Référence") },
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                singleLine = true,
            )
        },
    )
}

/** A new counter sale: its own context key, labelled with the time it started. */
private fun newSaleDraft(profile: SalesProfile, currency: String): OpenOrderDraft = OpenOrderDraft(
    contextKey = "${profile.name}::SALE::${UUID.randomUUID()}",
    profileCode = profile.name,
    contextType = "COUNTER",
    contextRef = "DEFAULT",
    contextLabel = "Vente ${SimpleDateFormat("HH:mm", Locale.ROOT).format(Date())}",
    currency = currency,
    specializedPayloadJson = "",
    note = "",
    repeatedItemIds = emptyList(),
)

/**
 * A null context leaves the draft unchanged; otherwise type, ref, label and payload are taken from
 * the context, while key, currency, note and lines are kept.
 */
private fun OpenOrderDraft.withContext(context: ActiveBusinessContextEntity?): OpenOrderDraft =
    if (context == null) this
    else copy(contextType = context.contextType, contextRef = context.contextRef, contextLabel = context.contextLabel, specializedPayloadJson = context.payloadJson)

/** One cart line: designation, amount, and − ×qty + Suppr. */
@Composable
internal fun CartLineContent(
    item: CatalogItemEntity,
    currency: String,
    qty: Int,
    onRemoveOne: (String) -> Unit,
    itemId: String,
    canModifyQuantity: Boolean,
    onAddOne: (String) -> Unit,
    onRemoveLine: (String) -> Unit,
    canRemoveLine: Boolean,
) {
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.designation, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 2)
            // The unit price is converted from USD cents to the sale currency and then multiplied
            // by the quantity, so a line with qty 3 shows three times the converted unit price.
            Text(LocalFx.format(LocalFx.fromUsdCents(item.baseUsdCents, currency) * qty, currency), fontWeight = FontWeight.Bold)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The − and + buttons need the quantity permission, and "Suppr." needs the
            // line-removal permission.
            OutlinedButton(onClick = { onRemoveOne(itemId) }, enabled = canModifyQuantity) { Text("−") }
            CatalogQuantityLabel(qty)()
            OutlinedButton(onClick = { onAddOne(itemId) }, enabled = canModifyQuantity) { Text("+") }
            TextButton(onClick = { onRemoveLine(itemId) }, enabled = canRemoveLine) { Text("Suppr.") }
        }
    }
}

/** One catalog item as a list row: designation, references, and base price. */
@Composable
fun CatalogItemRow(item: CatalogItemEntity) {
    Column(Modifier.fillMaxWidth().padding(10.dp)) {
        Text(item.designation, fontWeight = FontWeight.SemiBold)
        // `listOfNotNull` drops a null barcode and `takeIf` drops a blank one, so a row with no
        // barcode reads "id · itemType".
        Text(listOfNotNull(item.id, item.barcode?.takeIf { it.isNotBlank() }, item.itemType).joinToString(" · "), style = MaterialTheme.typography.labelSmall)
        // Shown in USD without conversion, unlike the cart lines, which use the sale currency.
        Text(LocalFx.format(item.baseUsdCents, "USD"), color = MaterialTheme.colorScheme.primary)
    }
}

/** The item's image (a stored URI or URL), cropped to the given size. */
@Composable
fun WoloCatalogItemMedia(mediaUrl: String, contentDescription: String, modifier: Modifier = Modifier) {
    // The clip is added after the caller's modifier, so the rounded corners apply at whatever size
    // the caller sets.
    AsyncImage(model = mediaUrl, contentDescription = contentDescription, contentScale = ContentScale.Crop, modifier = modifier.clip(RoundedCornerShape(8.dp)))
}

/** The item's price in the sale currency (prices are kept in USD cents). */
fun priceText(item: CatalogItemEntity, profile: SalesProfile, currency: String): String =
    LocalFx.format(LocalFx.fromUsdCents(item.baseUsdCents, currency), currency)

/** The item's kind within the profile, e.g. "Boutique · Produit". */
fun itemCategory(profile: SalesProfile, item: CatalogItemEntity): String =
    "${profile.label} · ${if (item.itemType == "SERVICE") "Service" else "Produit"}"
