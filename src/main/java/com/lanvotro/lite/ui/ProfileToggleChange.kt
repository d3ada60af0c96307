/*
 * Fits toggleProfile to the (Boolean) -> Unit shape that Checkbox's onCheckedChange expects; the
 * checked argument is not forwarded, so the call matches ProfileToggleClick's.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lanvotro.lite.domain.SalesProfile

internal class ProfileToggleChange(
    private val profile: SalesProfile,
    private val enabled: SnapshotStateList<SalesProfile>,
    private val order: SnapshotStateList<SalesProfile>,
    private val defaultProfileName: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        toggleProfile(enabled, order, defaultProfileName, profile)
    }
}
