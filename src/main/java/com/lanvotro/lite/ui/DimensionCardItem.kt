/*
 * Renders the variant dimension at a given lazy-list index inside an ElevatedCard by passing it,
 * along with shared state, to VariantDimensionCard. The constructor holds the dimension list, the
 * value and selection maps, the selected-dimension id, the text field, the refresh counter, the
 * snackbar, the coroutine scope and the repository.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.VariantDimensionEntity
import com.lanvotro.lite.data.VariantValueEntity
import kotlinx.coroutines.CoroutineScope

/**
 * One instance serves every index, so all cards get the same state holders, and a write through
 * one card is visible to the others.
 */
class DimensionCardItem(
    private val items: List<VariantDimensionEntity>,
    private val valuesByDimension: MutableState<Map<String, List<VariantValueEntity>>>,
    private val selectedValues: SnapshotStateMap<String, String>,
    private val coroutineScope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val selectedDimensionId: MutableState<String>,
    private val valueText: MutableState<String>,
    private val refresh: MutableState<Int>,
    private val snackbar: SnackbarHostState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val dimension = items[index]

        ElevatedCard {
            VariantDimensionCard(
                dimension = dimension,
                valuesByDimension = valuesByDimension,
                selectedValues = selectedValues,
                scope = coroutineScope,
                repository = repository,
                selectedDimensionId = selectedDimensionId,
                valueText = valueText,
                refresh = refresh,
                snackbar = snackbar
            )
        }
    }
}
