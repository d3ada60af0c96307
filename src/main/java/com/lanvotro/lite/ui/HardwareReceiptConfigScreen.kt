/*
 * Holds two setup screens and the small row helpers they share. ReceiptConfigurationScreen loads
 * the receipt configuration and the enabled printers once. It then edits an in-memory copy of the
 * configuration, rebuilds the preview from that copy on every recomposition, and writes it back
 * only through the save button. HardwareConfigurationScreen reloads devices and the profile's
 * routes whenever its refresh counter changes. Its printer form, its other-hardware form and its
 * route assignment each call the repository and then bump that counter. A device id held in
 * directIoSentDeviceId shows a paper-confirmation button for that device.
 */
package com.lanvotro.lite.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.data.HardwareRouteEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.ReceiptConfigurationEntity
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.print.HybridPrinterDiscovery
import com.lanvotro.lite.print.PrinterCandidate
import kotlinx.coroutines.launch

/**
 * A bold title above a small detail line; it is internal, so other screens in the module can use
 * it too.
 */
@Composable
internal fun SectionHeader(title: String, detail: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, fontWeight = FontWeight.Black)
        Text(detail, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Single-choice chips over plain strings: the chip equal to selected is highlighted, and a tap
 * reports that chip's value. The chips wrap onto new lines through FlowRow. A selected value that
 * is not in the list highlights nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceRow(values: List<String>, selected: String, onSelect: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { value -> FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(value) }) }
    }
}

/**
 * The label takes the remaining width, which keeps the switch at the end of the row.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f)); Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Receipt layout: header, paper format, printed content, footer and a local preview. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReceiptConfigurationScreen(repository: LocalSalesRepository, operatorCode: String) {
    // Stays null until the first load finishes. Every edit replaces it with a copy, so nothing
    // reaches the repository until the save button is pressed.
    var config by remember { mutableStateOf<ReceiptConfigurationEntity?>(null) }
    var printers by remember { mutableStateOf<List<HardwareDeviceEntity>>(emptyList()) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on Unit, so it runs once each time the screen enters composition; printers enabled
    // elsewhere only appear after the screen is recreated.
    LaunchedEffect(Unit) {
        // Only enabled devices of type PRINTER are offered as the default printer.
        printers = repository.hardwareDevicesNow().filter { it.deviceType == "PRINTER" && it.enabled }
        config = repository.receiptConfigurationNow()
    }
    // While loading, this early return leaves the screen empty; c is the snapshot for this pass,
    // and every edit copies from it.
    val c = config ?: return
    Column(Modifier.fillMaxSize()) {
        SnackbarHost(snackbar)
        LazyColumn(Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item(content = sectionHeaderHeader)
            item { OutlinedTextField(c.businessName, { config = c.copy(businessName = it) }, Modifier.fillMaxWidth(), label = tradeNameLabel) }
            item { OutlinedTextField(c.addressLine, { config = c.copy(addressLine = it) }, Modifier.fillMaxWidth(), label = addressLabel) }
            item { OutlinedTextField(c.phone, { config = c.copy(phone = it) }, Modifier.fillMaxWidth(), label = phoneLabel) }
            item { OutlinedTextField(c.email, { config = c.copy(email = it) }, Modifier.fillMaxWidth(), label = emailLabel) }
            item { OutlinedTextField(c.taxIdLabel, { config = c.copy(taxIdLabel = it) }, Modifier.fillMaxWidth(), label = taxIdLabel) }
            item { OutlinedTextField(c.headerText, { config = c.copy(headerText = it) }, Modifier.fillMaxWidth(), label = freeHeaderTextLabel) }
            item(content = sectionHeaderFormat)
            // Widths are shown as strings and parsed back; toInt only ever sees these three
            // offered values. A stored width outside them highlights no chip.
            item { ChoiceRow(listOf("57", "58", "80"), c.paperWidthMm.toString()) { config = c.copy(paperWidthMm = it.toInt()) } }
            item { ChoiceRow(listOf("AUTO", "COMPACT", "NORMAL", "LARGE"), c.reportFontMode) { config = c.copy(reportFontMode = it) } }
            item {
                // Copies stay within the 1..3 the repository accepts.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The bounds hold at both ends: from 1, the minus button gives max(0, 1) = 1;
                    // from 3, the plus button turns 4 into 3.
                    OutlinedButton(onClick = { config = c.copy(copies = (c.copies - 1).coerceAtLeast(1)) }, content = minusLabel)
                    Text("Copies : ${c.copies}")
                    OutlinedButton(onClick = { config = c.copy(copies = (c.copies + 1).coerceAtMost(3)) }, content = plusLabel)
                }
            }
            item {
                // A blank id means no default printer: the profile route or Android print is used.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Choosing none stores an empty string, which the isBlank check above treats
                    // as no default printer.
                    FilterChip(c.defaultPrinterDeviceId.isBlank(), { config = c.copy(defaultPrinterDeviceId = "") }, label = noneLabel)
                    printers.forEach { p -> FilterChip(c.defaultPrinterDeviceId == p.id, { config = c.copy(defaultPrinterDeviceId = p.id) }, label = { Text(p.name) }) }
                }
            }
            item {
                Button(onClick = {
                    scope.launch {
                        // The ticket text comes from the unsaved copy c, so header and option
                        // edits appear in the test before anything is saved.
                        val result = printReceiptHybrid(context, repository, null, "WOLO-TEST", receiptPreviewText(c, "TICKET TEST", operatorCode))
                        snackbar.showSnackbar(receiptFeedback(result, "Ticket test envoyé"))
                    }
                }, content = testPrintLabel)
            }
            item(content = sectionHeaderContent)
            item { SwitchRow("Logo", c.printLogo) { config = c.copy(printLogo = it) } }
            item { SwitchRow("Taxes", c.showTax) { config = c.copy(showTax = it) } }
            item { SwitchRow("Opérateur", c.showOperator) { config = c.copy(showOperator = it) } }
            item { SwitchRow("Client", c.showCustomer) { config = c.copy(showCustomer = it) } }
            item { SwitchRow("Variante / unité", c.showVariantUom) { config = c.copy(showVariantUom = it) } }
            item { SwitchRow("Paiement", c.showPayment) { config = c.copy(showPayment = it) } }
            item { SwitchRow("Impression automatique (vente rapide)", c.autoPrintQuickSale) { config = c.copy(autoPrintQuickSale = it) } }
            item { OutlinedTextField(c.footerText, { config = c.copy(footerText = it) }, Modifier.fillMaxWidth(), label = footerLabel) }
            item(content = sectionHeaderPreview)
            // Rebuilt from c on every recomposition, so it follows each keystroke; the monospace
            // font keeps the dashed rules lined up with the text.
            item { Text(receiptPreviewText(c, "APERÇU", operatorCode), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
            // Saving and its snackbar feedback happen in saveReceiptAndReport; this screen does
            // not reload the configuration afterwards.
            item { Button(onClick = { scope.launch { saveReceiptAndReport(repository, c, operatorCode, snackbar) } }, modifier = Modifier.fillMaxWidth(), content = saveTicketLabel) }
        }
    }
}

/**
 * Devices and their routes by profile and role, with the optional physical print test. With a
 * deviceTypeFilter (a role code such as "BARCODE_SCANNER") only that role and its devices show.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HardwareConfigurationScreen(
    repository: LocalSalesRepository,
    profile: SalesProfile,
    operatorCode: String,
    deviceTypeFilter: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Bumped after each successful save, deactivation or route assignment to relaunch the loading
    // effect below.
    val refresh = remember { mutableStateOf(0) }
    val devices = remember { mutableStateOf<List<HardwareDeviceEntity>>(emptyList()) }
    var routes by remember { mutableStateOf<List<HardwareRouteEntity>>(emptyList()) }
    // Holds the id of the device awaiting the operator's paper confirmation, or null when no
    // device is awaiting it.
    val directIoSentDeviceId = remember { mutableStateOf<String?>(null) }
    // Without a filter, all six roles remain; with a code such as "SCALE", only that role remains.
    val roles = hardwareRoles.filter { deviceTypeFilter == null || it.code == deviceTypeFilter }
    // Printer form (section 2).
    val printerTransport = remember { mutableStateOf("LAN") }
    val printerCode = remember { mutableStateOf("") }
    val printerName = remember { mutableStateOf("") }
    val printerEndpoint = remember { mutableStateOf("") }
    val printerCapabilities = remember { mutableStateOf("ESC_POS") }
    // Passed to saveReceiptPrinter; the test row further down appears for the listed device whose
    // id it holds.
    val selectedDeviceId = remember { mutableStateOf("") }
    var candidates by remember { mutableStateOf<List<PrinterCandidate>>(emptyList()) }
    // Other hardware and assignment (section 3).
    val hwType = remember { mutableStateOf(roles.first().deviceType) }
    val hwTransport = remember { mutableStateOf("USB") }
    val hwCode = remember { mutableStateOf("") }
    val hwName = remember { mutableStateOf("") }
    val hwEndpoint = remember { mutableStateOf("") }
    val hwCapabilities = remember { mutableStateOf("") }
    // The role picked for assignment; it starts on the first visible role, and roles are swapped
    // only by label through the chips below.
    var routeRole by remember { mutableStateOf(roles.first()) }
    var routeDeviceId by remember { mutableStateOf("") }
    // Asks Android for BLUETOOTH_CONNECT; the answer only produces a snackbar, and discovery is
    // started separately by the search button.
    val bluetoothPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        scope.launch { snackbar.showSnackbar(if (granted) "Bluetooth autorisé" else "Bluetooth refusé") }
    }
    // Runs again on every refresh bump. Devices are narrowed to the visible roles' types only when
    // a filter is set, while routes are always narrowed to the visible roles' codes.
    LaunchedEffect(refresh.value) {
        devices.value = repository.hardwareDevicesNow()
            .filter { d -> deviceTypeFilter == null || roles.any { it.deviceType == d.deviceType } }
        routes = repository.hardwareRoutesNow(profile).filter { r -> roles.any { it.code == r.roleCode } }
    }
    val deviceList = devices.value
    Column(Modifier.fillMaxSize()) {
        SnackbarHost(snackbar)
        LazyColumn(Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item(content = sectionHeaderPrinters)
            // Items are keyed by device id, read from the current list through
            // HardwareConfigItemKey.
            items(
                deviceList.size,
                key = HardwareConfigItemKey({ (it as HardwareDeviceEntity).id }, deviceList),
                contentType = HardwareConfigItemContentType(HardwareConfigItemNoKey, deviceList),
            ) { index ->
                val device = deviceList[index]
                // HardwareConfigItemContent returns the item's composable built from the shared
                // state, which is invoked at once with this item scope and index.
                HardwareConfigItemContent(deviceList, scope, profile, context, repository, operatorCode, refresh, snackbar, directIoSentDeviceId)(this, index)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { scope.launch { deactivateHardwareDevice(repository, device, operatorCode, refresh, snackbar) } }, content = disableButtonLabel)
                    // Shown once test bytes went to a direct printer, until the operator confirms.
                    if (directIoSentDeviceId.value == device.id) {
                        Button(onClick = VerifyPhysicalPrintLauncher(scope, repository, device, operatorCode, snackbar, directIoSentDeviceId, refresh), content = confirmPaperLabel)
                    }
                }
            }
            // The printer sections show unless the screen is filtered to a role of another type.
            if (roles.any { it.deviceType == "PRINTER" }) {
                item(content = sectionHeaderAddPrinter)
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = {
                            scope.launch {
                                // Sets the device with id SYSTEM-PRINT-ANDROID as the default
                                // printer; if no such device exists, setDefaultHardwareDevice
                                // throws and its message becomes the snackbar text.
                                snackbar.showSnackbar(receiptFeedback(runCatching { repository.setDefaultHardwareDevice("SYSTEM-PRINT-ANDROID", operatorCode) }, "Impression système par défaut"))
                            }
                        }, content = useSystemPrintLabel)
                        OutlinedButton(onClick = { bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT) }, content = allowBluetoothLabel)
                    }
                }
                // Switching transport clears the discovered candidates, because they were listed
                // for the previous transport.
                item { ChoiceRow(listOf("LAN", "USB", "BLUETOOTH"), printerTransport.value) { printerTransport.value = it; candidates = emptyList() } }
                item {
                    // LAN printers are typed in; USB and paired Bluetooth printers can be listed.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (printerTransport.value != "LAN") {
                            // Discovery runs directly in the click handler, not in the coroutine
                            // scope; its result replaces the candidate list.
                            OutlinedButton(onClick = { candidates = HybridPrinterDiscovery.discover(context, printerTransport.value) }) { Text("Rechercher") }
                        }
                        candidates.forEach { candidate ->
                            FilterChip(printerEndpoint.value == candidate.endpoint, {
                                printerName.value = candidate.displayName
                                printerCode.value = candidate.codeSuggestion
                                printerEndpoint.value = candidate.endpoint
                                printerCapabilities.value = candidate.capabilityCsv
                            }, label = { Text(candidate.displayName) })
                        }
                    }
                }
                item { OutlinedTextField(printerName.value, { printerName.value = it }, Modifier.fillMaxWidth(), label = printerNameLabel) }
                item { OutlinedTextField(printerCode.value, { printerCode.value = it }, Modifier.fillMaxWidth(), label = codeWoloLabel) }
                item { OutlinedTextField(printerEndpoint.value, { printerEndpoint.value = it }, Modifier.fillMaxWidth(), label = { Text("Adresse (hôte:port, bt://, usb://)") }) }
                item { OutlinedTextField(printerCapabilities.value, { printerCapabilities.value = it }, Modifier.fillMaxWidth(), label = capabilitiesEscPosLabel) }
                item {
                    Button(onClick = {
                        scope.launch { saveReceiptPrinter(repository, operatorCode, printerCode, printerName, printerTransport, printerEndpoint, printerCapabilities, snackbar, selectedDeviceId, refresh) }
                    }, modifier = Modifier.fillMaxWidth(), content = saveprinterLabel)
                }
                // The printer just saved can be tested at once; the test stays optional.
                deviceList.firstOrNull { it.id == selectedDeviceId.value }?.let { saved ->
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = PrintTestLauncher(scope, saved, profile, context, snackbar, directIoSentDeviceId), content = testOptionalLabel)
                            if (directIoSentDeviceId.value == saved.id) {
                                Button(onClick = VerifyPhysicalPrintLauncher(scope, repository, saved, operatorCode, snackbar, directIoSentDeviceId, refresh), content = confirmPaperLabel)
                            }
                        }
                    }
                }
            }
            item { SectionHeader("3. Matériel & affectation au profil ${profile.label}", "Enregistrez un matériel puis affectez-le à un rôle du profil.") }
            // One chip per device type among the visible roles; distinct keeps repeated types from
            // producing duplicate chips.
            item { ChoiceRow(roles.map { it.deviceType }.distinct(), hwType.value) { hwType.value = it } }
            item { ChoiceRow(listOf("INTERNAL", "USB", "BLUETOOTH", "LAN", "MANUAL"), hwTransport.value) { hwTransport.value = it } }
            item { OutlinedTextField(hwCode.value, { hwCode.value = it }, Modifier.fillMaxWidth(), label = hardwareCodeLabel) }
            item { OutlinedTextField(hwName.value, { hwName.value = it }, Modifier.fillMaxWidth(), label = nameModelLabel) }
            item { OutlinedTextField(hwEndpoint.value, { hwEndpoint.value = it }, Modifier.fillMaxWidth(), label = referenceLocationLabel) }
            item { OutlinedTextField(hwCapabilities.value, { hwCapabilities.value = it }, Modifier.fillMaxWidth(), label = capabilitiesLabel) }
            item {
                Button(onClick = {
                    scope.launch { saveHardwareDevice(repository, operatorCode, hwCode, hwName, hwType, hwTransport, hwEndpoint, hwCapabilities, snackbar, refresh) }
                }, modifier = Modifier.fillMaxWidth(), content = saveHardwareLabel)
            }
            // Roles are shown by label and looked up again by it, so first finds the tapped role
            // as long as labels are unique. The chosen device is cleared because it may not fit
            // the new role.
            item { ChoiceRow(roles.map { it.label }, routeRole.label) { label -> routeRole = roles.first { it.label == label }; routeDeviceId = "" } }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only devices whose type matches the role's device type are offered; for
                    // example, the CASH_DRAWER role lists CASH_DRAWER devices.
                    deviceList.filter { it.deviceType == routeRole.deviceType }.forEach { d ->
                        FilterChip(routeDeviceId == d.id, { routeDeviceId = d.id }, label = { Text(d.name) })
                    }
                }
            }
            item {
                // Disabled until a device is picked. A refusal from the repository shows its
                // message and skips the reload.
                Button(enabled = routeDeviceId.isNotBlank(), onClick = {
                    scope.launch {
                        runCatching { repository.saveHardwareRoute(profile, routeRole.code, routeDeviceId, operatorCode) }
                            .onSuccess { refresh.value = refresh.value + 1; snackbar.showSnackbar("Affectation enregistrée") }
                            .onFailure { snackbar.showSnackbar(it.message ?: "Affectation impossible") }
                    }
                }, modifier = Modifier.fillMaxWidth(), content = assignProfileLabel)
            }
            item(content = sectionHeaderCurrentAssignments)
            // Each route row receives the routes list and the devices state, and is keyed by route
            // id.
            items(
                routes.size,
                key = HardwareRouteItemKey({ (it as HardwareRouteEntity).id }, routes),
                contentType = HardwareRouteItemContentType(HardwareConfigItemNoKey, routes),
            ) { index -> HardwareRouteItemContent(routes, devices)(this, index) }
        }
    }
}
