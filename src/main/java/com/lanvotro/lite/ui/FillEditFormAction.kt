/*
 * Loads one payment method into the form's mutable states by copying its code, name, type, account
 * and default flag.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState

import com.lanvotro.lite.data.PaymentMethodEntity

private class FillEditFormAction(
    private val method: PaymentMethodEntity,
    private val editing: MutableState<PaymentMethodEntity?>,
    private val code: MutableState<String>,
    private val name: MutableState<String>,
    private val methodType: MutableState<String>,
    private val accountId: MutableState<String>,
    private val isDefault: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Storing the method here makes a later SavePaymentMethodAction pass its id rather than
        // null.
        editing.value = method
        code.value = method.code
        name.value = method.name
        methodType.value = method.methodType
        accountId.value = method.accountId
        isDefault.value = method.isDefault
    }
}
