package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.ClinicLocalActEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading value inside a composable subscribes that composable to the state, so it recomposes
 * whenever the value changes.
 */
private fun clinicLocalActsScreenList(state: MutableState<List<ClinicLocalActEntity>>) = state.value
private fun readStringState4(state: MutableState<String>) = state.value
private fun readStringState7(state: MutableState<String>) = state.value
private fun readStringState10(state: MutableState<String>) = state.value
private fun readStringState13(state: MutableState<String>) = state.value
private fun readStringState16(state: MutableState<String>) = state.value
private fun readIntState19(state: MutableState<Int>) = state.value
/**
 * Assigning value makes every composable that read this state recompose.
 */
private fun writeIntState20(state: MutableState<Int>, value: Int) { state.value = value }
private fun launchClinicLocalActsLoad(scope: CoroutineScope, repository: LocalSalesRepository, state: MutableState<List<ClinicLocalActEntity>>, stateOne: MutableState<String>, stateTwo: MutableState<String>, stateThree: MutableState<String>, stateFour: MutableState<String>, stateFive: MutableState<Int>) {
    // The load runs in the caller's scope and returns at once; the Job is dropped, so only
    // cancelling that scope stops it.
    scope.launch(block = ClinicLocalActsLoadBlock(repository, state, stateOne, stateTwo, stateThree, stateFour, stateFive))
}

/**
 * Card with a full-width action button; enabled defaults to true.
 */
@Composable
private fun ContextSelectionCard(title: String, subtitle: String, action: String, enabled: Boolean = true, onSelect: () -> Unit) {
    ElevatedCard {
        Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
            // When enabled is false the button ignores taps, so onSelect is never called.
            Button(onClick = onSelect, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(action) }
        }
    }
}
