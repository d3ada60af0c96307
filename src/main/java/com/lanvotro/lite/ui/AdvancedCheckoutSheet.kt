/*
 * Shows a modal bottom sheet where the cashier picks a discount, a promotion code, complimentary
 * items, a customer and a payment method for a list of item IDs, then confirms the sale. On first
 * composition one effect loads payment methods, customers and the catalog from the repository. A
 * second effect asks the repository for a SaleQuote each time one of its keys changes, and the
 * totals section renders that quote. The private options() builder shapes both the quote request
 * and the CheckoutOptions handed to onConfirm, from the same state fields. Permission flags
 * disable the discount, complimentary and credit controls, and a non-blank forcedCustomerId locks
 * the customer section.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues

import com.lanvotro.lite.data.CheckoutCharge
import com.lanvotro.lite.data.CheckoutOptions
import com.lanvotro.lite.data.LocalCustomerEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.PaymentMethodEntity
import com.lanvotro.lite.data.SaleQuote
import com.lanvotro.lite.data.filterE164PhoneInput
import com.lanvotro.lite.data.isValidCustomerEmail
import com.lanvotro.lite.data.isValidE164Phone
import com.lanvotro.lite.domain.LocalFx

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * repeatedItemIds can hold the same ID more than once and is sent to the repository as is.
 * canDiscount, canComplimentary and canCredit only enable or disable controls. A non-blank
 * forcedCustomerId replaces the customer choice in options(). onConfirm gets the selected method
 * and freshly built options; dismissal is left to onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdvancedCheckoutSheet(
    repository: LocalSalesRepository,
    repeatedItemIds: List<String>,
    currency: String,
    canDiscount: Boolean,
    canComplimentary: Boolean,
    canCredit: Boolean,
    allowOutOfStock: Boolean = false,
    baseCharges: List<CheckoutCharge> = emptyList(),
    forcedCustomerId: String = "",
    onDismiss: () -> Unit,
    onConfirm: (PaymentMethodEntity, CheckoutOptions) -> Unit,
) {
    // Customer creation starts from a click handler, which cannot call suspend functions, so it is
    // launched in this composition-bound scope.
    val scope = rememberCoroutineScope()
    var methods by remember { mutableStateOf(emptyList<PaymentMethodEntity>()) }
    var customers by remember { mutableStateOf(emptyList<LocalCustomerEntity>()) }
    // A blank value means no customer, the counter sale; the credit checks below rely on this.
    var selectedCustomerId by rememberSaveable { mutableStateOf("") }
    var selectedMethodId by rememberSaveable { mutableStateOf("") }
    // Maps item ID to designation, only for items in this sale; the gift chips fall back to the
    // raw ID when an entry is missing.
    var itemLabels by remember { mutableStateOf(emptyMap<String, String>()) }
    // Shared by load, quote and customer-creation failures; only a successful quote clears it, so
    // a creation error stays shown until the next quote succeeds.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Holds "NONE", "PERCENT" or "FIXED"; discountValue() turns any other value into 0.
    var discountType by rememberSaveable { mutableStateOf("NONE") }
    var discountInput by rememberSaveable { mutableStateOf("") }
    var promotionCode by rememberSaveable { mutableStateOf("") }
    // A snapshot state list, so add and remove recompose the chips; unlike the saveable fields it
    // starts empty again if the activity is recreated.
    val complimentary = remember { mutableStateListOf<String>() }
    // Null while there are no items, before the first result and after a failure; the ENCAISSER
    // button needs it non-null.
    var quote by remember { mutableStateOf<SaleQuote?>(null) }
    var showNewCustomer by rememberSaveable { mutableStateOf(false) }
    var newCustomerName by rememberSaveable { mutableStateOf("") }
    var newCustomerPhone by rememberSaveable { mutableStateOf("") }
    var newCustomerEmail by rememberSaveable { mutableStateOf("") }
    // Disables the create button while a save is in flight, so one click cannot send two
    // creations.
    var creatingCustomer by remember { mutableStateOf(false) }

    // The Unit key makes this load run once each time the sheet enters composition.
    LaunchedEffect(Unit) {
        runCatching {
            // All three loads share one runCatching, so if any of them throws, none of the results
            // is applied.
            Triple(repository.paymentMethodsNow(), repository.customersNow(), repository.allCatalog())
        }.onSuccess { (loadedMethods, loadedCustomers, loadedItems) ->
            methods = loadedMethods
            customers = loadedCustomers
            // Copies the forced ID into the selection so the credit checks, which read
            // selectedCustomerId, see a customer.
            if (forcedCustomerId.isNotBlank()) selectedCustomerId = forcedCustomerId
            // Picks the default method, else the first one, else an empty ID, in which case no
            // chip is selected and the button stays disabled.
            selectedMethodId = loadedMethods.firstOrNull { it.isDefault }?.id
                ?: loadedMethods.firstOrNull()?.id
                .orEmpty()
            val repeatedIds = repeatedItemIds.toSet()
            itemLabels = loadedItems.filter { repeatedIds.contains(it.id) }
                .associate { it.id to it.designation }
        }.onFailure {
            // Fallback message "Loading impossible" is used when the exception has no message.
            loadError = it.message ?: "Chargement impossible"
        }
    }

    // Recalcule le devis à chaque changement des options d'encaissement
    LaunchedEffect(
        repeatedItemIds, currency, discountType, discountInput, promotionCode,
        complimentary.toList(), selectedCustomerId, baseCharges,
    ) {
        // With no items there is nothing to price, so the quote is cleared and no repository call
        // is made.
        if (repeatedItemIds.isEmpty()) {
            quote = null
            return@LaunchedEffect
        }
        // The state list is passed as a toList() snapshot in the keys, so toggling a gift chip
        // changes the key and restarts this effect.
        runCatching {
            repository.saleQuoteWithOptions(
                repeatedItemIds,
                currency,
                options(complimentary, forcedCustomerId, baseCharges, allowOutOfStock, discountType, currency, discountInput, promotionCode, selectedCustomerId),
            )
        }.onSuccess {
            quote = it
            loadError = null
        }.onFailure {
            // A newer recalculation cancelled this one; it sets the quote itself.
            if (it is CancellationException) throw it
            quote = null
            loadError = it.message ?: "Calcul impossible"
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Encaissement détaillé", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            loadError?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }

            // The bounded height makes the options scroll inside the sheet while the title and
            // error above stay in place.
            LazyColumn(
                modifier = Modifier
                    .heightIn(max = 620.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                contentPadding = PaddingValues(bottom = 18.dp),
            ) {
            item {
                Text("Remise", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    listOf("NONE" to "Aucune", "PERCENT" to "%", "FIXED" to "Montant").forEach { (value, label) ->
                        val disabled = value != "NONE" && !canDiscount
                        // Only "NONE" stays enabled without canDiscount. Choosing it clears the
                        // input. Switching between PERCENT and FIXED keeps the text, so "10" means
                        // 10 % and then 10 currency units.
                        FilterChip(
                            selected = discountType == value,
                            onClick = {
                                discountType = value
                                if (value == "NONE") discountInput = ""
                            },
                            label = { Text(label) },
                            enabled = !disabled,
                        )
                    }
                }
            }
            // The amount field exists only while a discount type is chosen.
            if (discountType != "NONE") {
                item {
                    OutlinedTextField(
                        value = discountInput,
                        onValueChange = { discountInput = it },
                        label = { Text(if (discountType == "PERCENT") "Pourcentage, ex. 10" else "Montant $currency") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
            }
            item {
                // The code is upper-cased on every keystroke. The field is disabled without
                // canDiscount, but its current text is still passed to options().
                OutlinedTextField(
                    value = promotionCode, onValueChange = { promotionCode = it.uppercase() },
                    modifier = Modifier.fillMaxWidth(), enabled = canDiscount,
                    label = { Text("Code promotion") },
                    singleLine = true,
                )
                Text("P6-D mémorise la promotion et la remise appliquée. Le moteur automatique de campagnes viendra ultérieurement.",
                    style = MaterialTheme.typography.labelSmall)
            }
            item {
                Text("Articles offerts", fontWeight = FontWeight.Bold)
            }
            // distinct() gives one chip per item ID even when the sale repeats it. The "gift:" and
            // "pay:" prefixes keep keys unique across both item groups of this LazyColumn.
            items(repeatedItemIds.distinct(), key = { "gift:$it" }) { itemId ->
                val offered = complimentary.contains(itemId)
                FilterChip(
                    selected = offered,
                    onClick = { if (offered) complimentary.remove(itemId) else complimentary.add(itemId) },
                    label = { Text(itemLabels[itemId] ?: itemId) },
                    enabled = canComplimentary,
                )
            }
            item {
                HorizontalDivider()
                Text("Client", fontWeight = FontWeight.Bold)
                // A forced customer is shown read-only. The name falls back to a generic label
                // while the customer is missing from the loaded list, for example before the first
                // load finishes.
                if (forcedCustomerId.isNotBlank()) {
                    val selectedCustomer = customers.find { it.id == forcedCustomerId }
                    ElevatedCard {
                        Column(Modifier.fillMaxWidth().padding(10.dp)) {
                            Text(selectedCustomer?.name ?: "Client livraison", fontWeight = FontWeight.Bold)
                            if (selectedCustomer != null) Text("${selectedCustomer.customerCode} · ${selectedCustomer.phone}", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Text("Le client de livraison est verrouillé pour conserver la cohérence commande / encaissement.", style = MaterialTheme.typography.labelSmall)
                } else {
                    CustomerPicker(customers = customers, selectedId = selectedCustomerId, onSelect = { selectedCustomerId = it })
                    TextButton(onClick = { showNewCustomer = !showNewCustomer }) {
                        Text(if (showNewCustomer) "Masquer création" else "+ Nouveau client")
                    }
                }
            }
            // The creation form is hidden when a customer is forced, even if showNewCustomer is
            // still true.
            if (showNewCustomer && forcedCustomerId.isBlank()) {
                item {
                    OutlinedTextField(
                        value = newCustomerName,
                        onValueChange = { newCustomerName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nom du client") },
                        singleLine = true,
                    )
                }
                item {
                    OutlinedTextField(
                        value = newCustomerPhone,
                        onValueChange = { newCustomerPhone = filterE164PhoneInput(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Téléphone") },
                        supportingText = { Text("Format international (E.164)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                }
                item {
                    OutlinedTextField(
                        value = newCustomerEmail,
                        onValueChange = { newCustomerEmail = it.trim() },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("E-mail") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                }
                item {
                    // Validity is recomputed on every recomposition, so the button enables as soon
                    // as the name, phone and e-mail all pass.
                    val phoneValid = isValidE164Phone(newCustomerPhone)
                    val emailValid = isValidCustomerEmail(newCustomerEmail)
                    val canCreate = newCustomerName.isNotBlank() && phoneValid && emailValid && !creatingCustomer
                    OutlinedButton(
                        onClick = {
                            creatingCustomer = true
                            scope.launch {
                                runCatching {
                                    // A null id asks for a new record; the returned ID is then
                                    // selected.
                                    repository.saveCustomerAndReturnId(
                                        id = null, name = newCustomerName,
                                        phone = newCustomerPhone, email = newCustomerEmail,
                                    )
                                }.onSuccess {
                                    // Reloads the list so the picker can find and label the new
                                    // customer by its ID.
                                    customers = repository.customersNow()
                                    selectedCustomerId = it
                                    newCustomerName = ""; newCustomerPhone = ""; newCustomerEmail = ""
                                    showNewCustomer = false
                                }.onFailure {
                                    loadError = it.message ?: "Création impossible"
                                }
                                // Runs after both success and failure, so the button becomes
                                // usable again.
                                creatingCustomer = false
                            }
                        },
                        enabled = canCreate,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (creatingCustomer) "Création…" else "CRÉER ET SÉLECTIONNER") }
                }
            }
            item {
                Text("Paiement", fontWeight = FontWeight.Bold)
            }
            // A CREDIT method is shown but disabled without canCredit.
            items(methods, key = { "pay:${it.id}" }) { method ->
                val creditBlocked = method.methodType == "CREDIT" && !canCredit
                FilterChip(
                    selected = selectedMethodId == method.id,
                    onClick = { selectedMethodId = method.id },
                    label = { Text(method.name) },
                    enabled = !creditBlocked,
                )
            }
            // The permission message takes precedence; the missing-customer message only shows
            // when the permission is held.
            item {
                val method = methods.find { it.id == selectedMethodId }
                if (method?.methodType == "CREDIT" && !canCredit) {
                    Text("Permission SALE_CREDIT requise.", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
                else if (method?.methodType == "CREDIT" && selectedCustomerId.isBlank()) {
                    Text("Le crédit exige un client.", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
            }
            item {
                HorizontalDivider()
                quote?.let { q ->
                    CheckoutMoneyLine("Sous-total", q.subtotalMinor, currency)
                    // The discount line appears only when positive and is passed negated, so
                    // CheckoutMoneyLine prints it with a leading minus.
                    if (q.discountTotalMinor > 0) CheckoutMoneyLine("Remises / offert", -q.discountTotalMinor, currency)
                    CheckoutMoneyLine("Taxes", q.taxTotalMinor, currency)
                    CheckoutMoneyLine("TOTAL", q.grossTotalMinor, currency, strong = true)
                }
            }
            item {
                val method = methods.find { it.id == selectedMethodId }
                // Le crédit exige la permission et un client sélectionné
                val creditAllowed = !(method?.methodType == "CREDIT" && (!canCredit || selectedCustomerId.isBlank()))
                // Enabled only with a selected method, a current quote, credit allowed and at
                // least one item.
                Button(
                    onClick = {
                        if (method != null) {
                            // The options are rebuilt from the current state at click time, not
                            // read back from the quote.
                            onConfirm(method, options(complimentary, forcedCustomerId, baseCharges, allowOutOfStock, discountType, currency, discountInput, promotionCode, selectedCustomerId))
                        }
                    },
                    enabled = method != null && quote != null && creditAllowed && repeatedItemIds.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("ENCAISSER") }
            }
            }
        }
    }
}

/**
 * A dropdown customer selector that reports an ID through onSelect; an empty string stands for no
 * customer.
 */
@Composable
private fun CustomerPicker(customers: List<LocalCustomerEntity>, selectedId: String, onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The label shows the matching customer's name, or the counter text when selectedId
        // matches no loaded customer.
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) { Text(customers.find { it.id == selectedId }?.let { "Client : ${it.name}" } ?: "Client : comptoir / aucun") }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Selecting this entry clears the customer by sending an empty ID.
            DropdownMenuItem(text = { Text("Comptoir / aucun") }, onClick = { onSelect(""); expanded = false })
            customers.forEach { customer ->
                DropdownMenuItem(text = { Text(listOf(customer.name, customer.phone).filter { it.isNotBlank() }.joinToString(" · ")) }, onClick = { onSelect(customer.id); expanded = false })
            }
        }
    }
}

/**
 * One label and amount row of the totals; strong sets both texts to the heaviest weight.
 */
@Composable
private fun CheckoutMoneyLine(label: String, amountMinor: Long, currency: String, strong: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.weight(1f), fontWeight = if (strong) FontWeight.Black else FontWeight.Normal)
        // LocalFx.format gets the absolute value and the minus is added here, so -250 prints as
        // "-" followed by the formatted 250.
        Text(if (amountMinor < 0) "-${LocalFx.format(-amountMinor, currency)}" else LocalFx.format(amountMinor, currency), fontWeight = if (strong) FontWeight.Black else FontWeight.Normal)
    }
}

/**
 * Builds the CheckoutOptions with the fixed mode "ADVANCED". A non-blank forcedCustomerId wins
 * over the picked customer, and the complimentary IDs become a set, so duplicates collapse.
 */
private fun options(
    complimentary: List<String>, forcedCustomerId: String, baseCharges: List<CheckoutCharge>, allowOutOfStock: Boolean,
    discountType: String, currency: String, discountInput: String,
    promotionCode: String, selectedCustomerId: String,
): CheckoutOptions = CheckoutOptions(
    "ADVANCED",
    discountType,
    discountValue(currency, discountType, discountInput),
    promotionCode,
    complimentary.toSet(),
    forcedCustomerId.takeIf { it.isNotBlank() } ?: selectedCustomerId,
    baseCharges,
    allowOutOfStock,
)

/**
 * PERCENT is returned in hundredths of a percent: "12,5" becomes 12.5, then 1250. Input above 100
 * is capped, so "150" gives 10000. Unparseable text gives 0, and NONE or an unknown type also
 * gives 0.
 */
private fun discountValue(currency: String, type: String, input: String): Long {
    return when (type) {
        "PERCENT" -> input.trim().replace(",", ".").toBigDecimalOrNull()?.coerceIn(BigDecimal.ZERO, BigDecimal("100"))
            ?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)?.longValueExact() ?: 0L
        "FIXED" -> parseMajorAmountToMinor(input, currency)
        else -> 0L
    }
}

/**
 * Turns a typed amount into minor units. A comma is accepted as the decimal separator.
 */
private fun parseMajorAmountToMinor(input: String, currency: String): Long {
    val amount = input.trim().replace(',', '.').toBigDecimalOrNull() ?: BigDecimal.ZERO
    // Blank, unparseable, zero and negative input all give 0.
    if (amount <= BigDecimal.ZERO) return 0L
    // CDF is kept in whole units, so "1500,6" rounds HALF_UP to 1501. Other currencies move two
    // places, so "12.345" gives 1234.5, which rounds to 1235.
    return if (currency == "CDF") amount.setScale(0, RoundingMode.HALF_UP).longValueExact()
    else amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
}
