/*
 * Tax admin screen: all form and list state lives in remembered states owned by this composable. A
 * refresh counter keys the effect that reloads the tax list, so every successful change just
 * increments it. Saving hands the form states to saveTaxAndReset inside a coroutine and shows any
 * exception in the snackbar. Each tax card loads itself into the same form states through
 * TaxRowEditAction, and its deactivation clears the form when that tax was the one loaded.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.TaxDefinitionEntity
import kotlinx.coroutines.launch

private val Labels = AdminScreenLabels

// Taxes of the local site: a form (name, rate in percent, price mode) above the active taxes.
// Tapping a tax loads it into the form; saving then updates it.
@Composable
fun TaxAdminScreen(repository: LocalSalesRepository) {
    // Counter whose value keys the LaunchedEffect below; each increment cancels any running load
    // and starts a new one.
    val refresh = remember { mutableStateOf(0) }
    val taxes = remember { mutableStateOf(emptyList<TaxDefinitionEntity>()) }
    // The tax loaded from a card, or null. It is passed to saveTaxAndReset and cleared here when
    // that same tax is deactivated.
    val editing = remember { mutableStateOf<TaxDefinitionEntity?>(null) }
    val name = remember { mutableStateOf("") }
    // The rate is held as raw typed text; nothing on this screen parses or checks it.
    val rate = remember { mutableStateOf("") }
    // Price mode is one of two strings, "EXCLUSIVE" (the default) or "INCLUSIVE"; only the two
    // chips below change it.
    val priceMode = remember { mutableStateOf("EXCLUSIVE") }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Runs on first composition and again after each refresh change. The whole list is replaced by
    // the repository's result.
    LaunchedEffect(refresh.value) { taxes.value = repository.taxesNow() }

    LazyColumn(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // The snackbar host sits in the first list item, so it scrolls with the header.
            SnackbarHost(snackbar)
            Text("Taxes", fontWeight = FontWeight.Black)
            Text("Taux entre 0 et 100 %. Hors taxe : la taxe s’ajoute au prix. Taxe incluse : le prix la contient.", style = MaterialTheme.typography.bodySmall)
        }
        item {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = Labels.taxNameLabel, singleLine = true)
        }
        item {
            OutlinedTextField(
                rate.value, { rate.value = it }, Modifier.fillMaxWidth(),
                label = Labels.taxRateLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Both chips read and write the single priceMode string, so exactly one of them is
                // selected at any time.
                FilterChip(priceMode.value == "EXCLUSIVE", { priceMode.value = "EXCLUSIVE" }, Labels.taxExclusiveChipText)
                FilterChip(priceMode.value == "INCLUSIVE", { priceMode.value = "INCLUSIVE" }, Labels.taxInclusiveChipText)
            }
        }
        item {
            // Only the name gates the button; the rate text is not checked before the call, so a
            // blank or invalid rate reaches saveTaxAndReset as typed.
            Button(
                onClick = {
                    scope.launch {
                        // A refused tax (blank name, rate out of 0..100) keeps the form as typed.
                        runCatching { saveTaxAndReset(repository, editing, name, rate, priceMode, refresh) }
                            .onFailure { snackbar.showSnackbar(it.message ?: "Erreur taxe") }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = name.value.isNotBlank(),
                content = Labels.saveTaxButtonText,
            )
        }
        // Keys are tax ids, which must be unique within the list. They keep each card's
        // composition tied to its tax across reloads.
        items(taxes.value, key = { it.id }) { tax ->
            ElevatedCard(onClick = TaxRowEditAction(tax, editing, name, rate, priceMode), modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(tax.name, fontWeight = FontWeight.Bold)
                        // rateBps divided by 100.0 gives the shown percentage: 1925 shows "19.25
                        // %" and 2000 shows "20.0 %". Any priceMode other than "INCLUSIVE" is
                        // labelled "Hors taxe".
                        Text("${tax.rateBps / 100.0} % · ${if (tax.priceMode == "INCLUSIVE") "Taxe incluse" else "Hors taxe"}", style = MaterialTheme.typography.bodySmall)
                    }
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // Deactivation comes first; the form is cleared only after the
                                // repository call returns.
                                repository.deactivateTax(tax.id)
                                // Only when the deactivated tax is the one loaded are editing,
                                // name and rate cleared; the price mode keeps its last value.
                                if (editing.value?.id == tax.id) {
                                    editing.value = null
                                    name.value = ""
                                    rate.value = ""
                                }
                                // Bumping the counter reloads the list, which the screen's text
                                // describes as the active taxes.
                                refresh.value += 1
                            }
                        },
                        content = Labels.deactivateTaxButtonText,
                    )
                }
            }
        }
    }
}
