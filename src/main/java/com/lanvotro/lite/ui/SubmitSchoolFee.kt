/*
 * Saves a new school fee built from the form state into the repository, then clears the form's
 * text fields and bumps a reload counter.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun submitSchoolFee(
    repository: LocalSalesRepository,
    studentState: MutableState<String>,
    classState: MutableState<String>,
    periodState: MutableState<String>,
    amountState: MutableState<String>,
    currencyState: MutableState<String>,
    paidState: MutableState<Boolean>,
    reloadState: MutableState<Int>
) {
    repository.addSchoolFee(
        studentName = studentState.value,
        className = classState.value,
        period = periodState.value,
        amountMinor = parseAmountMinor(amountState.value, currencyState.value),
        currency = currencyState.value,
        paid = paidState.value
    )
    // Currency and the paid flag are not reset, so the next entry keeps them.
    studentState.value = ""
    classState.value = ""
    periodState.value = ""
    amountState.value = ""
    // Incrementing rather than setting gives observers a new value after each save.
    reloadState.value += 1
}
