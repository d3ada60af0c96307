/*
 * Renders one pharmacy lot row in a lazy list. It picks the lot by index, decides from the current
 * clock whether the lot has expired, and shows a selection card whose action launches
 * recordPharmacyLocalLotUse on the given coroutine scope.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.PharmacyLocalLotEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PharmacyLocalLotItemContent(
    private val items: List<PharmacyLocalLotEntity>,
    private val coroutineScope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val onUseContext: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val lot = items[index]
        // A lot counts as expired only when its expiry is strictly earlier than now, so a lot
        // expiring at this exact millisecond is still usable; the check is redone on each
        // recomposition.
        val isExpired = lot.expiryEpochMs < System.currentTimeMillis()
        // Action is kept across recompositions until one of its inputs changes
        val onAction: () -> Unit = remember(coroutineScope, lot, repository, onUseContext) {
            {
                // launch returns at once, so the click handler never suspends while the lot use is
                // recorded.
                coroutineScope.launch {
                    recordPharmacyLocalLotUse(
                        lot = lot,
                        repository = repository,
                        onUseContext = onUseContext
                    )
                }
            }
        }
        ContextSelectionCard(
            title = "${lot.productName} · lot ${lot.lotCode}",
            subtitle = "Qté ${lot.quantity} · ${if (isExpired) "PÉRIMÉ" else "Expire"} ${formatEpoch(lot.expiryEpochMs)}",
            action = if (isExpired) "Lot périmé" else "Utiliser lot",
            enabled = !isExpired,
            onSelect = onAction
        )
    }
}
