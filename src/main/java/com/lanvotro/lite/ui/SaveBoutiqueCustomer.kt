/*
 * Saves the entered customer, then clears the three form fields and bumps the refresh counter.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.LocalSalesRepository

internal suspend fun saveBoutiqueCustomer(
    repository: LocalSalesRepository,
    name: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    refresh: MutableState<Int>,
) {
    repository.addCustomer(name.value, phone.value, email.value)
    // The fields clear only after addCustomer returns, so a throw leaves the user's input in
    // place.
    name.value = ""
    phone.value = ""
    email.value = ""
    refresh.value += 1
}
