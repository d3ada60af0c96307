/*
 * Draws one row of a profile card: a checkbox, then the profile's label in bold and a fixed French
 * description chosen by profile. The checked flag is fixed when the instance is built, so a caller
 * must build a new instance to show a new state. Checkbox changes go through ProfileToggleChange,
 * which gets the same enabled list, order list and default name that the caller passed in.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.domain.SalesProfile

// Card body: a checkbox to enable the profile, followed by its label and a short description.
internal class ProfileEnableCardContent(
    private val checked: Boolean,
    private val enabled: SnapshotStateList<SalesProfile>,
    private val order: SnapshotStateList<SalesProfile>,
    private val defaultProfileName: MutableState<String>,
    private val profile: SalesProfile,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keyed on the shared state and the profile, so the same callback instance survives
            // recomposition and is only rebuilt when one of them changes.
            val onCheckedChange = remember(enabled, order, defaultProfileName, profile) {
                ProfileToggleChange(profile, enabled, order, defaultProfileName)
            }
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
            )
            Spacer(Modifier.width(6.dp))
            // The weight gives this column the row width left after the checkbox and spacer, so
            // long text wraps inside it.
            Column(modifier = Modifier.weight(1.0f)) {
                Text(profile.label, fontWeight = FontWeight.Bold)
                Text(
                    when (profile) {
                        SalesProfile.STANDARD -> "Vente générique"
                        SalesProfile.BOUTIQUE -> "Boutique / commerce de détail"
                        SalesProfile.SUPERMARKET -> "Supermarché / scan rapide"
                        SalesProfile.RESTAURANT_BAR -> "Restaurant, bar, tables et commandes"
                        SalesProfile.HOTEL -> "Hôtel / folio"
                        SalesProfile.PHARMACY -> "Pharmacie"
                        SalesProfile.STATION -> "Station-service"
                        SalesProfile.SCHOOL -> "École"
                        SalesProfile.CLINIC -> "Clinique"
                    },
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
