/*
 * Cancels a validated sale through the repository, then refreshes the screen's state holders from
 * it and reports the outcome in a snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SaleEntity

suspend fun cancelSale(
    repository: LocalSalesRepository,
    sale: SaleEntity,
    operatorCode: String,
    permissionTokens: Set<String>?,
    cancellationReason: MutableState<String>,
    snackbar: SnackbarHostState,
    cancelledSaleIds: MutableState<Set<String>>,
    sales: MutableState<List<SaleEntity>>,
    cancellationTarget: MutableState<SaleEntity?>,
) {
    // runCatching turns any exception thrown by the repository into a failed outcome, so this call
    // never throws out of the function.
    val outcome = runCatching {
        repository.cancelValidatedSale(
            sale.id,
            cancellationReason.value,
            operatorCode,
            permissionTokens,
        )
    }
    if (outcome.isSuccess) {
        // Cancelled ids and recent sales are reloaded from the repository rather than patched
        // locally, so the screen matches what was stored.
        cancelledSaleIds.value = repository.cancelledSaleIdsNow()
        sales.value = repository.recentSalesNow()
        cancellationTarget.value = null
        cancellationReason.value = ""
        snackbar.showSnackbar("Facture annulée et auditée")
    } else {
        // On failure the target and reason are left as they were, and the exception message is
        // shown, or a fixed fallback when it is null.
        snackbar.showSnackbar(outcome.exceptionOrNull()?.message ?: "Annulation impossible")
    }
}
