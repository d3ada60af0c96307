/*
 * Suspending submit task that reads the pharmacy lot form, saves a new lot through the repository,
 * then clears three fields and bumps a refresh counter.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope

internal class PharmacyLotSubmit(
    private val repository: LocalSalesRepository,
    private val daysDelegate: MutableState<String>,
    private val productDelegate: MutableState<String>,
    private val lotDelegate: MutableState<String>,
    private val qtyDelegate: MutableState<String>,
    private val refreshDelegate: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val nowMs = System.currentTimeMillis()
        // Unparsable text counts as 0 days. Negatives are raised to 0, so 3 adds 259,200,000 ms
        // and -5 gives exactly now.
        val days = daysDelegate.value.toLongOrNull() ?: 0L
        // Expiry is the given number of days from now, in milliseconds.
        val expiryMs = nowMs + days.coerceAtLeast(0L) * 86_400_000L
        val product = productDelegate.value
        val lot = lotDelegate.value
        // Unparsable or negative quantities are saved as 0.
        val qty = qtyDelegate.value.toIntOrNull() ?: 0
        repository.addPharmacyLot(product, lot, expiryMs, qty.coerceAtLeast(0))
        productDelegate.value = ""
        lotDelegate.value = ""
        qtyDelegate.value = ""
        // The days field is not cleared, so its value carries over to the next entry.
        refreshDelegate.value = refreshDelegate.value + 1
    }
}
