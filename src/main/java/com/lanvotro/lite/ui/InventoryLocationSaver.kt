/*
 * Saves one inventory location from constructor-held values and reports the outcome in a snackbar.
 * Repository exceptions are caught, so a failure shows its message or a fallback text instead of
 * propagating.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalSalesRepository

class InventoryLocationSaver(
    private val repository: LocalSalesRepository,
    private val org: String,
    private val site: String,
    private val code: String,
    private val name: String,
    private val type: String,
    private val isDefault: Boolean,
    private val operatorCode: String,
    private val snackbar: SnackbarHostState,
    private val refresh: MutableState<Int>,
) {
  suspend fun saveAndReport() {
    val res =
        runCatching {
          repository.saveInventoryLocation("", org, site, code, name, type, isDefault, operatorCode)
        }
    if (res.isSuccess) {
      // Bumped before showSnackbar, which suspends until dismissed, so observers of this counter
      // refresh without waiting.
      refresh.value += 1
      snackbar.showSnackbar("Dépôt enregistré")
    }
    res.exceptionOrNull()?.let { snackbar.showSnackbar(it.message ?: "Erreur") }
  }
}
