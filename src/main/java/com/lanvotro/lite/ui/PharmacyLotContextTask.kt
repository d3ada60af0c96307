/*
 * Suspending task that makes a pharmacy lot the current business context and then notifies the
 * caller. It builds a JSON snapshot of the lot and passes it to the repository with a readable
 * label. The callback runs only after that suspend call returns.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.PharmacyLocalLotEntity
import com.lanvotro.lite.domain.SalesProfile
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class PharmacyLotContextTask(
    private val item: PharmacyLocalLotEntity,
    private val repository: LocalSalesRepository,
    private val onUseContext: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The quantity is copied into the string at selection time, so later stock changes do not
        // alter this payload.
        val metadata =
            JSONObject()
                .put("profile", "PHARMACY")
                .put("context_type", "PHARMACY_LOT")
                .put("lot_id", item.id)
                .put("product_name", item.productName)
                .put("lot_code", item.lotCode)
                .put("expiry_epoch_ms", item.expiryEpochMs)
                .put("quantity_snapshot", item.quantity)
                .toString()
        repository.selectBusinessContext(
            profile = SalesProfile.PHARMACY,
            contextType = "PHARMACY_LOT",
            contextRef = item.id,
            contextLabel = item.productName + " · lot " + item.lotCode,
            payloadJson = metadata,
        )
        onUseContext()
    }
}
