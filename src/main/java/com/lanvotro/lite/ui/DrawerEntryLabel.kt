package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * The entry's title, dimmed when access is refused. Outside the compact drawer a refused entry
 * names what it needs (the permission, or the role when no permission tokens are known) and an
 * entry not implemented yet says so.
 */
@Composable
internal fun DrawerEntryLabel(
    entry: DrawerEntry,
    compactDrawer: Boolean,
    roleAllowed: Boolean,
    permissionTokens: Set<String>?,
    permission: String?,
) {
    val color = if (roleAllowed) LocalContentColor.current else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    Column {
        Text(
            entry.title,
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = if (compactDrawer) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
        )
        if (!compactDrawer && !roleAllowed) {
            val need = if (permissionTokens != null && permission != null) "Droit requis : $permission" else "Rôle requis : ${entry.minRole.label}"
            Text(need, color = color, style = MaterialTheme.typography.labelSmall)
        }
        if (!compactDrawer && !entry.implementedNow) {
            Text("Bientôt disponible", color = color, style = MaterialTheme.typography.labelSmall)
        }
    }
}
