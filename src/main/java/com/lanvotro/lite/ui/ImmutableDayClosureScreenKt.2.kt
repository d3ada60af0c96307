/*
 * Shows one business's daily ledger closure for a chosen date and drives its draft, lock and
 * validation actions against LocalSalesRepository. A date change triggers load(), which fetches
 * the stored draft and the digest expected for locking. Edits to the draft or to the allocation
 * text recompute the allocation amounts and a preview snapshot. saveOrLock and validate call the
 * repository, then refresh the closure history from the DAO and reload the draft. The register
 * list and history come straight from the database DAOs, and the private helpers below render
 * money rows and parse typed amounts.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.ImmutableDayClosureDraft
import com.lanvotro.lite.data.ImmutableDayClosureEntity
import com.lanvotro.lite.data.ImmutableDayClosureSnapshot
import com.lanvotro.lite.data.LocalRegisterEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.LocalFx
import java.math.RoundingMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ImmutableDayClosureScreen(
    repository: LocalSalesRepository,
    businessId: String,
    permissions: Set<String>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val registerDao = remember { WoloDatabase.get(context).localRegisterDao() }
    val controlsDao = remember { WoloDatabase.get(context).immutableLedgerControlDao() }
    val isOwner = remember { LocalWorkspaceSession.isOwner(context) }
    // Starts at today's date string; every change reruns the LaunchedEffect keyed on selectedDate,
    // which reloads the draft.
    var selectedDate by remember { mutableStateOf(todayYyyyMmDd()) }
    var registers by remember { mutableStateOf(emptyList<LocalRegisterEntity>()) }
    var controls by remember { mutableStateOf(emptyList<ImmutableDayClosureEntity>()) }
    var draft by remember { mutableStateOf(ImmutableDayClosureDraft()) }
    var distributionText by remember { mutableStateOf("") }
    // Digest taken from the last successful load; it is reset to null at the start of each load
    // and after validation, and passed to lockDay and validateDay.
    var expectedLockDigest by remember { mutableStateOf<String?>(null) }
    var statusMessage by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var snapshot by remember { mutableStateOf<ImmutableDayClosureSnapshot?>(null) }
    var confirmLock by remember { mutableStateOf(false) }
    // Holds the running load so a newer load can cancel it.
    var loadJob by remember { mutableStateOf<Job?>(null) }
    // Recomputed on every recomposition: the text is split on comma, semicolon or pipe, blank
    // pieces are dropped, and each piece is parsed in the draft currency's minor units. Any
    // unparsable or overflowing piece makes the whole array null, not partial. Example in USD:
    // "10; 2.5|3" gives [1000, 250, 300]. Empty text gives an empty array, not null.
    val allocationAmounts = runCatching { distributionText
        .split(Regex("""[,;|]"""))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { parseClosureAmountMinor(it, draft.currency) }
        .toLongArray() }.getOrNull()
    // Reruns whenever the draft or the allocation text changes. A null array sets the error status
    // and clears the snapshot; any exception from the preview also leaves the snapshot null.
    LaunchedEffect(draft, distributionText) {
        if (allocationAmounts == null) statusMessage = "Montant de répartition invalide."
        snapshot = allocationAmounts?.let { amounts -> runCatching { repository.previewSnapshot(selectedDate, draft, amounts) }.getOrNull() }
    }
    // isOwner is remembered once, so this runs only on first composition; later refreshes of the
    // history come from save, lock and validate.
    LaunchedEffect(isOwner) {
        registers = registerDao.list(businessId)
        controls = controlsDao.historyLocal(businessId)
    }
    fun load() {
        // Cancelling the previous job keeps a slower earlier load from overwriting the draft of a
        // newer date.
        loadJob?.cancel()
        loadJob = scope.launch {
            // Cleared first so that a lock started while loading sends null rather than the
            // previous date's digest.
            expectedLockDigest = null
            val loaded = repository.loadDraft(selectedDate)
            draft = loaded
            try {
                // Uses the allocationAmounts captured when this load() was created. A negative
                // amount stops here after the draft is replaced, keeping the typed text and
                // leaving the digest null.
                allocationAmounts?.forEach { amount ->
                    require(amount >= 0L) { "Les répartitions doivent rester positives." }
                }
            } catch (error: IllegalArgumentException) {
                statusMessage = error.message ?: "Répartition invalide."
                return@launch
            }
            // A successful load discards typed allocations, so the next preview runs with an empty
            // array.
            distributionText = ""
            expectedLockDigest = loaded.expectedDigest
            statusMessage = if (loaded.locked) "Clôture verrouillée lue depuis le ledger local." else "Brouillon de clôture journalière."
        }
    }
    fun saveOrLock(lock: Boolean) {
        scope.launch {
            try {
                if (lock) {
                    // A null allocation array throws through error(), and the catch below shows
                    // its message as the status.
                    repository.lockDay(selectedDate, draft, allocationAmounts ?: error("Montant de répartition invalide."), expectedLockDigest)
                    statusMessage = "Clôture journalière verrouillée, équation évaluée et chaînée."
                } else {
                    repository.saveDraft(selectedDate, draft, allocationAmounts ?: error("Montant de répartition invalide."))
                    statusMessage = "Brouillon sauvegardé localement, en attente de sync serveur."
                }
                // Runs only after the repository call returned without throwing; load() also
                // fetches a fresh expected digest.
                controls = controlsDao.historyLocal(businessId)
                load()
            } catch (error: Exception) {
                statusMessage = error.message ?: "Clôture impossible."
            }
        }
    }
    fun validate() {
        scope.launch {
            try {
                // Sends the digest from the last load; the status shows the first ten characters
                // of the returned record's sha256.
                val locked = repository.validateDay(selectedDate, message, expectedLockDigest)
                expectedLockDigest = null
                statusMessage = "Validation SHA ${locked.sha256.take(10)} journalisée."
                controls = controlsDao.historyLocal(businessId)
                load()
            } catch (error: Exception) {
                statusMessage = error.message ?: "Validation impossible."
            }
        }
    }
    // Fires on first composition and again on each date change.
    LaunchedEffect(selectedDate) { load() }
    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Clôture ledger du jour", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        ImmutableDayClosureCard(
            selectedDate = selectedDate,
            draft = draft,
            snapshot = snapshot,
            registers = registers,
            controls = controls,
            distributionText = distributionText,
            isOwner = isOwner,
            statusMessage = statusMessage,
            message = message,
            onDateChange = { selectedDate = it },
            onDraftChange = { draft = it },
            onDistributionTextChange = { distributionText = it },
            onMessageChange = { message = it },
            onSave = { saveOrLock(false) },
            onLock = { if (isOwner) confirmLock = true else saveOrLock(true) },
            onValidate = ::validate,
        )
    }

    // Confirming closes the dialog before starting the lock; dismissing or cancelling only closes
    // it.
    if (confirmLock) {
        AlertDialog(
            onDismissRequest = { confirmLock = false },
            title = { Text("Confirmer la clôture ledger") },
            text = { Text("Le SHA et les totaux affichés seront vérifiés contre le serveur avant verrouillage.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLock = false
                        saveOrLock(true)
                    }
                ) { Text("Verrouiller") }
            },
            dismissButton = { TextButton(onClick = { confirmLock = false }) { Text("Annuler") } },
        )
    }
}

@Composable
private fun ClosureSectionHeader(title: String, detail: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, fontWeight = FontWeight.Black)
        Text(detail, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ClosureMoneyRow(label: String, amountMinor: Long, currency: String, strong: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal,
        )
        // A negative amount is formatted from its magnitude with a leading minus sign, so
        // LocalFx.format is given the positive value.
        Text(
            if (amountMinor < 0L) "-" + LocalFx.format(-amountMinor, currency) else LocalFx.format(amountMinor, currency),
            fontWeight = if (strong) FontWeight.Black else FontWeight.Normal,
        )
    }
}

// CDF amounts have no minor unit; other currencies are stored in hundredths.
private fun parseClosureAmountMinor(text: String, currency: String): Long {
    // Commas are read as decimal points; text that is not a number raises IllegalStateException
    // with "Montant invalide".
    val decimal = text.trim().replace(",", ".").toBigDecimalOrNull() ?: error("Montant invalide")
    return if (currency == "CDF") {
        // HALF_UP rounds "2.5" to 3; longValueExact throws ArithmeticException when the result
        // does not fit in a Long.
        decimal.setScale(0, RoundingMode.HALF_UP).longValueExact()
    } else {
        // Shifts two places before rounding: "12.345" becomes 1234.5, then 1235.
        decimal.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
    }
}
