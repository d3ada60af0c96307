/*
 * Returns a suspend action that shows the snackbar prompt to pick a default screen.
 */
package com.lanvotro.lite.ui

import androidx.compose.material3.SnackbarHostState

private fun ChooseDefaultScreenHint(snackbar: SnackbarHostState): suspend () -> Unit = {
    snackbar.showSnackbar("Choisissez l’écran par défaut")
}
