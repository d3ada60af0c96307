/*
 * Previews one day closure when invoked. In the given scope it loads the closure snapshot, checks
 * the closure's stored hash, marks the closure as selected and records a PREVIEW document action
 * for the operator.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.lanvotro.lite.data.ImmutableDayClosureEntity
import com.lanvotro.lite.data.ImmutableDayClosureSnapshot
import com.lanvotro.lite.data.LocalSalesRepository

internal data class ClosurePreviewAction(
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val closure: ImmutableDayClosureEntity,
    private val operatorCode: String,
    private val closureSnapshot: MutableState<ImmutableDayClosureSnapshot?>,
    private val closureHashValid: MutableState<Boolean?>,
    private val selectedClosureId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Snapshot and hash result are set before the selected id, and the action is logged
            // last, so an exception while loading skips the log.
            closureSnapshot.value = repository.immutableDayClosureSnapshot(closure.id)
            closureHashValid.value = repository.verifyImmutableDayClosureHash(closure.id)
            selectedClosureId.value = closure.id
            repository.recordDayClosureDocumentAction(closure.id, "PREVIEW", operatorCode)
        }
    }
}
