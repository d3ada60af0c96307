/*
 * Renders one closure row of a lazy list. The invoke operator takes the entity at the given index
 * and draws it inside an elevated card. All card content comes from
 * ImmutableDayClosureCardContent, which receives the adjustment, dialog, PDF and snackbar state
 * held by this instance. Every row drawn through the same instance reads and writes the same
 * MutableState objects, so a selection or adjustment started from one card is visible to the
 * others.
 */
package com.lanvotro.lite.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.ImmutableDayClosureEntity
import com.lanvotro.lite.data.ImmutableDayClosureSnapshot
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope

class ClosureItemContent(
    private val items: List<ImmutableDayClosureEntity>,
    private val canAdjust: Boolean,
    private val selectedClosureId: MutableState<String?>,
    private val adjustmentCurrency: MutableState<String>,
    private val adjustmentAmount: MutableState<String>,
    private val adjustmentReason: MutableState<String>,
    private val showAdjustment: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val operatorCode: String,
    private val androidContext: Context,
    private val closurePdfLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val closureSnapshot: MutableState<ImmutableDayClosureSnapshot?>,
    private val closureHashValid: MutableState<Boolean?>,
    private val snackbar: SnackbarHostState,
    private val closurePdfText: MutableState<String>,
    private val closurePdfId: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val closure = items[index]

        ElevatedCard {
            // The built content object is called at once with the card's column scope as its
            // receiver.
            ImmutableDayClosureCardContent(
                closure,
                canAdjust,
                selectedClosureId,
                adjustmentCurrency,
                adjustmentAmount,
                adjustmentReason,
                showAdjustment,
                scope,
                repository,
                operatorCode,
                androidContext,
                closurePdfLauncher,
                closureSnapshot,
                closureHashValid,
                snackbar,
                closurePdfText,
                closurePdfId,
            )(this)
        }
    }
}
