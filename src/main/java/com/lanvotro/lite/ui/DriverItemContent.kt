/*
 * Builds one driver card per list index: the instance holds the list and shared dependencies, and
 * each call looks up one driver and passes it with them to DriverCardContent inside an
 * ElevatedCard.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.lanvotro.lite.data.DeliveryDriverEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope

// Renders the driver at the given index as an elevated card.
class DriverItemContent(
    private val items: List<DeliveryDriverEntity>,
    private val coroutineScope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val operatorCode: String,
    private val refresh: MutableIntState
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must be in 0 until items.size, or this throws IndexOutOfBoundsException.
        val item = items[index]
        ElevatedCard(
        ) {
            // Every card drawn by one instance gets the same refresh state and repository.
            DriverCardContent(
                coroutineScope = coroutineScope,
                repository = repository,
                item = item,
                operatorCode = operatorCode,
                refresh = refresh
            )
        }
    }
}
