package com.lanvotro.lite.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Day closure screen: register selection, preview of the current closure, history of the
 * recorded closures, and the closing, report and adjustment dialogs.
 */
@Composable
fun ImmutableDayClosureScreen(
    repository: LocalSalesRepository,
    operatorCode: String,
    permissionTokens: Set<String>?
) {
    var reloadCounter by remember { mutableStateOf(0) }
    var registers by remember { mutableStateOf<List<LocalRegisterEntity>>(emptyList()) }
    var closures by remember { mutableStateOf<List<ImmutableDayClosureEntity>>(emptyList()) }
    var selectedRegisterCode by rememberSaveable { mutableStateOf("") }
    var preview by remember { mutableStateOf<ImmutableDayClosureDraft?>(null) }
    var previewError by remember { mutableStateOf<String?>(null) }
    var isCloseDialogShown by rememberSaveable { mutableStateOf(false) }
    var closureNote by rememberSaveable { mutableStateOf("") }
    var isClosing by remember { mutableStateOf(false) }
    var isAddRegisterShown by rememberSaveable { mutableStateOf(false) }
    var newRegisterCode by rememberSaveable { mutableStateOf("") }
    var newRegisterName by rememberSaveable { mutableStateOf("") }
    var selectedClosureId by rememberSaveable { mutableStateOf<String?>(null) }
    var snapshot by remember { mutableStateOf<ImmutableDayClosureSnapshot?>(null) }
    var snapshotMessage by remember { mutableStateOf<String?>(null) }
    var isSnapshotDialogShown by rememberSaveable { mutableStateOf(false) }
    var diagnosticCurrency by rememberSaveable { mutableStateOf("USD") }
    var diagnosticAmount by rememberSaveable { mutableStateOf("") }
    var diagnosticNotice by rememberSaveable { mutableStateOf("") }
    val canManageRegisters = permissionTokens == null ||
        permissionTokens.contains("ALL") ||
        permissionTokens.contains("DAY_CLOSURE_ADJUST")
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    var snapshotStatus by remember { mutableStateOf("") }
    var pendingExportSnapshot by remember { mutableStateOf<ImmutableDayClosureSnapshot?>(null) }

    val exportPdfLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        val targetSnapshot = pendingExportSnapshot
        pendingExportSnapshot = null
        if (uri == null || targetSnapshot == null) {
            snapshotStatus = "Aucun fichier choisi, export annulé."
        } else {
            scope.launch {
                snapshotStatus = runCatching {
                    context.contentResolver.openOutputStream(uri)?.use { output ->
                        ClosureSnapshotReport.writePdf(output, targetSnapshot)
                    } ?: error("Impossible d'ouvrir le fichier choisi.")
                    repository.logImmutableDayClosureExport(targetSnapshot.id, operatorCode)
                    "Export enregistré en PDF A4."
                }.getOrElse { it.message.orEmpty() }
                snackbarHostState.showSnackbar(snapshotStatus)
            }
        }
    }

    // Reloads registers, closures and the preview of the selected register.
    suspend fun reloadAll() {
        registers = runCatching { repository.loadRegisters() }.getOrDefault(registers)
        closures = runCatching { repository.loadImmutableDayClosures() }.getOrDefault(closures)
        if (selectedRegisterCode.isBlank()) {
            selectedRegisterCode = registers.firstOrNull { it.isDefault }?.code ?: registers.firstOrNull()?.code.orEmpty()
        }

        if (selectedRegisterCode.isBlank()) {
            preview = null
            previewError = "Aucune caisse active disponible."
        } else {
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

    LaunchedEffect(reloadCounter) {
        reloadAll()
    }

    LaunchedEffect(selectedRegisterCode) {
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

        LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            item {
                Text("Caisses", fontWeight = FontWeight.Bold)
            }
            item {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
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
                TextButton(
                    onClick = {
                        scope.launch {
                            val message = runCatching {
                                repository.setActiveRegister(selectedRegisterCode, operatorCode)
                                "Caisse active mise à jour."
                            }.getOrElse { it.message.orEmpty() }
                            snackbarHostState.showSnackbar(message)
                            reloadCounter += 1
                        }
                    },
                    enabled = registers.any { it.code == selectedRegisterCode && !it.isDefault }
                ) { Text("Définir comme caisse active") }
            }
            item {
                TextButton(onClick = { isAddRegisterShown = !isAddRegisterShown }) {
                    Text(if (isAddRegisterShown) "Masquer création caisse" else "+ Ajouter une caisse")
                }
            }
            if (isAddRegisterShown) {
                item {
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
                                val code = newRegisterCode.trim()
                                val message = runCatching {
                                    repository.createRegister(code, newRegisterName.trim(), operatorCode)
                                    newRegisterCode = ""
                                    newRegisterName = ""
                                    isAddRegisterShown = false
                                    selectedRegisterCode = code
                                    "Caisse $code créée."
                                }.getOrElse { it.message.orEmpty() }
                                snackbarHostState.showSnackbar(message)
                                reloadCounter += 1
                            }
                        }
                    ) { Text("Créer la caisse") }
                }
            }
            item {
                Text("Clôture du jour", fontWeight = FontWeight.Bold)
            }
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
                items(draft.currencyTotals, key = { "draft:" + it.currency }) {
                    Text("${it.currency}: ${MoneyFormatter.format(it.capturedAmount, it.currency)}")
                }
                if (draft.paymentTotals.isNotEmpty()) {
                    item {
                        Text("Détail moyens de paiement", fontWeight = FontWeight.Bold)
                    }
                    items(draft.paymentTotals, key = { "pay:" + it.currency + ":" + it.paymentMethodCode }) {
                        Text("${it.currency} · ${it.paymentMethodCode}: ${MoneyFormatter.format(it.capturedAmount, it.currency)} (${it.saleCount} vente(s))")
                    }
                }
                item {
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
            if (closures.isEmpty()) {
                item {
                    Text("Aucune clôture enregistrée.")
                }
            }
            items(closures, key = { "closure:" + it.id }) { closure ->
                ElevatedCard {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text("${closure.registerCode} · ${closure.businessDate}", fontWeight = FontWeight.Black)
                        Text("Snapshot capturé par ${closure.generatedBy}", style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        runCatching {
                                            repository.loadImmutableDayClosureSnapshot(closure.id)
                                        }.onSuccess { loaded ->
                                            selectedClosureId = closure.id
                                            snapshot = loaded
                                            snapshotMessage = null
                                        }.onFailure {
                                            snackbarHostState.showSnackbar(it.message.orEmpty())
                                        }
                                    }
                                }
                            ) { Text("Rapport") }
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        runCatching {
                                            repository.loadImmutableDayClosureSnapshot(closure.id)
                                        }.onSuccess { loaded ->
                                            pendingExportSnapshot = loaded
                                            snapshotStatus = "Export PDF en préparation..."
                                            exportPdfLauncher.launch("cloture-${closure.registerCode}-${closure.businessDate}.pdf")
                                        }.onFailure {
                                            snackbarHostState.showSnackbar(it.message.orEmpty())
                                        }
                                    }
                                }
                            ) { Text("Export PDF") }
                            if (canManageRegisters) {
                                TextButton(
                                    onClick = {
                                        selectedClosureId = closure.id
                                        diagnosticCurrency = "USD"
                                        diagnosticAmount = ""
                                        diagnosticNotice = ""
                                        isSnapshotDialogShown = true
                                    }
                                ) { Text("Ajuster") }
                            }
                        }
                    }
                }
            }
        }
    }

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
                            val message = runCatching {
                                repository.closeImmutableDay(
                                    registerCode = selectedRegisterCode,
                                    operatorCode = operatorCode,
                                    note = closureNote
                                )
                                "Clôture enregistrée. La suite reste autorisée et les ventes futures seront acceptées."
                            }.getOrElse { it.message.orEmpty() }
                            isClosing = false
                            isCloseDialogShown = false
                            closureNote = ""
                            snackbarHostState.showSnackbar(message)
                            reloadCounter += 1
                        }
                    },
                    enabled = !isClosing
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
                OutlinedTextField(
                    value = closureNote,
                    onValueChange = { closureNote = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Note (optionnelle)") }
                )
            }
        )
    }

    if (selectedClosureId != null && snapshot != null) {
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
                    Text("Clôture ${capturedSnapshot.businessDate} · ${capturedSnapshot.registerCode}")
                    snapshotMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Statut : ${capturedSnapshot.status}")
                    capturedSnapshot.totalsByCurrency.forEach {
                        Text("${it.currency}: ${MoneyFormatter.format(it.total, it.currency)}")
                    }
                    Text("Le rapport montre le snapshot de la clôture, pas les modifications ultérieures.")
                }
            }
        )
    }

    if (isSnapshotDialogShown && selectedClosureId != null) {
        AlertDialog(
            onDismissRequest = { isSnapshotDialogShown = false },
            confirmButton = {
                Button(onClick = {
                    selectedClosureId?.let { closureId ->
                        scope.launch {
                            val message = runCatching {
                                val amount = diagnosticAmount.replace(',', '.').toDoubleOrNull()
                                    ?: error("Montant invalide.")
                                repository.adjustImmutableDayClosure(
                                    closureId,
                                    diagnosticCurrency.uppercase(Locale.ROOT),
                                    amount,
                                    diagnosticNotice,
                                    operatorCode
                                )
                                isSnapshotDialogShown = false
                                "Ajustement enregistré."
                            }.getOrElse { it.message.orEmpty() }
                            snackbarHostState.showSnackbar(message)
                            reloadCounter += 1
                        }
                    }
                }) { Text("Enregistrer") }
            },
            dismissButton = {
                TextButton(onClick = { isSnapshotDialogShown = false }) { Text("Annuler") }
            },
            title = { Text("Ajustement de clôture") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = diagnosticCurrency,
                        onValueChange = { diagnosticCurrency = it.uppercase(Locale.ROOT) },
                        label = { Text("Devise") },
                        singleLine = true
                    )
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
