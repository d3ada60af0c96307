/*
 * Saves a clinic act from the form state, then resets the form and bumps the refresh counter so
 * readers reload.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun saveClinicLocalAct(
    repository: LocalSalesRepository,
    patient: MutableState<String>,
    act: MutableState<String>,
    payer: MutableState<String>,
    amount: MutableState<String>,
    currency: MutableState<String>,
    refresh: MutableState<Int>,
) {
    repository.addClinicAct(
        patientName = patient.value,
        actLabel = act.value,
        payer = payer.value,
        amountMinor = parseAmountMinor(amount.value, currency.value),
        currency = currency.value,
    )
    patient.value = ""
    act.value = ""
    // The payer goes back to its default "Patient", and the currency field is left as it was for
    // the next entry.
    payer.value = "Patient"
    amount.value = ""
    refresh.value += 1
}
