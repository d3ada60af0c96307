/*
 * Zero-argument handler that runs the same toggleProfile call on the shared enabled list, order
 * list and default name as ProfileToggleChange does.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lanvotro.lite.domain.SalesProfile

internal class ProfileToggleClick(
    private val profile: SalesProfile,
    private val enabled: SnapshotStateList<SalesProfile>,
    private val order: SnapshotStateList<SalesProfile>,
    private val defaultProfileName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        toggleProfile(enabled, order, defaultProfileName, profile)
    }
}
