/*
 * Renders the day closure screen and keeps all of its state as Compose state inside one
 * composable. Data flows from the repository into the register list, the closure list and a
 * preview of the selected register through reloadAll, which runs whenever the refresh counter
 * changes; a separate effect refetches only the preview when the selected register changes. User
 * actions launch coroutines on the screen's scope and hand the helper functions the MutableState
 * holders themselves, so those helpers work on the same state the UI reads. Three dialogs
 * (closing, snapshot report, adjustment) are driven by flags and ids in that state, and small
 * helpers render headers and money rows and parse typed amounts into minor units.
 */
package com.lanvotro.lite.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.ImmutableDayClosureDraft
import com.lanvotro.lite.data.ImmutableDayClosureEntity
import com.lanvotro.lite.data.ImmutableDayClosureSnapshot
import com.lanvotro.lite.data.LocalRegisterEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.LocalFx
import java.math.RoundingMode
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Day closure screen: register selection, preview of the current closure, history of the
 * recorded closures, and the closing, report and adjustment dialogs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ImmutableDayClosureScreen(
    repository: LocalSalesRepository,
    operatorCode: String,
    permissionTokens: Set<String>?
) {
    // Kept as a holder so it can be passed to helpers; any write of a new value restarts the
    // LaunchedEffect keyed on reloadCounter, which reruns reloadAll.
    val refresh = remember { mutableStateOf(0) }
    var reloadCounter by refresh
    // Plain remember, so the loaded lists, the preview and the in-flight flags are lost on
    // activity recreation and come back from the next reload, while the rememberSaveable values
    // (selection, dialog flags, typed text) survive it.
    var registers by remember { mutableStateOf<List<LocalRegisterEntity>>(emptyList()) }
    var closures by remember { mutableStateOf<List<ImmutableDayClosureEntity>>(emptyList()) }
    val selectedRegisterCodeState = rememberSaveable { mutableStateOf("") }
    var selectedRegisterCode by selectedRegisterCodeState
    var preview by remember { mutableStateOf<ImmutableDayClosureDraft?>(null) }
    var previewError by remember { mutableStateOf<String?>(null) }
    val isCloseDialogShownState = rememberSaveable { mutableStateOf(false) }
    var isCloseDialogShown by isCloseDialogShownState
    val closureNoteState = rememberSaveable { mutableStateOf("") }
    var closureNote by closureNoteState
    val isClosingState = remember { mutableStateOf(false) }
    var isClosing by isClosingState
    val isAddRegisterShownState = rememberSaveable { mutableStateOf(false) }
    var isAddRegisterShown by isAddRegisterShownState
    val newRegisterCodeState = rememberSaveable { mutableStateOf("") }
    var newRegisterCode by newRegisterCodeState
    val newRegisterNameState = rememberSaveable { mutableStateOf("") }
    var newRegisterName by newRegisterNameState
    val selectedClosureIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedClosureId by selectedClosureIdState
    val snapshotState = remember { mutableStateOf<ImmutableDayClosureSnapshot?>(null) }
    var snapshot by snapshotState
    // Three-valued: null means no verdict is known yet, and the report dialog treats it like
    // false.
    val closureHashValid = remember { mutableStateOf<Boolean?>(null) }
    var snapshotMessage by remember { mutableStateOf<String?>(null) }
    val isSnapshotDialogShownState = rememberSaveable { mutableStateOf(false) }
    var isSnapshotDialogShown by isSnapshotDialogShownState
    val isAdjustingState = remember { mutableStateOf(false) }
    // Starting currency of the adjustment dialog; the chips there only offer USD, CDF and EUR.
    val diagnosticCurrencyState = rememberSaveable { mutableStateOf("USD") }
    var diagnosticCurrency by diagnosticCurrencyState
    val diagnosticAmountState = rememberSaveable { mutableStateOf("") }
    var diagnosticAmount by diagnosticAmountState
    val diagnosticNoticeState = rememberSaveable { mutableStateOf("") }
    var diagnosticNotice by diagnosticNoticeState
    // A null token set means no restriction, so every gated button is enabled; otherwise either
    // the ALL token or DAY_CLOSURE_ADJUST is needed. This one flag gates register activation,
    // register creation and whatever the closure cards do with it.
    val canManageRegisters = permissionTokens == null ||
        permissionTokens.contains("ALL") ||
        permissionTokens.contains("DAY_CLOSURE_ADJUST")
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Pending PDF body and closure id, read by the export callback. Because they use plain
    // remember, a recreation while the document picker is open leaves them blank, and the result
    // is then ignored.
    val closurePdfText = remember { mutableStateOf("") }
    val closurePdfId = remember { mutableStateOf("") }

    // The CreateDocument contract asks the user for a target file with the PDF MIME type and
    // returns its Uri, or null on cancel.
    val exportPdfLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        // Exports only when a target Uri, a pending closure and a non-blank body are all present. A
        // null uri means the picker was cancelled and nothing is written.
        val closureId = closurePdfId.value
        if (uri != null && closureId.isNotBlank() && closurePdfText.value.isNotBlank()) {
            // Writes the PDF synchronously in the result callback, before any coroutine starts;
            // only the handling of the outcome is deferred.
            val outcome = exportReceiptPdf(context, uri, "WOLO · Clôture journalière", closurePdfText.value)
            // Uses the local closureId read above, because the holders are cleared right after
            // this line and the coroutine may run later.
            scope.launch { handleClosurePdfResult(outcome, repository, closureId, operatorCode, snackbarHostState) }
        }
        // Clears the pending export on every path, so a later result can never reuse an old body.
        closurePdfText.value = ""
        closurePdfId.value = ""
    }

    // Reloads registers, closures and the preview of the selected register.
    suspend fun reloadAll() {
        // On failure the previous list is kept instead of being emptied, so a transient repository
        // error does not blank the screen.
        registers = runCatching { repository.localRegistersNow() }.getOrDefault(registers)
        closures = runCatching { repository.immutableDayClosuresNow() }.getOrDefault(closures)
        // Reselects when nothing is chosen or the chosen code no longer matches any loaded register.
        if (selectedRegisterCode.isBlank() || registers.none { it.code == selectedRegisterCode }) {
            // Prefers the register flagged as default, then the first one, then an empty code.
            // Example: registers CAI01 and CAI02 (default) with CAI09 selected give CAI02; with no
            // registers the code becomes empty.
            selectedRegisterCode = registers.firstOrNull { it.isDefault }?.code ?: registers.firstOrNull()?.code.orEmpty()
        }

        // The code can only be blank here when no register was loaded at all.
        if (selectedRegisterCode.isBlank()) {
            preview = null
            previewError = "Aucune caisse active disponible."
        } else {
            // Any exception from the preview call is shown as text; its message, possibly null,
            // becomes previewError, and the preview card disappears.
            runCatching {
                repository.previewCurrentImmutableDayClosure(selectedRegisterCode)
            }.onSuccess {
                preview = it
                previewError = null
            }.onFailure {
                preview = null
                previewError = it.message
            }
        }
    }

    // Runs once on first composition and again after every counter change; a new key cancels a
    // reload that is still running.
    LaunchedEffect(reloadCounter) {
        reloadAll()
    }

    // Refetches only the preview when a chip changes the selection, without reloading lists. When
    // reloadAll itself changes the code, this effect also fires, so the preview is fetched twice
    // with the same result.
    LaunchedEffect(selectedRegisterCode) {
        // A blank code leaves the current preview and error untouched.
        if (selectedRegisterCode.isBlank()) return@LaunchedEffect
        runCatching {
            repository.previewCurrentImmutableDayClosure(selectedRegisterCode)
        }.onSuccess {
            preview = it
            previewError = null
        }.onFailure {
            preview = null
            previewError = it.message
        }
    }

    // The snackbar host sits at the top of this column, so messages from every helper appear above
    // the list.
    Column(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SnackbarHost(hostState = snackbarHostState)
        Text("Clôture journalière", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
        Text(
            text = "La clôture reste un snapshot immuable et audité. En F2-R1, elle ne bloque plus les ventes ni les dépenses suivantes.",
            style = MaterialTheme.typography.bodySmall
        )

        // weight(1f) gives the list all height left after the fixed texts above, so the list
        // scrolls while the title stays put.
        LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            item {
                Text("Caisses", fontWeight = FontWeight.Bold)
            }
            item {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // One chip per loaded register; tapping only changes the selection, which the
                    // effect keyed on the code turns into a new preview.
                    registers.forEach { register ->
                        FilterChip(
                            selected = selectedRegisterCode == register.code,
                            onClick = { selectedRegisterCode = register.code },
                            label = { Text(register.code + if (register.isDefault) " · ACTIVE" else "") }
                        )
                    }
                }
            }
            item {
                // Enabled only with permission and only when the selected code exists and is not
                // already the default register. The click looks the register up again, so a list
                // reload between composition and click yields no call.
                TextButton(
                    onClick = {
                        val selected = registers.firstOrNull { it.code == selectedRegisterCode }
                        if (selected != null) {
                            scope.launch { activateSelectedRegister(repository, selected, operatorCode, snackbarHostState, refresh) }
                        }
                    },
                    enabled = canManageRegisters && registers.any { it.code == selectedRegisterCode && !it.isDefault }
                ) { Text("Définir comme caisse active") }
            }
            item {
                TextButton(onClick = { isAddRegisterShown = !isAddRegisterShown }, enabled = canManageRegisters) {
                    Text(if (isAddRegisterShown) "Masquer création caisse" else "+ Ajouter une caisse")
                }
            }
            // The form fields are composed only while shown, but their text is saveable, so hiding
            // and reopening keeps what was typed.
            if (isAddRegisterShown) {
                item {
                    // Codes are uppercased with Locale.ROOT so the result does not depend on the
                    // device language.
                    OutlinedTextField(
                        value = newRegisterCode,
                        onValueChange = { newRegisterCode = it.uppercase(Locale.ROOT) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Code caisse (ex: CAI03)") },
                        singleLine = true
                    )
                }
                item {
                    OutlinedTextField(
                        value = newRegisterName,
                        onValueChange = { newRegisterName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nom de caisse") },
                        singleLine = true
                    )
                }
                item {
                    Button(
                        onClick = {
                            scope.launch {
                                // Receives the state holders rather than their values, so it reads
                                // the code and name as they are when it runs and can write back to
                                // them.
                                createNewRegister(repository, operatorCode, newRegisterCodeState, newRegisterNameState, snackbarHostState, isAddRegisterShownState, selectedRegisterCodeState, refresh)
                            }
                        }
                    ) { Text("Créer la caisse") }
                }
            }
            item {
                Text("Clôture du jour", fontWeight = FontWeight.Bold)
            }
            // Every assignment above pairs a non-null preview with a null error and the other way
            // round, so this card and the preview card are never shown together.
            previewError?.let { message ->
                item {
                    ElevatedCard {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                "État",
                                fontWeight = FontWeight.Bold
                            )
                            Text(message)
                            // Substring match, case-insensitive, on the repository's error text;
                            // any other message gets no extra note.
                            if (message.contains("déjà clôturée", ignoreCase = true)) {
                                Text(
                                    "Snapshot déjà enregistré. Les opérations suivantes restent autorisées et sont auditées comme post-clôture.",
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
            preview?.let { draft ->
                item {
                    ElevatedCard {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                "${draft.register.code} · ${draft.businessDate}",
                                fontWeight = FontWeight.Black
                            )
                            Text(draft.register.name, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // LazyColumn keys must be unique, so prefixes keep draft, payment and closure keys
                // apart; two totals with the same currency would clash.
                items(draft.currencyTotals, key = { "draft:" + it.currency }) {
                    ElevatedCard { ClosureTotals(it) }
                }
                if (draft.paymentTotals.isNotEmpty()) {
                    item {
                        Text("Détail moyens de paiement", fontWeight = FontWeight.Bold)
                    }
                    items(draft.paymentTotals, key = { "pay:" + it.currency + ":" + it.paymentMethodCode }) {
                        ClosureMoneyRow("${it.currency} · ${it.paymentMethodCode}", it.amountMinor, it.currency)
                    }
                }
                item {
                    // Clears the note each time, so the confirmation word must be typed again for
                    // every closing.
                    Button(
                        onClick = {
                            closureNote = ""
                            isCloseDialogShown = true
                        },
                        enabled = !isClosing,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Clôturer la journée") }
                }
                item {
                    Text(
                        "Les ventes suivantes resteront autorisées après la clôture.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            item {
                Text("Clôtures enregistrées", fontWeight = FontWeight.Bold)
            }
            // The empty state is shown in place of the history cards; the items call below then
            // renders nothing.
            if (closures.isEmpty()) {
                item {
                    Text("Aucune clôture enregistrée.")
                }
            }
            items(closures, key = { "closure:" + it.id }) { closure ->
                ElevatedCard {
                    // The card content helper returns a function that is invoked with the card's
                    // ColumnScope receiver; it gets the dialog, export and snapshot holders,
                    // linking each card to the dialogs and the PDF launcher of this screen.
                    ImmutableDayClosureCardContent(closure, canManageRegisters, selectedClosureIdState, diagnosticCurrencyState, diagnosticAmountState, diagnosticNoticeState, isSnapshotDialogShownState, scope, repository, operatorCode, context, exportPdfLauncher, snapshotState, closureHashValid, snackbarHostState, closurePdfText, closurePdfId)(this)
                }
            }
        }
    }

    // Dismissing by tapping outside or pressing back is ignored while a closure is in flight.
    if (isCloseDialogShown) {
        AlertDialog(
            onDismissRequest = {
                if (!isClosing) {
                    isCloseDialogShown = false
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        isClosing = true
                        scope.launch {
                            // The flag is set before launching so the buttons disable immediately;
                            // the helper gets the isClosing, dialog, note and refresh holders.
                            closeImmutableDay(repository, selectedRegisterCode, operatorCode, snackbarHostState, isCloseDialogShownState, closureNoteState, refresh, isClosingState)
                        }
                    },
                    // Enabled only when the field reads exactly "CLOTURER" and no closure is
                    // running, which also blocks a second tap while the request is in flight.
                    enabled = !isClosing && closureNote == "CLOTURER"
                ) { Text("Clôturer") }
            },
            dismissButton = {
                TextButton(
                    onClick = { isCloseDialogShown = false },
                    enabled = !isClosing
                ) { Text("Annuler") }
            },
            title = { Text("Clôturer la journée ?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Cette opération ne pourra pas être annulée, modifiée ou supprimée.")
                    Text("Toute correction ultérieure devra être enregistrée comme un nouvel ajustement audité.")
                    OutlinedTextField(
                        value = closureNote,
                        onValueChange = { closureNote = it.uppercase() },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Taper CLOTURER pour confirmer") },
                        singleLine = true
                    )
                }
            }
        )
    }

    // The report needs both an id and a loaded snapshot; with only one set, nothing is shown.
    if (selectedClosureId != null && snapshot != null) {
        // Copied into a local because smart casts do not apply to delegated properties, and so the
        // lambdas below keep using this value.
        val capturedSnapshot = snapshot!!
        AlertDialog(
            onDismissRequest = {
                selectedClosureId = null
                snapshot = null
                snapshotMessage = null
            },
            confirmButton = {
                TextButton(onClick = {
                    selectedClosureId = null
                    snapshot = null
                    snapshotMessage = null
                }) { Text("Fermer") }
            },
            title = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Clôture ${capturedSnapshot.closure.businessDate} · ${capturedSnapshot.closure.registerCode}")
                    snapshotMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Status, totals and hash all come from the stored snapshot, not from the live
                    // sales data.
                    Text("Statut : ${capturedSnapshot.closure.status}")
                    // Only true shows PASS. Both null and false show FAIL.
                    Text(
                        text = if (closureHashValid.value == true) "INTÉGRITÉ HASH : PASS" else "INTÉGRITÉ HASH : FAIL",
                        color = if (closureHashValid.value == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall
                    )
                    capturedSnapshot.currencyTotals.forEach {
                        ClosureTotalsCard(it)
                    }
                    // The header and adjustment rows appear only when at least one adjustment exists.
                    if (capturedSnapshot.adjustments.isNotEmpty()) {
                        HorizontalDivider()
                        Text("Ajustements post-clôture", fontWeight = FontWeight.Bold)
                        capturedSnapshot.adjustments.forEach { adjustment ->
                            ClosureMoneyRow("${adjustment.reason} · ${adjustment.operatorNameSnapshot}", adjustment.amountMinor, adjustment.currency)
                        }
                    }
                    // Prints the whole stored hash; the PASS or FAIL line above depends only on
                    // closureHashValid, not on this text.
                    Text("Hash complet : ${capturedSnapshot.closure.closureHash}", style = MaterialTheme.typography.labelSmall)
                    Text("Le rapport montre le snapshot de la clôture, pas les modifications ultérieures.")
                }
            }
        )
    }

    // Opens independently of the report dialog, so both can be on screen when a snapshot is loaded
    // and this flag is set.
    if (isSnapshotDialogShown && selectedClosureId != null) {
        // Closing this dialog only clears its flag; the selected closure id and the typed amount,
        // currency and motive stay for the next time it opens.
        AlertDialog(
            onDismissRequest = { isSnapshotDialogShown = false },
            confirmButton = {
                Button(onClick = {
                    if (!isAdjustingState.value) selectedClosureId?.let { closureId ->
                        isAdjustingState.value = true
                        // The isAdjusting check before launching and the disabled button both stop
                        // a second submission while one is running.
                        scope.launch {
                            try {
                                // The helper call returns a function that is invoked here inside
                                // the try, using the holders for amount, currency, motive, dialog
                                // flag and refresh.
                                AdjustmentSubmitEffect(repository, closureId, operatorCode, diagnosticAmountState, diagnosticCurrencyState, diagnosticNoticeState, snackbarHostState, isSnapshotDialogShownState, refresh)()
                            } finally {
                                // Runs on success, failure and cancellation alike, so the button
                                // cannot stay disabled after an error.
                                isAdjustingState.value = false
                            }
                        }
                    }
                }, enabled = !isAdjustingState.value) { Text("Enregistrer") }
            },
            dismissButton = {
                TextButton(onClick = { isSnapshotDialogShown = false }) { Text("Annuler") }
            },
            title = { Text("Ajustement de clôture") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("La clôture originale reste intacte. Cet ajustement devient un nouvel événement immuable et audité.", style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        // Only these three codes can be chosen.
                        listOf("USD", "CDF", "EUR").forEach { currency ->
                            FilterChip(
                                selected = diagnosticCurrency == currency,
                                onClick = { diagnosticCurrency = currency },
                                label = { Text(currency) }
                            )
                        }
                    }
                    // Kept as raw text; nothing in this dialog checks it before submission.
                    OutlinedTextField(
                        value = diagnosticAmount,
                        onValueChange = { diagnosticAmount = it },
                        label = { Text("Montant") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = diagnosticNotice,
                        onValueChange = { diagnosticNotice = it },
                        label = { Text("Motif") }
                    )
                }
            }
        )
    }
}

/**
 * Title in black weight with a small detail line under it, 2 dp apart.
 */
@Composable
internal fun ClosureSectionHeader(title: String, detail: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, fontWeight = FontWeight.Black)
        Text(detail, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * strong switches the label to bold and the amount to black weight for totals.
 */
@Composable
internal fun ClosureMoneyRow(label: String, amountMinor: Long, currency: String, strong: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // The label takes all width left over by the amount, so long labels wrap instead of
        // pushing the amount off screen.
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal,
        )
        // Negative amounts are formatted as a minus sign followed by the absolute value.
        Text(
            if (amountMinor < 0L) "-" + LocalFx.format(-amountMinor, currency) else LocalFx.format(amountMinor, currency),
            fontWeight = if (strong) FontWeight.Black else FontWeight.Normal,
        )
    }
}

// CDF amounts have no minor unit; other currencies are stored in hundredths.
internal fun parseClosureAmountMinor(text: String, currency: String): Long {
    // A decimal comma is accepted, and unparsable text throws IllegalStateException.
    val decimal = text.trim().replace(",", ".").toBigDecimalOrNull() ?: error("Montant invalide")
    // The comparison is exact, so "cdf" in lower case takes the hundredths branch. Example:
    // "1234,5" in USD becomes 1234.5, then 123450. HALF_UP rounds ties away from zero, so "-3,5"
    // in CDF gives -4.
    return if (currency == "CDF") {
        // Rounds half up to whole units, so "12.5" gives 13.
        decimal.setScale(0, RoundingMode.HALF_UP).longValueExact()
    } else {
        // Hundredths with half-up rounding, so "12.345" gives 1235. Values beyond the Long range
        // make longValueExact throw ArithmeticException.
        decimal.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
    }
}
