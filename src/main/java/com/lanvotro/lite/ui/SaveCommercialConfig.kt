/*
 * Returns a suspend action that saves the commercial workspace and reports the result in a
 * snackbar. The mode maps are expanded to cover every SalesProfile entry, and the default modes
 * fill any gaps. On success, onSaved runs only after the confirmation snackbar finishes. On
 * failure, the snackbar shows the error's message or a generic text. saving is reset to false
 * after either outcome.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.SalesProfile

private fun SaveCommercialConfig(
    repository: LocalSalesRepository,
    enabled: SnapshotStateList<SalesProfile>,
    defaultProfile: SalesProfile,
    order: SnapshotStateList<SalesProfile>,
    operatorCode: String,
    businessName: MutableState<String>,
    layoutModes: SnapshotStateMap<String, String>,
    productDisplayModes: SnapshotStateMap<String, String>,
    snackbar: SnackbarHostState,
    onSaved: () -> Unit,
    saving: MutableState<Boolean>,
): suspend () -> Unit = {
    runCatching {
        repository.saveCommercialWorkspace(
            businessName = businessName.value,
            enabledProfiles = enabled.toList(),
            defaultProfile = defaultProfile,
            orderedProfiles = order.toList(),
            operatorCode = operatorCode,
            salesLayoutModes = SalesProfile.entries.associate {
                // Profiles never touched in the UI still get an entry here, so the saved map holds
                // one value for each SalesProfile.
                it to (layoutModes[it.name] ?: ProductLayoutMode.TOP_MENU.name)
            },
            productDisplayModes = SalesProfile.entries.associate {
                it to (productDisplayModes[it.name] ?: ProductDisplayMode.GRID_WITH_IMAGE.name)
            },
        )
    }.onSuccess {
        snackbar.showSnackbar("Configuration commerciale enregistrée")
        onSaved()
    }.onFailure { error ->
        snackbar.showSnackbar(error.message ?: "Configuration impossible")
    }
    saving.value = false
}
