/*
 * Shows a license import result in a snackbar as its status and message, joined by a middle dot.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState
import com.lanvotro.lite.license.LicenseContext

internal suspend fun licenseImportResultSnackbar(snackbar: SnackbarHostState, imported: LicenseContext) {
    snackbar.showSnackbar("${imported.status} · ${imported.message}")
}
