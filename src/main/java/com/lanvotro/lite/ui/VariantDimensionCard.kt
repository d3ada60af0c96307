/*
 * Shows one variant dimension as a header, a horizontal row of toggle chips for its existing
 * values, and an input row for adding a new value. The chip selection goes into a map shared
 * across dimensions. The typed text and the id of the dimension being edited are also shared, so
 * only one card's field shows text at a time. Saving runs on the supplied coroutine scope. On
 * success the field is cleared and refresh is incremented; if the save throws, the error message
 * appears in the snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.VariantDimensionEntity
import com.lanvotro.lite.data.VariantValueEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun VariantDimensionCard(
    dimension: VariantDimensionEntity,
    valuesByDimension: MutableState<Map<String, List<VariantValueEntity>>>,
    selectedValues: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    repository: LocalSalesRepository,
    selectedDimensionId: MutableState<String>,
    valueText: MutableState<String>,
    refresh: MutableState<Int>,
    snackbar: SnackbarHostState,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text("${dimension.position}. ${dimension.name}", fontWeight = FontWeight.Bold)
        // Tapping the selected chip clears the dimension's selection, and tapping any other chip
        // replaces it, so each dimension keeps at most one selected value.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Chips are keyed by value id so they keep their identity when the list changes; a
            // dimension with no entry in the map shows no chips.
            items((valuesByDimension.value[dimension.id].orEmpty()), key = { it.id }) { value ->
                FilterChip(
                    selected = selectedValues[dimension.id] == value.id,
                    onClick = { if (selectedValues[dimension.id] == value.id) selectedValues.remove(dimension.id) else selectedValues[dimension.id] = value.id },
                    label = { Text(value.value) },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The typed text only shows for the dimension currently being edited
            OutlinedTextField(
                value = if (selectedDimensionId.value == dimension.id) valueText.value else "",
                onValueChange = { valueText.value = it; selectedDimensionId.value = dimension.id },
                modifier = Modifier.weight(1f),
                label = { Text("Valor") },
                singleLine = true,
            )
            // The button is enabled only while this card owns the typed text and that text is not
            // blank. valueText is read again when the coroutine runs. If saveVariantValue throws,
            // the text and refresh stay unchanged and the snackbar falls back to "Valor inválido"
            // when the error has no message.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        runCatching { repository.saveVariantValue(dimension.id, valueText.value); valueText.value = ""; refresh.value++ }
                            .onFailure { snackbar.showSnackbar(it.message ?: "Valor inválido") }
                    }
                },
                enabled = selectedDimensionId.value == dimension.id && valueText.value.isNotBlank(),
            ) { Text("+") }
        }
    }
}
