/*
 * Acts as a no-argument click handler. In a coroutine on the given scope, it records one pump
 * reading as the STATION business context, then calls onUseContext.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.StationLocalReadingEntity
import com.lanvotro.lite.domain.SalesProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class StationReadingUseAction(
    private val scope: CoroutineScope,
    private val reading: StationLocalReadingEntity,
    private val repository: LocalSalesRepository,
    private val onUseContext: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke does not wait for the selection to finish.
        scope.launch {
            // Copies every shown reading field into a JSON string passed along with the selection,
            // with liters stored under liters_snapshot.
            val payload = JSONObject()
                .put("profile", "STATION")
                .put("context_type", "PUMP_READING")
                .put("reading_id", reading.id)
                .put("pump_code", reading.pumpCode)
                .put("product_label", reading.productLabel)
                .put("opening_index", reading.openingIndex)
                .put("closing_index", reading.closingIndex)
                .put("liters_snapshot", reading.liters)
                .toString()
            repository.selectBusinessContext(
                SalesProfile.STATION,
                "PUMP_READING",
                reading.id,
                "Pompe ${reading.pumpCode} · ${reading.productLabel}",
                payload
            )
            // Runs only after selectBusinessContext returns in the same coroutine. If that call
            // throws, the callback is skipped.
            onUseContext()
        }
    }
}
