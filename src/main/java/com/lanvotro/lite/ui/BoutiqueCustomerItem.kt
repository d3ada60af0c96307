/*
 * Draws one lazy-list row for a customer as a selection card; tapping the card launches that
 * customer's context selection.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lanvotro.lite.data.LocalCustomerEntity
import com.lanvotro.lite.data.LocalSalesRepository

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.BoutiqueCustomerItem(
    items: List<LocalCustomerEntity>,
    index: Int,
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    onUseContext: () -> Unit,
) {
    // The index must be within items, or this lookup throws.
    val customer = items[index]
    // A null or blank phone shows the fixed fallback subtitle.
    ContextSelectionCard(
        title = customer.name,
        subtitle = customer.phone.orEmpty().ifBlank { "Sans téléphone" },
        action = "Utiliser pour la vente",
        onSelect = remember(scope, customer, repository, onUseContext) {
            {
                // The remembered lambda is kept across recompositions until scope, customer,
                // repository or callback changes.
                launchBoutiqueCustomerContext(
                    scope = scope,
                    customer = customer,
                    repository = repository,
                    onUseContext = onUseContext,
                )
            }
        },
    )
}
