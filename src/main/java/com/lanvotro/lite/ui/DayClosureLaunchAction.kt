/*
 * On each call, this click handler launches a coroutine that loads the closure's ledger and passes
 * its readable form to startWombAuthenticNotary. A snackbar is shown only when that call returns
 * true.
 */
package com.lanvotro.lite.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.lanvotro.lite.data.ImmutableDayClosureEntity
import com.lanvotro.lite.data.LocalSalesRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DayClosureLaunchAction(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val closure: ImmutableDayClosureEntity,
    private val androidContext: Context,
    private val operatorCode: String,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val ledger = repository.closureLedger(closure.id)
            // showSnackbar suspends, so it must run inside the launched coroutine rather than in
            // invoke itself.
            if (startWombAuthenticNotary(androidContext, closure, ledger.readableLedger, operatorCode)) snackbar.showSnackbar("Wolo Closure Notary launched")
        }
    }
}
