/*
 * Makes a customer the boutique business context with a display label and a JSON payload, then
 * tells the caller.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.LocalCustomerEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.SalesProfile

import org.json.JSONObject

internal suspend fun useBoutiqueCustomerContext(
    customer: LocalCustomerEntity,
    repository: LocalSalesRepository,
    onUseContext: () -> Unit,
) {
    repository.selectBusinessContext(
        profile = SalesProfile.BOUTIQUE,
        contextType = "CUSTOMER",
        contextRef = customer.id,
        contextLabel = "Client · ${customer.name}",
        payloadJson = JSONObject()
            .put("profile", "BOUTIQUE")
            .put("context_type", "CUSTOMER")
            .put("customer_id", customer.id)
            .put("customer_name", customer.name)
            .put("customer_phone", customer.phone)
            .toString(),
    )
    // The callback runs only after the selection call returns without throwing.
    onUseContext()
}
