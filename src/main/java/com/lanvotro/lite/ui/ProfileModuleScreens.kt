/*
 * Compose screens for per-profile side modules (boutique customers, hotel stays, pharmacy lots,
 * fuel station readings, school fees, clinic acts) and for hotel set-up, all backed by one
 * LocalSalesRepository. Each screen keeps its list and form fields in remembered state. A
 * LaunchedEffect keyed on an integer counter fills the list from a repository ...Now call. A save
 * button launches a coroutine on the screen's remembered scope that writes through the repository,
 * clears the form and bumps the counter, and the new key reruns the effect so the list reloads.
 * For hotel stays and clinic acts, a use action stores the row through selectBusinessContext with
 * a JSON payload and then calls onUseContext. Typed amounts become minor units through
 * parseAmountMinor, and MoneyRow supplies the shared amount field and currency chips.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.ClinicLocalActEntity
import com.lanvotro.lite.data.HotelLocalStayEntity
import com.lanvotro.lite.data.HotelRoomCategoryEntity
import com.lanvotro.lite.data.HotelRoomEntity
import com.lanvotro.lite.data.LocalCustomerEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.PharmacyLocalLotEntity
import com.lanvotro.lite.data.SchoolLocalFeeEntity
import com.lanvotro.lite.data.StationLocalReadingEntity
import com.lanvotro.lite.data.filterE164PhoneInput
import com.lanvotro.lite.data.isValidCustomerEmail
import com.lanvotro.lite.data.isValidE164Phone
import com.lanvotro.lite.domain.LocalFx
import com.lanvotro.lite.domain.SalesProfile
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Boutique quick-customer screen: loads customers and lets the user enter a name, phone and email
// before saving; the list reloads whenever the reload key changes.
@Composable
fun BoutiqueQuickCustomerScreen(
    repository: LocalSalesRepository,
    onUseContext: () -> Unit,
) {
    // Assigned only by the effect below, which replaces the whole list on each reload.
    var customers by remember { mutableStateOf<List<LocalCustomerEntity>>(emptyList()) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Its only use is as the LaunchedEffect key, so any change forces a reload of the customers.
    var reloadKey by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Runs on first composition with key 0 and again after each save bumps reloadKey. A newer key
    // cancels a load still in flight, so the reload after the last save is the one that lands.
    LaunchedEffect(reloadKey) {
        customers = repository.customersNow()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Boutique · Client rapide", fontWeight = FontWeight.Bold)
        Text(
            "Choisissez un client pour l’attacher à la vente commune WOLO.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The name is stored as typed. The enabled rule's isNotBlank rejects a name made only of
        // spaces.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nom") },
            singleLine = true,
        )
        // filterE164PhoneInput rewrites every keystroke, so the state only holds what it lets
        // through. Whether the number is complete is checked separately by isValidE164Phone in the
        // button's enabled rule.
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = filterE164PhoneInput(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Téléphone") },
            supportingText = { Text("Format international (E.164)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )
        // Trimming on every change drops spaces at either end at once, so the field never holds a
        // leading or trailing space, even while typing.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.trim() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        Button(
            onClick = {
                scope.launch {
                    // Name and phone are trimmed here, so spaces typed around them are not saved.
                    // The email was already trimmed while typing.
                    val trimmedEmail = email.trim()
                    repository.addCustomer(
                        name = name.trim(),
                        phone = phone.trim(),
                        email = trimmedEmail,
                    )
                    // Fields are cleared only after the save returns. The blank name then
                    // disables the button until a new entry is typed.
                    name = ""
                    phone = ""
                    email = ""
                    // Bumped last, after the fields are cleared, so the rerun effect's list
                    // includes the customer just saved.
                    reloadKey += 1
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = name.isNotBlank() &&
                isValidE164Phone(phone) &&
                isValidCustomerEmail(email),
        ) {
            Text("Enregistrer client")
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Rows are addressed by index but keyed by customer id, so a reload that inserts or
            // reorders customers keeps each row's state with its customer. Every row receives the
            // whole list, the shared scope, the repository and the callback.
            items(count = customers.size, key = { index -> customers[index].id }) { index ->
                BoutiqueCustomerItem(customers, index, scope, repository, onUseContext)
            }
        }
    }
}

/**
 * Hotel front-desk screen: it lists stays and rooms and opens or updates a stay from a room, a
 * guest and an initial folio. For each stay it can either select the stay as the sales context or
 * check it out. The room field is a MutableState object because the chip content built by
 * HotelRoomItemContent is handed that state along with the rooms list.
 */
@Composable
fun HotelLocalOperationsScreen(
    repository: LocalSalesRepository,
    onUseContext: () -> Unit
) {
    val stays = remember { mutableStateOf<List<HotelLocalStayEntity>>(emptyList()) }
    var rooms by remember { mutableStateOf<List<HotelRoomEntity>>(emptyList()) }
    val room = remember { mutableStateOf("") }
    val guest = remember { mutableStateOf("") }
    val folioAmount = remember { mutableStateOf("") }
    // Starts at USD and is not reset after a save, so the next stay keeps the chosen currency.
    val folioCurrency = remember { mutableStateOf("USD") }
    val refresh = remember { mutableStateOf(0) }
    val coroutineScope = rememberCoroutineScope()

    // Both lists reload one after the other on each refresh bump. While rooms is empty, the chip
    // row below is not drawn.
    LaunchedEffect(refresh.value) {
        stays.value = repository.hotelStaysNow()
        rooms = repository.hotelRoomsNow()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Hôtel · Séjour / Folio local", fontWeight = FontWeight.Bold)
        Text(
            "Sélectionner un séjour rattache chambre/client aux prochaines ventes. Les écritures restent traitées par le moteur commun.",
            style = MaterialTheme.typography.bodySmall
        )
        if (rooms.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keyed by room id so chips keep identity when the list reloads; tapping one
                // copies its code into the room field, which stays editable.
                items(rooms.size, key = { index -> rooms[index].id }) { index ->
                    HotelRoomItemContent(rooms, room)(this, index)
                }
            }
        }
        // Free text: the value need not match a chip, and it is sent to the repository as typed,
        // without trimming.
        OutlinedTextField(value = room.value, onValueChange = { room.value = it }, label = { Text("Chambre") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(value = guest.value, onValueChange = { guest.value = it }, label = { Text("Client ou groupe") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        MoneyRow(folioAmount.value, { folioAmount.value = it }, folioCurrency.value, { folioCurrency.value = it }, "Folio initial")
        // Enabled only when room and guest are non-blank; an empty folio amount charges 0.
        Button(
            onClick = {
                coroutineScope.launch {
                    // Folio example: "150,75" gives 15075 with USD but 151 with CDF. Room and
                    // guest go to upsertHotelStay as typed.
                    repository.upsertHotelStay(room.value, guest.value, parseAmountMinor(folioAmount.value, folioCurrency.value), folioCurrency.value)
                    // Only room, guest and amount are cleared. The currency chip keeps its choice.
                    room.value = ""; guest.value = ""; folioAmount.value = ""
                    // Incremented after the write returns, so the reload sees the new or changed
                    // stay.
                    refresh.value++
                }
            },
            enabled = room.value.isNotBlank() && guest.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Ouvrir / mettre à jour le séjour") }
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed by stay id. Each card reads the stay object from the last load, so the status
            // and folio shown are as of that reload.
            items(stays.value, key = { it.id }) { stay ->
                Card {
                    Column(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Chambre ${stay.roomCode} · ${stay.guestName}", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The folio is formatted with the stay's own currency, not with the form's
                        // currency chip.
                        Text("État ${stay.status} · Folio ${LocalFx.format(stay.folioMinor, stay.currency)}", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Commander's click handler is built by HotelStayUseAction from the
                            // shared scope, this stay, the repository and the callback.
                            Button(onClick = HotelStayUseAction(coroutineScope, stay, repository, onUseContext), modifier = Modifier.weight(1f)) { Text("Commander") }
                            // Départ closes the stay by id, with no confirmation step, then bumps
                            // refresh so the card shows the new status after the reload.
                            OutlinedButton(onClick = {
                                coroutineScope.launch { repository.closeHotelStay(stay.id); refresh.value++ }
                            }, modifier = Modifier.weight(1f)) { Text("Départ") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Pharmacy lot screen: the form records a lot for a product, with an expiry in days and a
 * quantity. The list shows the stored lots, and each row's content is built with the scope,
 * repository and callback.
 */
@Composable
fun PharmacyLocalLotsScreen(repository: LocalSalesRepository, onUseContext: () -> Unit) {
    val rows = remember { mutableStateOf<List<PharmacyLocalLotEntity>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val batch = remember { mutableStateOf("") }
    val quantity = remember { mutableStateOf("") }
    // Days from now until expiry (PharmacyLotSubmit); kept for the next entry.
    val expiry = remember { mutableStateOf("365") }
    // Despite its name, this screen uses it only as the LaunchedEffect key and as an argument to
    // PharmacyLotSubmit.
    val selectedCount = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Reloads the lots whenever the counter changes after a save.
    LaunchedEffect(selectedCount.value) { rows.value = repository.pharmacyLotsNow() }

    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Pharmacie · Lots / Péremptions", fontWeight = FontWeight.Bold)
        Text("Le lot choisi devient un contexte transactionnel. La décrémentation fine par lot reste une évolution spécialisée ultérieure.", style = MaterialTheme.typography.bodySmall)
        // Product name. It and the batch number are the two fields that must be non-blank to save.
        OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Produit") }, singleLine = true)
        OutlinedTextField(batch.value, { batch.value = it }, Modifier.fillMaxWidth(), label = { Text("Numéro de lot") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A plain text field that keeps 365 until edited. No numeric keyboard is requested,
            // and the same holds for the quantity beside it.
            OutlinedTextField(expiry.value, { expiry.value = it }, Modifier.weight(1f), label = { Text("Péremption (jours)") }, singleLine = true)
            OutlinedTextField(quantity.value, { quantity.value = it }, Modifier.weight(1f), label = { Text("Quantité") }, singleLine = true)
        }
        Button({
            // A blank or non-numeric quantity is stored as 0 rather than blocking the save; the
            // counter is bumped after the save returns, so the reload sees the new lot.
            scope.launch(block = PharmacyLotSubmit(repository, expiry, query, batch, quantity, selectedCount))
        }, Modifier.fillMaxWidth(), enabled = query.value.isNotBlank() && batch.value.isNotBlank()) { Text("Ajouter contexte lot") }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The key function comes from PharmacyLocalLotsKeyAt, given an id selector and this
            // composition's list. Each row gets the same list, scope, repository and callback.
            items(rows.value.size, key = PharmacyLocalLotsKeyAt({ it.id }, rows.value)) { index ->
                PharmacyLocalLotItemContent(rows.value, scope, repository, onUseContext)(this, index)
            }
        }
    }
}

/**
 * Fuel station screen: it records a pump reading from a start and an end meter value and lists
 * earlier readings, whose row content receives the scope, repository and callback.
 */
@Composable
fun StationLocalReadingsScreen(repository: LocalSalesRepository, onUseContext: () -> Unit) {
    var rows by remember { mutableStateOf(listOf<StationLocalReadingEntity>()) }
    var pumpCode by remember { mutableStateOf("") }
    // The product starts with the text shown and is not cleared after a save, so consecutive
    // readings for one fuel keep it.
    var fuelCode by remember { mutableStateOf("Carburant") }
    var indexText by remember { mutableStateOf("") }
    var litresText by remember { mutableStateOf("") }
    // Bumped after a save so the readings are reloaded
    var refresh by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Loads once at start and again after each save bumps refresh.
    LaunchedEffect(refresh) { rows = repository.stationReadingsNow() }
    Column(modifier = Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Station · Pompes / Index / Litres", fontWeight = FontWeight.Bold)
        Text("La pompe sélectionnée sera attachée à la vente. Le rapprochement cuve/pompe complet reste une évolution spécialisée.", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(pumpCode, { pumpCode = it }, label = { Text("Pompe / équipement") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(fuelCode, { fuelCode = it }, label = { Text("Produit") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(indexText, { indexText = it }, label = { Text("Index début") }, modifier = Modifier.weight(1f), singleLine = true)
            OutlinedTextField(litresText, { litresText = it }, label = { Text("Index fin / litres compteurs") }, modifier = Modifier.weight(1f), singleLine = true)
        }
        // Both meters accept a decimal comma, so "1200,5" parses to 1200.5. Unparseable text gives
        // null, which disables the button.
        val start = indexText.replace(",", ".").toDoubleOrNull()
        val end = litresText.replace(",", ".").toDoubleOrNull()
        // Example: start 1200.5 and end 1250 is valid, 49.5 apart. End 1200 with start 1250 is
        // not. Equal values pass, so a zero-litre reading can be saved.
        val valid = pumpCode.isNotBlank() && start != null && end != null && end >= start
        // start and end are captured from this composition, where the enabled check already proved
        // them non-null, so the 0.0 fallbacks only satisfy the type. The product is trimmed but
        // not cleared, while the pump and both meters are reset.
        Button(onClick = { scope.launch { repository.addStationReading(pumpCode.trim(), fuelCode.trim(), start ?: 0.0, end ?: 0.0); pumpCode = ""; indexText = ""; litresText = ""; refresh++ } }, modifier = Modifier.fillMaxWidth(), enabled = valid) { Text("Enregistrer l'index (auto-réveil complet)") }
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Same pattern as the other lists: the key lookup takes an id selector and the current
            // rows.
            items(rows.size, key = StationLocalReadingsKeyLookup({ it.id }, rows)) { index ->
                StationLocalReadingsItemContent(rows, scope, repository, onUseContext)(this, index)
            }
        }
    }
}

// School fee lines (student / period / fees) that a sale can be attached to.
@Composable
fun SchoolLocalFeesScreen(repository: LocalSalesRepository, onUseContext: () -> Unit) {
    var rows by remember { mutableStateOf(emptyList<SchoolLocalFeeEntity>()) }
    var lineInput by remember { mutableStateOf("") }
    var studentInput by remember { mutableStateOf("") }
    var periodInput by remember { mutableStateOf("") }
    var amountInput by remember { mutableStateOf("") }
    // Starts at USD and survives saves. The save also turns a blank value back into USD.
    var currencyInput by remember { mutableStateOf("USD") }
    // Starts checked and is set back to true after each save, so a fee counts as paid unless
    // unticked.
    var paid by remember { mutableStateOf(true) }
    // Never read as a position. Only the effect and the save touch it.
    var selectedRowIndex by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Reloads the rows whenever the counter is bumped after an insert.
    LaunchedEffect(selectedRowIndex) {
        rows = repository.schoolFeesNow()
    }

    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("École · Élèves / Frais / Périodes", fontWeight = FontWeight.Bold)
        Text("Choisissez une ligne élève/période pour rattacher la vente au bon contexte.", style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(value = lineInput, onValueChange = { lineInput = it }, label = { Text("Ligne opérationnelle ou compte école") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(value = studentInput, onValueChange = { studentInput = it }, label = { Text("Élève") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(value = periodInput, onValueChange = { periodInput = it }, label = { Text("Période / mois") }, singleLine = true, modifier = Modifier.weight(1f))
        }
        MoneyRow(amountInput, { amountInput = it }, currencyInput, { currencyInput = it }, "Frais")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = paid, onCheckedChange = { paid = it })
            Text("Payé")
        }
        // Only the student and the period are required. The line and amount may be left empty.
        Button(
            onClick = {
                scope.launch {
                    // An empty or unparseable amount is stored as 0. The line is stored as the
                    // class name, and a blank currency falls back to "USD".
                    repository.addSchoolFee(studentName = studentInput, className = lineInput, period = periodInput, amountMinor = parseAmountMinor(amountInput, currencyInput), currency = currencyInput.trim().ifBlank { "USD" }, paid = paid)
                    // Bumped after addSchoolFee returns and before the fields clear. Student and
                    // period are passed untrimmed.
                    selectedRowIndex += 1
                    // The currency stays as chosen. Only the text fields and the paid box are
                    // reset.
                    lineInput = ""; studentInput = ""; periodInput = ""; amountInput = ""; paid = true
                }
            },
            enabled = studentInput.isNotBlank() && periodInput.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Ajouter élève/période/frais") }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are keyed through SchoolLocalFeesKeyAt with an id selector and the current
            // list.
            items(rows.size, key = SchoolLocalFeesKeyAt({ it.id }, rows)) { index ->
                SchoolLocalFeesItemContent(rows, scope, repository, onUseContext)(this, index)
            }
        }
    }
}

private fun clinicLocalActsScreenList(state: MutableState<List<ClinicLocalActEntity>>) = state.value
private fun readStringState4(state: MutableState<String>) = state.value
private fun readStringState7(state: MutableState<String>) = state.value
private fun readStringState10(state: MutableState<String>) = state.value
private fun readStringState13(state: MutableState<String>) = state.value
private fun readStringState16(state: MutableState<String>) = state.value
private fun readIntState19(state: MutableState<Int>) = state.value
private fun writeIntState20(state: MutableState<Int>, value: Int) { state.value = value }
private fun launchClinicLocalActsLoad(scope: CoroutineScope, repository: LocalSalesRepository, state: MutableState<List<ClinicLocalActEntity>>, patient: MutableState<String>, act: MutableState<String>, payer: MutableState<String>, amount: MutableState<String>, reload: MutableState<Int>) {
    scope.launch(block = ClinicLocalActsLoadBlock(repository, state, patient, act, payer, amount, reload))
}

// Load task of the clinic screen: fills state with the acts of the site. The form states and the
// reload counter come along from the launcher but are not read.
private class ClinicLocalActsLoadBlock(
    private val repository: LocalSalesRepository,
    private val state: MutableState<List<ClinicLocalActEntity>>,
    patient: MutableState<String>,
    act: MutableState<String>,
    payer: MutableState<String>,
    amount: MutableState<String>,
    reload: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.value = repository.clinicActsNow()
    }
}

/**
 * Generic card with a title, a subtitle and one full-width action button. onSelect runs only from
 * that button, and enabled (true by default) greys it out.
 */
@Composable
internal fun ContextSelectionCard(title: String, subtitle: String, action: String, enabled: Boolean = true, onSelect: () -> Unit) {
    ElevatedCard {
        Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
            Button(onClick = onSelect, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(action) }
        }
    }
}

/**
 * An amount text field plus a row of three currency chips. The chip whose code equals currency
 * shows as selected, and any other value leaves none selected. The text is handed back unparsed;
 * callers convert it with parseAmountMinor.
 */
@Composable
internal fun MoneyRow(amount: String, onAmount: (String) -> Unit, currency: String, onCurrency: (String) -> Unit, label: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(amount, onAmount, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf("USD", "CDF", "EUR").forEach { item -> FilterChip(selected = currency == item, onClick = { onCurrency(item) }, label = { Text(item) }) }
        }
    }
}

// CDF amounts are kept as whole units; other currencies are stored in hundredths.
internal fun parseAmountMinor(raw: String, currency: String): Long {
    // Spaces are removed and a comma becomes a dot, so "1 234,5" becomes 1234.5. Text that still
    // does not parse returns 0.
    val value = raw.trim().replace(" ", "").replace(",", ".").toDoubleOrNull() ?: return 0L
    // Zero and negative values both return 0, so "-5" is stored as 0.
    if (value <= 0.0) return 0L
    // Example: 1234.5 gives 123450 in USD and 1235 in CDF, since roundToLong rounds the half up.
    // Only the exact code CDF gets whole units.
    return if (currency == "CDF") value.roundToLong() else (value * 100.0).roundToLong()
}

// Clinic acts screen: loads the acts, keeps the form fields, and draws the inputs,
// the money row and the acts list.
@Composable
fun ClinicLocalActsScreen(
    repository: LocalSalesRepository,
    onUseContext: () -> Unit,
) {
    // The list and the form fields are plain MutableState objects. The save helper receives them
    // as state objects rather than values.
    val acts = remember { mutableStateOf(listOf<ClinicLocalActEntity>()) }
    val patient = remember { mutableStateOf("") }
    val act = remember { mutableStateOf("") }
    // The payer field starts prefilled with Patient.
    val payer = remember { mutableStateOf("Patient") }
    val amount = remember { mutableStateOf("") }
    val currency = remember { mutableStateOf("USD") }
    // Not an act id: it serves only as the reload key for the effect below and is handed to the
    // save helper.
    val selectedActId = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Runs on first composition and after each bump. Each load replaces the whole acts list.
    LaunchedEffect(selectedActId.value) { acts.value = repository.clinicActsNow() }

    // Saves the act, clears the fields and bumps the effect key so the list reloads.
    fun createAct() {
        scope.launch {
            // Amount accepts a decimal comma, so "12,5" is stored as 12.50; empty or unparseable
            // input is stored as 0. A blank payer becomes "Patient". Fields are cleared only after
            // the save returns, so a failed save leaves the input in place.
            saveClinicLocalAct(repository, patient, act, payer, amount, currency, selectedActId)
        }
    }

    Column(
        modifier =
            Modifier.fillMaxSize()
                .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Clinique · Patients / Actes / Payeurs", fontWeight = FontWeight.Bold)
        Text(
            "Le patient/acte sélectionné devient le contexte de la vente commune.",
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(patient.value, { patient.value = it }, label = { Text("Patient / lot") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(act.value, { act.value = it }, label = { Text("Acte") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(payer.value, { payer.value = it }, label = { Text("Payeur") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        MoneyRow(amount.value, { amount.value = it }, currency.value, { currency.value = it }, "Montant")
        // Patient and act must be non-blank. Payer and amount may be left empty.
        Button(onClick = { createAct() }, modifier = Modifier.fillMaxWidth(), enabled = patient.value.isNotBlank() && act.value.isNotBlank()) {
            Text("Créer contexte")
        }
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed by act id, so a reload keeps each card tied to its act.
            items(acts.value, key = { it.id }) { item ->
                Card {
                    Column(Modifier.fillMaxWidth().padding(8.dp)) {
                        Text(item.actLabel, fontWeight = FontWeight.Bold)
                        Text("${item.patientName} · ${item.payer} · ${LocalFx.format(item.amountMinor, item.currency)}", style = MaterialTheme.typography.bodySmall)
                        Button({
                            // Launched on the screen scope, so leaving the screen cancels a
                            // selection still running, and onUseContext is then not called.
                            scope.launch { useClinicActContext(item, repository, onUseContext) }
                        }, modifier = Modifier.fillMaxWidth()) {
                            Text("Utiliser pour vendre (acte terminé → payé)")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Alias for AdminScreenLabels. Its members below serve as lazy item content, text-field labels and
 * button content.
 */
private val HotelLabels = AdminScreenLabels

// Hotel set-up: room categories with a default rate, then rooms, each under one category.
@Composable
fun HotelConfigurationScreen(repository: LocalSalesRepository) {
    // Kept as a state object because RoomListItem is handed the state itself, not a snapshot of
    // the list.
    val categories = remember { mutableStateOf<List<HotelRoomCategoryEntity>>(emptyList()) }
    var rooms by remember { mutableStateOf<List<HotelRoomEntity>>(emptyList()) }
    var categoryName by remember { mutableStateOf("") }
    var rate by remember { mutableStateOf("") }
    // The rate currency survives saves, like the category chosen for rooms below.
    var rateCurrency by remember { mutableStateOf("USD") }
    val roomCode = remember { mutableStateOf("") }
    // Holds the chosen category's id. Empty means none is chosen, which keeps the room button
    // disabled.
    val roomCategoryId = remember { mutableStateOf("") }
    val refresh = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Each save or deactivation bumps refresh, which reloads both lists.
    LaunchedEffect(refresh.value) {
        categories.value = repository.hotelRoomCategoriesNow()
        rooms = repository.hotelRoomsNow()
    }
    LazyColumn(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Titles are separate lazy items, so the whole page, forms included, scrolls as one list.
        item(content = HotelLabels.hotelRoomsTitle)
        item(content = HotelLabels.roomCategoriesSectionTitle)
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(categoryName, { categoryName = it }, Modifier.fillMaxWidth(), label = HotelLabels.roomCategoryNameLabel, singleLine = true)
                MoneyRow(rate, { rate = it }, rateCurrency, { rateCurrency = it }, "Tarif par défaut")
                Button(
                    onClick = {
                        scope.launch {
                            // Rate example: "25" is saved as 2500 with USD and as 25 with CDF, and
                            // a blank rate saves 0. The first argument is null, and the name is
                            // passed untrimmed.
                            repository.saveHotelRoomCategory(null, categoryName, parseAmountMinor(rate, rateCurrency), rateCurrency)
                            // The currency is kept. refresh is bumped only after the write
                            // returns.
                            categoryName = ""; rate = ""
                            refresh.value++
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = categoryName.isNotBlank(),
                    content = HotelLabels.createRoomCategoryButtonText,
                )
            }
        }
        // Each category row gets this composition's list, the scope, the repository and the
        // refresh state.
        items(categories.value.size, key = { index -> categories.value[index].id }) { index ->
            CategoryListItem(categories.value, index, scope, repository, refresh)
        }
        item(content = HotelLabels.roomsSectionTitle)
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(roomCode.value, { roomCode.value = it }, Modifier.fillMaxWidth(), label = HotelLabels.roomCodeLabel, singleLine = true)
                // The room goes under the category chosen here; the choice stays for the next room.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per loaded category. Before any category exists there is nothing to
                    // pick, so the room button stays disabled.
                    categories.value.forEach { category ->
                        FilterChip(selected = roomCategoryId.value == category.id, onClick = { roomCategoryId.value = category.id }, label = { Text(category.name) })
                    }
                }
                // saveHotelRoomAndReset receives the room code, the chosen category and refresh as
                // state objects.
                Button(
                    onClick = { scope.launch { saveHotelRoomAndReset(repository, roomCode, roomCategoryId, refresh) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = roomCode.value.isNotBlank() && roomCategoryId.value.isNotBlank(),
                    content = HotelLabels.createRoomButtonText,
                )
            }
        }
        // Room rows also receive the categories state, alongside the scope, the repository and
        // refresh.
        items(rooms.size, key = { index -> rooms[index].id }) { index ->
            RoomListItem(rooms, index, categories, scope, repository, refresh)
        }
    }
}

// Chip of a room in the stay form.
@Composable
internal fun HotelRoomChipLabel(room: HotelRoomEntity) {
    // Shows the room code and its current status side by side.
    Text("${room.code} · ${room.status}")
}

// Tapping a room chip copies its code into the stay form's room field.
internal class HotelRoomSelectAction(
    private val room: HotelRoomEntity,
    private val roomDelegate: MutableState<String>,
) : () -> Unit {
    /**
     * Replaces whatever was typed in the room field. Guest and folio are left as they are.
     */
    override fun invoke() {
        roomDelegate.value = room.code
    }
}

// Makes the stay the hotel's business context for the next sales, then calls onUseContext.
internal class HotelStayUseTask(
    private val stay: HotelLocalStayEntity,
    private val repository: LocalSalesRepository,
    private val onUseContext: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The label shows room and guest. The payload repeats the identifiers together with the
        // folio currency and amount held in this stay object, which is a snapshot from the last
        // load, not a fresh read.
        repository.selectBusinessContext(
            profile = SalesProfile.HOTEL,
            contextType = "HOTEL_STAY",
            contextRef = stay.id,
            contextLabel = "Chambre ${stay.roomCode} · ${stay.guestName}",
            payloadJson = JSONObject()
                .put("profile", "HOTEL")
                .put("context_type", "HOTEL_STAY")
                .put("stay_id", stay.id)
                .put("room_code", stay.roomCode)
                .put("guest_name", stay.guestName)
                .put("folio_currency", stay.currency)
                .put("folio_minor_snapshot", stay.folioMinor)
                .toString(),
        )
        // Called only after selectBusinessContext returns, and not at all if it throws.
        onUseContext()
    }
}

// Makes the lot the pharmacy's business context (PharmacyLotContextTask), then calls onUseContext.
internal suspend fun recordPharmacyLocalLotUse(
    lot: PharmacyLocalLotEntity,
    repository: LocalSalesRepository,
    onUseContext: () -> Unit,
) = coroutineScope { PharmacyLotContextTask(lot, repository, onUseContext)(this) }

// Makes the act the clinic's business context for the next sale, then calls onUseContext.
internal suspend fun useClinicActContext(
    act: ClinicLocalActEntity,
    repository: LocalSalesRepository,
    onUseContext: () -> Unit,
) {
    // contextRef is the act id and the label joins patient and act. The payload also carries the
    // payer, currency and minor amount as stored on the act.
    repository.selectBusinessContext(
        profile = SalesProfile.CLINIC,
        contextType = "CLINIC_ACT",
        contextRef = act.id,
        contextLabel = "${act.patientName} · ${act.actLabel}",
        payloadJson = JSONObject()
            .put("profile", "CLINIC")
            .put("context_type", "CLINIC_ACT")
            .put("act_id", act.id)
            .put("patient_name", act.patientName)
            .put("act_label", act.actLabel)
            .put("payer", act.payer)
            .put("amount_currency", act.currency)
            .put("amount_minor", act.amountMinor)
            .toString(),
    )
    // Runs only once the selection call has returned, so the caller sees the context already
    // stored.
    onUseContext()
}
