/*
 * Shows a modal bottom sheet that loads a sale quote for the given item ids and currency together
 * with the payment methods, shows the net, tax and gross totals, lets the user pick one method and
 * hands that method to onConfirm. A LaunchedEffect does the loading and writes four state values,
 * and the whole layout is drawn from those values. Each amount row goes through MoneyLine, which
 * formats it with LocalFx.format. Closing the sheet calls onDismiss.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.PaymentMethodEntity
import com.lanvotro.lite.data.SaleQuote
import com.lanvotro.lite.domain.LocalFx
import kotlin.coroutines.cancellation.CancellationException

/**
 * Bottom-sheet de paiement affichant un récapitulatif toutes taxes
 * et laissant choisir le mode de règlement avant confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutPaymentSheet(
    repository: LocalSalesRepository,
    repeatedItemIds: List<String>,
    currency: String,
    onDismiss: () -> Unit,
    onConfirm: (PaymentMethodEntity) -> Unit
) {
    // Quote, methods and error are kept with remember, so they are lost when the activity is
    // recreated and are set again by the effect; only the selected id is held with
    // rememberSaveable.
    var quote by remember { mutableStateOf<SaleQuote?>(null) }
    var methods by remember { mutableStateOf<List<PaymentMethodEntity>>(emptyList()) }
    // The selection counts only when it matches the id of a loaded method; until then the confirm
    // button stays disabled.
    var selectedMethodId by rememberSaveable { mutableStateOf("") }
    var loadError by remember { mutableStateOf<String?>(null) }

    // The effect restarts, and cancels any run still going, whenever the item ids or the currency
    // change. Both repository calls run in sequence inside one runCatching, so if either one
    // fails, the quote and methods from an earlier load stay on screen.
    LaunchedEffect(repeatedItemIds, currency) {
        runCatching {
            repository.saleQuote(repeatedItemIds, currency) to repository.paymentMethodsNow()
        }.onSuccess { (loadedQuote, loadedMethods) ->
            quote = loadedQuote
            methods = loadedMethods
            loadError = null
            // Picks the first method flagged isDefault, then falls back to the first method in the
            // list, then to an empty id. For example, with methods [A, B(default)] the selection
            // is B, and with [A, B] it is A.
            selectedMethodId = loadedMethods.firstOrNull { it.isDefault }?.id
                ?: loadedMethods.firstOrNull()?.id
                ?: ""
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // Cancellation is rethrown just above, so an effect restart is not shown as a load
            // error. Any other failure shows its message, or the fixed fallback text when the
            // message is null.
            loadError = throwable.message ?: "Chargement impossible"
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "Encaissement",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Black
            )
            // The error is shown above the totals. After a failed reload, the quote shown may
            // still be the one from an earlier successful load.
            loadError?.let { error ->
                Text(text = error, color = MaterialTheme.colorScheme.error)
            }
            quote?.let { saleQuote ->
                ElevatedCard {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The Long amounts come straight from the quote and are formatted by
                        // MoneyLine in the sheet's currency.
                        MoneyLine(label = "Net", amount = saleQuote.netTotalMinor, currency = currency)
                        MoneyLine(label = "Taxes", amount = saleQuote.taxTotalMinor, currency = currency)
                        HorizontalDivider()
                        MoneyLine(
                            label = "TOTAL",
                            amount = saleQuote.grossTotalMinor,
                            currency = currency,
                            strong = true
                        )
                    }
                }
            }
            Text(text = "Mode de paiement", fontWeight = FontWeight.Bold)
            // This branch runs whenever the list is empty and no error is set. After a failed
            // load, the list stays empty and only the error text explains why.
            if (methods.isEmpty() && loadError == null) {
                Text(
                    text = "Aucun mode de paiement actif.",
                    color = MaterialTheme.colorScheme.error
                )
            } else {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 260.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The id is used as the item key, so LazyColumn needs every id to be unique,
                    // and item state follows its method when the list changes.
                    items(methods, key = { it.id }) { method ->
                        val selected = selectedMethodId == method.id
                        // The method type is checked before the default flag, so a default method
                        // whose type is "CASH" shows "CASH", not "Défaut".
                        val activeBadge = if (method.methodType == "CASH") {
                            "CASH"
                        } else if (method.isDefault) {
                            "Défaut"
                        } else {
                            ""
                        }
                        // Tapping a card only changes the saved selection; nothing is confirmed
                        // until the button below is pressed.
                        ElevatedCard(
                            onClick = { selectedMethodId = method.id },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Row(
                                modifier = Modifier.padding(10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // The marker checks selection first and the default flag
                                    // second, so a default method that is also selected gets the
                                    // selected glyph.
                                    Text(
                                        text = when {
                                            selected -> "●"
                                            method.isDefault -> "◉"
                                            else -> "○"
                                        },
                                        color = if (selected) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.outline
                                        }
                                    )
                                    Column {
                                        Text(
                                            text = method.name,
                                            style = MaterialTheme.typography.bodyLarge
                                        )
                                        // Methods that are neither cash nor default get a blank
                                        // badge, and the badge Text is left out for them.
                                        if (activeBadge.isNotBlank()) {
                                            Text(
                                                text = activeBadge,
                                                style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.primary,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The click looks up the method again by the selected id. Because the button is
            // enabled only when a quote is loaded and that id matches a loaded method, onConfirm
            // always receives a method from the current list.
            Button(
                onClick = {
                    methods.firstOrNull { it.id == selectedMethodId }?.let(onConfirm)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = quote != null && methods.any { it.id == selectedMethodId }
            ) {
                Text(
                    text = "Encaisser",
                    fontWeight = FontWeight.Black
                )
            }
            // Leaves a fixed gap below the button, inside the navigation-bar padding.
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * Lays out one label and amount row. The label takes all free width through weight, which pushes
 * the amount to the right edge. The strong flag raises both texts by one weight step: the label
 * from Normal to Bold, and the amount from Bold to Black.
 */
@Composable
private fun MoneyLine(
    label: String,
    amount: Long,
    currency: String,
    strong: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal
        )
        Text(
            text = LocalFx.format(amount, currency),
            fontWeight = if (strong) FontWeight.Black else FontWeight.Bold
        )
    }
}
