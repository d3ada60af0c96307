/*
 * Renders one screen whose sections are picked by the mode chips and, apart from the closure
 * section, drawn as items of a single LazyColumn. Data lives in plain remembered state and is
 * filled by a LaunchedEffect keyed on the refresh counter and the selected register code. The
 * action helpers are handed those MutableState objects themselves, not their values, along with
 * the snackbar. Expanding a history report sets expandedReportId, which a second effect turns into
 * a snapshot that RegisterReportDetails draws. PDF export is split in two: the report is stored in
 * pendingPdfReport before the document picker opens, and the picker's callback reads it back and
 * clears it.
 */
package com.lanvotro.lite.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.lanvotro.lite.data.LocalRegisterEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RegisterReportEntity
import com.lanvotro.lite.data.RegisterReportSnapshot
import com.lanvotro.lite.data.RegisterShiftEntity
import com.lanvotro.lite.data.SalesAllocationRuleEntity
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Register ("end_day") screen: the register's shift, the Y report that ends a shift, the Z report
 * of the business day, the report history with PDF/print/share, the sales allocation shares and
 * the immutable day closure. Each tab is gated by its permission token.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RegisterShiftReportsScreen(
    repository: LocalSalesRepository,
    operatorCode: String,
    permissionTokens: Set<String>?
) {
    // Needed outside composition by the PDF export, print and share calls in the click handlers
    // and the launcher callback.
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition, so an action
    // still running at that point stops at its next suspension.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Only the value matters as a LaunchedEffect key: any change, up or down, reruns the reload
    // below.
    val refresh = remember { mutableIntStateOf(0) }
    // Holds one of the tab keys listed in the second chip row; rememberSaveable keeps the chosen
    // tab across configuration changes.
    val mode = rememberSaveable { mutableStateOf("SHIFT") }
    // Empty until the first reload picks a register. It is a MutableState so that the helpers and
    // the chips can both write it.
    val selectedRegisterCode = rememberSaveable { mutableStateOf("") }
    // Null means no report is expanded. Only the id is saved; the snapshot itself is reloaded from
    // it by the second effect.
    val expandedReportId = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember: these lists start empty after recreation and are refilled by the reload
    // effect.
    var registers by remember { mutableStateOf<List<LocalRegisterEntity>>(emptyList()) }
    var openShift by remember { mutableStateOf<RegisterShiftEntity?>(null) }
    var reports by remember { mutableStateOf<List<RegisterReportEntity>>(emptyList()) }
    var rules by remember { mutableStateOf<List<SalesAllocationRuleEntity>>(emptyList()) }
    // May briefly belong to a previously expanded report while the next one loads; the id check in
    // the history card handles that.
    var expandedSnapshot by remember { mutableStateOf<RegisterReportSnapshot?>(null) }
    var search by rememberSaveable { mutableStateOf("") }
    var ruleName by rememberSaveable { mutableStateOf("") }
    var rulePercent by rememberSaveable { mutableStateOf("") }
    // Not saveable, so after an activity recreation while the picker is open the callback finds
    // null and writes nothing.
    var pendingPdfReport by remember { mutableStateOf<RegisterReportEntity?>(null) }
    // Recomputed on every recomposition from the tokens. Each flag decides whether its tab shows
    // an action or a permission message.
    val canOpen = hasStrictLocalPermission(permissionTokens, "SHIFT_OPEN")
    val canCloseY = hasStrictLocalPermission(permissionTokens, "SHIFT_CLOSE_Y")
    val canZ = hasStrictLocalPermission(permissionTokens, "REPORT_Z")
    val canHistory = hasStrictLocalPermission(permissionTokens, "REPORT_HISTORY")
    val canAllocate = hasStrictLocalPermission(permissionTokens, "SALES_ALLOCATION_CONFIG")

    // The input of launch is the suggested file name. The callback gets the chosen document uri,
    // or null if the picker is dismissed.
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val report = pendingPdfReport
        // A null uri means the picker was cancelled: nothing is written.
        if (uri != null && report != null) {
            // The outcome is folded into one of two snackbar messages; a failure without a message
            // falls back to a generic text.
            val outcome = exportReceiptPdf(context, uri, "WOLO · Rapport ${report.reportType} #${report.reportSequence}", report.reportText)
            scope.launch {
                // showSnackbar suspends until the message is dismissed, so it runs in its own
                // coroutine rather than in the callback.
                snackbar.showSnackbar(outcome.fold({ "Rapport PDF enregistré" }, { "Export PDF impossible : ${it.message ?: "erreur inconnue"}" }))
            }
        }
        // Cleared on every result, including a cancelled picker, so a later callback never reuses
        // an old report.
        pendingPdfReport = null
    }

    // Reloads registers, the open shift, the report history and the allocation shares after every
    // action and whenever another register is selected.
    LaunchedEffect(refresh.intValue, selectedRegisterCode.value) {
        // On failure the previous list is kept rather than emptied, so a failed reload does not
        // blank the chips.
        registers = runCatching { repository.localRegistersNow() }.getOrDefault(registers)
        // Falls back to the default register, then the first register, then an empty string.
        // Example: with A (not default) and B (default), a blank or vanished selection becomes B.
        // Writing a key here restarts this effect with the new code.
        if (selectedRegisterCode.value.isBlank() || registers.none { it.code == selectedRegisterCode.value }) {
            selectedRegisterCode.value = registers.firstOrNull { it.isDefault }?.code ?: registers.firstOrNull()?.code.orEmpty()
        }
        // Unlike the lists, a failure here shows no open shift, since getOrNull yields null.
        openShift = runCatching { repository.openRegisterShiftNow(selectedRegisterCode.value) }.getOrNull()
        // Loaded without a register argument, so the history is not limited to the selected
        // register; the search field can narrow it by register code.
        reports = runCatching { repository.registerReportsNow() }.getOrDefault(reports)
        rules = runCatching { repository.salesAllocationRulesNow() }.getOrDefault(rules)
    }

    // The expanded report's totals, items and shares are read when it is expanded.
    LaunchedEffect(expandedReportId.value) {
        // Read once so the null check and the lookup use the same id.
        val id = expandedReportId.value
        // Null both when nothing is expanded and when the lookup fails, so the card then shows no
        // details.
        expandedSnapshot = if (id == null) null else runCatching { repository.registerReportSnapshot(id) }.getOrNull()
    }

    // The tab content takes weight(1f), so it fills whatever height the header rows leave.
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Placed at the top of the column, so messages appear above the heading.
        SnackbarHost(snackbar)
        Text("Caisse · Rapports Y/Z", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
        // One chip per register; tapping changes the selection, which is a key of the reload
        // effect.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            registers.forEach { register ->
                FilterChip(
                    selected = selectedRegisterCode.value == register.code,
                    onClick = { selectedRegisterCode.value = register.code },
                    label = { Text(register.code + if (register.isDefault) " · ACTIVE" else "") }
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Pairs of mode key and chip label; the key is what gets stored in mode.value and
            // matched below.
            listOf(
                "SHIFT" to "Caisse",
                "Y" to "Rapport Y",
                "Z" to "Rapport Z",
                "HISTORY" to "Historique",
                "ALLOCATION" to "Répartition",
                "CLOSURE" to "Clôture journalière"
            ).forEach { (key, label) ->
                FilterChip(selected = mode.value == key, onClick = { mode.value = key }, label = { Text(label) })
            }
        }
        // The closure tab replaces the list with ImmutableDayClosureScreen, which receives the
        // repository, operator and tokens but not the selected register.
        if (mode.value == "CLOSURE") {
            Box(Modifier.weight(1f)) {
                ImmutableDayClosureScreen(repository, operatorCode, permissionTokens)
            }
        } else LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A mode value with no branch here renders an empty list.
            when (mode.value) {
                "SHIFT" -> {
                    // The label lambdas have a LazyItemScope receiver, so they can be passed
                    // directly as item content.
                    item(content = RegisterShiftReportsLabels.registerStateSectionTitle)
                    val shift = openShift
                    if (shift != null) {
                        item {
                            ElevatedCard {
                                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    Text("${shift.registerCode} · Shift ${shift.sequenceNumber} · ${shift.businessDate}", fontWeight = FontWeight.Bold)
                                    Text("Ouvert le ${formatReportEpoch(shift.openedAtEpochMs)} par ${shift.openedByOperatorNameSnapshot}", style = MaterialTheme.typography.bodySmall)
                                    // Only this exact note value gets the extra line in the
                                    // tertiary color.
                                    if (shift.note == "REOPEN_AFTER_Z") Text("Réouverture après Z", color = MaterialTheme.colorScheme.tertiary)
                                }
                            }
                        }
                        item(content = RegisterShiftReportsLabels.endShiftHint)
                    } else {
                        item(content = RegisterShiftReportsLabels.noOpenShiftText)
                        // The open button appears only when there is no open shift, and only with
                        // SHIFT_OPEN; otherwise the error line is shown.
                        if (canOpen) {
                            item {
                                // Disabled until a register is selected. The helper receives the
                                // selection and refresh states, not their current values.
                                Button(
                                    onClick = { scope.launch { openRegisterShift(repository, operatorCode, selectedRegisterCode, snackbar, refresh) } },
                                    enabled = selectedRegisterCode.value.isNotBlank(),
                                    modifier = Modifier.fillMaxWidth(),
                                    content = RegisterShiftReportsLabels.openRegisterButtonText
                                )
                            }
                        } else {
                            item(content = RegisterShiftReportsLabels.shiftOpenPermissionError)
                        }
                    }
                }
                "Y" -> {
                    item(content = RegisterShiftReportsLabels.reportYSectionHeader)
                    if (canCloseY) {
                        item {
                            // Enabled only while a shift is open. The helper is also handed mode
                            // and expandedReportId, the states that pick the tab and the expanded
                            // report.
                            Button(
                                onClick = { scope.launch { closeRegisterShiftY(repository, operatorCode, selectedRegisterCode, snackbar, refresh, mode, expandedReportId) } },
                                enabled = openShift != null,
                                modifier = Modifier.fillMaxWidth(),
                                content = RegisterShiftReportsLabels.closeShiftYButtonText
                            )
                        }
                    } else {
                        item(content = RegisterShiftReportsLabels.shiftCloseYPermissionError)
                    }
                }
                "Z" -> {
                    item(content = RegisterShiftReportsLabels.reportZSectionHeader)
                    if (canZ) {
                        item {
                            // Unlike the Y button, this needs only a selected register and not an
                            // open shift.
                            Button(
                                onClick = { scope.launch { createCurrentDayZ(repository, operatorCode, selectedRegisterCode, snackbar, refresh, mode, expandedReportId) } },
                                enabled = selectedRegisterCode.value.isNotBlank(),
                                modifier = Modifier.fillMaxWidth(),
                                content = RegisterShiftReportsLabels.createReportZButtonText
                            )
                        }
                    } else {
                        item(content = RegisterShiftReportsLabels.reportZPermissionError)
                    }
                }
                "HISTORY" -> {
                    // Without REPORT_HISTORY, only the error line is shown: no search field and no
                    // list.
                    if (!canHistory) {
                        item(content = RegisterShiftReportsLabels.reportHistoryPermissionError)
                    } else {
                        item(content = RegisterShiftReportsLabels.reportHistorySectionTitle)
                        item {
                            OutlinedTextField(
                                value = search,
                                onValueChange = { search = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = RegisterShiftReportsLabels.reportSearchLabel,
                                singleLine = true
                            )
                        }
                        // Matches the business date, register, operator or report number, ignoring case.
                        val query = search.trim()
                        // A blank query keeps every report. Example: "y3" matches report Y #3
                        // through "Y3", ignoring case; "3" also matches #13 and #23, because
                        // contains is used.
                        val shown = reports.filter { report ->
                            query.isBlank() || listOf(
                                report.businessDate,
                                report.registerCode,
                                report.operatorCode,
                                report.operatorNameSnapshot,
                                "${report.reportType}${report.reportSequence}",
                                report.reportSequence.toString()
                            ).any { it.contains(query, ignoreCase = true) }
                        }
                        // When the list is empty, items below adds nothing, so this line is the
                        // only content.
                        if (shown.isEmpty()) item(content = RegisterShiftReportsLabels.noMatchingReportText)
                        // Keyed by id, so item state stays with the same report when the list is
                        // reloaded or filtered.
                        items(shown, key = { it.id }) { report ->
                            ElevatedCard {
                                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text("Rapport ${report.reportType} #${report.reportSequence} · ${report.registerCode} · ${report.businessDate}", fontWeight = FontWeight.Bold)
                                    Text("${formatReportEpoch(report.fromEpochMs)} → ${formatReportEpoch(report.toEpochMs)} · ${report.operatorNameSnapshot}", style = MaterialTheme.typography.bodySmall)
                                    // Shows at most the first 16 characters; take returns a
                                    // shorter hash unchanged.
                                    Text("Hash ${report.reportHash.take(16)}…", style = MaterialTheme.typography.labelSmall)
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                        // When nothing is expanded, an empty string is passed.
                                        ReportActionButtons(
                                            report = report,
                                            expandedReportId = expandedReportId.value.orEmpty(),
                                            // A second tap on the expanded report collapses it.
                                            onExpand = { id -> expandedReportId.value = if (expandedReportId.value == id) null else id },
                                            onPdf = {
                                                pendingPdfReport = it
                                                pdfLauncher.launch("WOLO_Rapport_${it.reportType}${it.reportSequence}_${it.registerCode}_${it.businessDate}.pdf")
                                            },
                                            onPrint = { scope.launch { printReportReceipt(context, repository, it, snackbar) } },
                                            onShare = { shareReceiptViaAndroid(context, "WOLO · Rapport ${it.reportType} #${it.reportSequence} · ${it.registerCode}", it.reportText) }
                                        )
                                    }
                                    // Copied to a local so the null check smart-casts.
                                    val details = expandedSnapshot
                                    // The id checks keep details from showing under the wrong card
                                    // while the snapshot of a previously expanded report is still
                                    // held.
                                    if (expandedReportId.value == report.id && details != null && details.report.id == report.id) {
                                        RegisterReportDetails(details)
                                    }
                                }
                            }
                        }
                    }
                }
                "ALLOCATION" -> {
                    // Without SALES_ALLOCATION_CONFIG, only the error line is shown.
                    if (!canAllocate) {
                        item(content = RegisterShiftReportsLabels.allocationPermissionError)
                    } else {
                        item(content = RegisterShiftReportsLabels.allocationSectionHeader)
                        item {
                            OutlinedTextField(
                                value = ruleName,
                                onValueChange = { ruleName = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = RegisterShiftReportsLabels.allocationShareNameLabel,
                                singleLine = true
                            )
                        }
                        item {
                            OutlinedTextField(
                                value = rulePercent,
                                onValueChange = { rulePercent = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = RegisterShiftReportsLabels.allocationPercentLabel,
                                placeholder = RegisterShiftReportsLabels.allocationPercentPlaceholder,
                                singleLine = true
                            )
                        }
                        // Parsed on every recomposition. Example: "12,5" gives 1250, while text
                        // that does not parse gives null, which disables the button.
                        val percentageBps = parseAllocationPercentBps(rulePercent)
                        item {
                            Button(
                                onClick = {
                                    val bps = percentageBps ?: return@Button
                                    scope.launch {
                                        // The position passed is the count of all rules plus one,
                                        // inactive ones included. The fields are cleared only
                                        // after this suspend call returns.
                                        saveAllocationRule(repository, ruleName.trim(), bps, rules.size + 1, operatorCode, snackbar, refresh)
                                        ruleName = ""
                                        rulePercent = ""
                                    }
                                },
                                enabled = ruleName.isNotBlank() && percentageBps != null,
                                modifier = Modifier.fillMaxWidth(),
                                content = RegisterShiftReportsLabels.addShareButtonText
                            )
                        }
                        item(content = RegisterShiftReportsLabels.configuredSharesHeader)
                        // Only active rules are listed, each with a deactivate button.
                        items(rules.filter { it.active }, key = { it.id }) { rule ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // Basis points divided by 100.0, so 1250 prints as 12.5 % and 2000
                                // as 20.0 %.
                                Text("${rule.name} · ${rule.percentageBps / 100.0} %", modifier = Modifier.weight(1f))
                                OutlinedButton(
                                    onClick = { scope.launch { deactivateAllocationRule(repository, rule.id, operatorCode, snackbar, refresh) } },
                                    content = RegisterShiftReportsLabels.deactivateRuleButtonText
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Totals by currency, items sold and allocation shares of one Y/Z report. */
@Composable
private fun RegisterReportDetails(snapshot: RegisterReportSnapshot) {
    // Sections appear in a fixed order: currency totals, items, then allocations.
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // One block per currency; amounts are never summed across currencies.
        snapshot.currencyTotals.forEach { total ->
            Text("${total.currency} · ventes=${total.saleCount}", fontWeight = FontWeight.Bold)
            ClosureMoneyRow("Ventes", total.salesMinor, total.currency)
            // Discounts and expenses are passed negated, so they read as deductions next to sales.
            ClosureMoneyRow("Remises", -total.discountMinor, total.currency)
            ClosureMoneyRow("Taxes", total.taxMinor, total.currency)
            ClosureMoneyRow("Dépenses", -total.expensesMinor, total.currency)
            // The only row drawn with strong emphasis.
            ClosureMoneyRow("Cash attendu", total.expectedCashMinor, total.currency, strong = true)
        }
        // The heading appears only when there are items; the same holds for the allocation heading
        // below.
        if (snapshot.itemTotals.isNotEmpty()) Text("Articles vendus", fontWeight = FontWeight.Bold)
        snapshot.itemTotals.forEach { item ->
            ClosureMoneyRow("${item.designationSnapshot} × ${item.quantity}", item.grossMinor, item.currency)
        }
        // Each share shows its rule name and percentage as stored in the report snapshot, with the
        // amount in that share's currency.
        if (snapshot.allocations.isNotEmpty()) Text("Répartition des ventes", fontWeight = FontWeight.Bold)
        snapshot.allocations.forEach { share ->
            ClosureMoneyRow("${share.ruleNameSnapshot} · ${share.percentageBps / 100.0} %", share.amountMinor, share.currency)
        }
    }
}

// "20" gives 2000 and "12,5" gives 1250 basis points; blank or unparsable text gives null.
internal fun parseAllocationPercentBps(text: String): Int? =
    text.trim().replace(',', '.').toBigDecimalOrNull()?.movePointRight(2)?.toInt()

/**
 * A new formatter is made on each call. It uses the device's default locale and time zone, with a
 * minute-level pattern.
 */
private fun formatReportEpoch(epochMs: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(epochMs))
