package com.lanvotro.lite.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.domain.SalesProfile

// Widgets, colours and modes of the commercial workspace screens (sales screens of the account).

val CashGreen = Color(0xFF1B8E5A)
val DeepSurfaceAlt = Color(0x1F77716A)

fun ActionButtonBorder(color: Color): BorderStroke = BorderStroke(2.dp, color)

enum class UiGlyph(val symbol: String) { UP("↑"), DOWN("↓"), SUCCESS("✓"), BACK("←") }

/** Navigation layout of a sales screen; the names are the values the repository stores. */
enum class ProductLayoutMode { SIDE_MENU, TOP_MENU, SEARCH }

/** How a sales screen shows its items; the names are the values the repository stores. */
enum class ProductDisplayMode { LIST, GRID, GRID_WITH_IMAGE }

fun layoutModeLabel(mode: String): String = when (mode) {
    ProductLayoutMode.SIDE_MENU.name -> "Menu latéral"
    ProductLayoutMode.SEARCH.name -> "Recherche"
    else -> "Menu en haut"
}

fun displayModeLabel(mode: String): String = when (mode) {
    ProductDisplayMode.LIST.name -> "Liste"
    ProductDisplayMode.GRID.name -> "Grille"
    else -> "Grille + images"
}

@Composable
fun AppLabel(glyph: UiGlyph, label: String) {
    Text("${glyph.symbol} $label", maxLines = 1)
}

@Composable
fun AppButton(glyph: UiGlyph, label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled) { AppLabel(glyph, label) }
}

/** A card that switches one setting on or off; a click anywhere on it toggles. */
@Composable
fun SettingsToggleCard(title: String, subtitle: String, checked: Boolean, onToggle: () -> Unit) {
    ElevatedCard(onClick = onToggle, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(subtitle, style = MaterialTheme.typography.labelSmall)
            }
            Switch(checked = checked, onCheckedChange = { onToggle() })
        }
    }
}

@Composable
fun SettingLine(title: String, subtitle: String, menuGlyph: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(menuGlyph, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(subtitle, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun ProductLayoutChoiceCard(mode: ProductLayoutMode, selected: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, border = if (selected) ActionButtonBorder(CashGreen) else null) { Text(layoutModeLabel(mode.name)) }
}

@Composable
fun ProductDisplayChoiceCard(mode: ProductDisplayMode, selected: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, border = if (selected) ActionButtonBorder(CashGreen) else null) { Text(displayModeLabel(mode.name)) }
}

/** Moves the profile by delta within the order, clamped to the list; a profile not in it is ignored. */
fun moveProfile(order: SnapshotStateList<SalesProfile>, profile: SalesProfile, delta: Int) {
    val index = order.indexOf(profile)
    if (index < 0) return
    val target = (index + delta).coerceIn(0, order.lastIndex)
    if (target == index) return
    order.removeAt(index)
    order.add(target, profile)
}

/**
 * Enables or disables the profile; a newly enabled one goes to the end of the order. A default
 * that is no longer enabled passes to the first enabled profile ("" when none is).
 */
fun toggleProfile(
    enabled: SnapshotStateList<SalesProfile>,
    order: SnapshotStateList<SalesProfile>,
    defaultProfileName: MutableState<String>,
    profile: SalesProfile,
) {
    if (enabled.contains(profile)) {
        enabled.remove(profile)
        order.remove(profile)
    } else {
        enabled.add(profile)
        order.add(profile)
    }
    if (enabled.none { it.name == defaultProfileName.value }) {
        defaultProfileName.value = enabled.firstOrNull()?.name.orEmpty()
    }
}
