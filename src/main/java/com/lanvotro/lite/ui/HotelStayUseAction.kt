/*
 * Click handler that launches the stay-use task, built from the stay, repository and callback, in
 * the given coroutine scope and returns without waiting for it.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.HotelLocalStayEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HotelStayUseAction(
    private val scope: CoroutineScope,
    private val stay: HotelLocalStayEntity,
    private val repository: LocalSalesRepository,
    private val onUseContext: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch(block = HotelStayUseTask(stay, repository, onUseContext))
    }
}
