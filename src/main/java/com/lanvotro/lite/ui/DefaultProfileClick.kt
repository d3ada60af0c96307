/*
 * Click handler that makes the given profile the default by writing its name into shared state.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.domain.SalesProfile

internal class DefaultProfileClick(
    private val profile: SalesProfile,
    private val defaultProfileName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        defaultProfileName.value = profile.name
    }
}
