/*
 * Draws the hotel stay at a list index as a selection card, titled with room code and guest name,
 * with status and formatted folio amount below. Choosing the card runs a remembered action that
 * launches the stay-use work in the given scope.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvotro.lite.data.HotelLocalStayEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.LocalFx
import kotlinx.coroutines.CoroutineScope

class HotelStayItemContent(
    private val items: List<HotelLocalStayEntity>,
    private val coroutineScope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val onUseContext: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val title = item.roomCode + " · " + item.guestName
        val subtitle = item.status + " · " + LocalFx.format(item.folioMinor, item.currency)
        // All four captured values are keys, so the action is rebuilt rather than keeping an old
        // scope, stay, repository or callback.
        val remembered = remember(coroutineScope, item, repository, onUseContext) {
            HotelStayUseAction(coroutineScope, item, repository, onUseContext)
        }
        ContextSelectionCard(
            title = title,
            subtitle = subtitle,
            action = "Utiliser chambre",
            onSelect = remembered,
        )
    }
}
