/*
 * Renders one selectable profile card. It marks the card when the profile is in enabled, and a
 * click hands the profile and the shared state to toggleProfileAction.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lanvotro.lite.domain.SalesProfile

internal class ListItem4(
    private val items: List<SalesProfile>,
    private val enabled: SnapshotStateList<SalesProfile>,
    private val order: SnapshotStateList<SalesProfile>,
    private val defaultProfileName: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val profile = items[index]
        // Reading the snapshot list during composition makes the card recompose when enabled
        // changes.
        val isEnabled = profile in enabled
        // With these four keys, the same click lambda is kept across recompositions and is rebuilt
        // only when one of them changes.
        val onClick = remember(enabled, order, defaultProfileName, profile) {
            { ->
                toggleProfileAction(
                    profile,
                    enabled,
                    order,
                    defaultProfileName
                )
            }
        }
        ElevatedCard(onClick) {
            SelectableProfileContent(isEnabled, enabled, order, defaultProfileName, profile)
        }
    }
}
