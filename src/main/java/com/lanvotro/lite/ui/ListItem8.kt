/*
 * Renders one profile card and marks it as default when its name matches the shared default-name
 * state. That state and the order list are passed to DefaultProfileContent.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lanvotro.lite.domain.SalesProfile

internal class ListItem8(
    private val items: List<SalesProfile>,
    private val defaultProfileName: MutableState<String?>,
    private val order: SnapshotStateList<SalesProfile>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val profile = items[index]
        // Reading value during composition makes the card recompose when the default name changes.
        val isDefault = defaultProfileName.value == profile.name
        ElevatedCard {
            DefaultProfileContent(isDefault, defaultProfileName, profile, order)
        }
    }
}
