/*
 * Lets a plain, non-suspending click handler make a customer the boutique sale context by
 * launching the suspending work in the given scope.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.LocalCustomerEntity
import com.lanvotro.lite.data.LocalSalesRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchBoutiqueCustomerContext(
    scope: CoroutineScope,
    customer: LocalCustomerEntity,
    repository: LocalSalesRepository,
    onUseContext: () -> Unit,
) {
    // The returned Job is dropped, so the work lives or is cancelled with the scope.
    scope.launch {
        useBoutiqueCustomerContext(customer, repository, onUseContext)
    }
}
