/*
 * Mirrors MoveProfileDown, but calls moveProfile with a step of -1 for the given profile.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lanvotro.lite.domain.SalesProfile

internal class MoveProfileUp(
    private val profile: SalesProfile,
    private val order: SnapshotStateList<SalesProfile>,
) : () -> Unit {
    override fun invoke() {
        moveProfile(order, profile, -1)
    }
}
