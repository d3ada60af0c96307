/*
 * Saves a receipt configuration through the repository and reports the outcome in the snackbar.
 * runCatching catches a failing save, which then shows the exception message or a fallback text.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.ReceiptConfigurationEntity

internal suspend inline fun saveReceiptAndReport(
    repository: LocalSalesRepository,
    entity: ReceiptConfigurationEntity,
    operatorCode: String,
    snackbar: SnackbarHostState,
) {
    val result = runCatching { repository.saveReceiptConfiguration(entity, operatorCode) }
    if (result.isSuccess) snackbar.showSnackbar("Configuration ticket enregistrée")
    result.exceptionOrNull()?.let { snackbar.showSnackbar(it.message ?: "Enregistrement impossible") }
}
