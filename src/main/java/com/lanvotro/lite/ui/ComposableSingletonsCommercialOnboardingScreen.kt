package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared static composable content used by the commercial onboarding screen.
internal object `ComposableSingletons$CommercialOnboardingScreenKt` {

    internal val `lambda$-1229954664`: @Composable () -> Unit = {
        Text(
            text = "Nom commercial *"
        )
    }

    /**
     * The number is interpolated from the literal 1, so this renders "1. Écrans disponibles".
     * Section numbers 1 to 3 are fixed in each lambda and must be edited by hand if sections are
     * reordered.
     */
    internal val `lambda$508287933`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "${1}. Écrans disponibles",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The divider comes before the heading so that it separates section 2 from section 1. Section
     * 1 has no divider.
     */
    internal val `lambda$-1104129818`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
        Text(
            text = "${2}. Ordre et écran par défaut",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The color comes from the active MaterialTheme's error color, not a fixed value.
     */
    internal val `lambda$-1427159742`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Sélectionnez au moins un écran.",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val `lambda$1054153915`: @Composable RowScope.() -> Unit = {
        Text(
            text = "↑"
        )
    }

    internal val `lambda$999953010`: @Composable RowScope.() -> Unit = {
        Text(
            text = "↓"
        )
    }

    internal val `lambda$-1111510139`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
        Text(
            text = "${3}. Présentation de l’écran de vente",
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Chaque écran peut conserver sa propre disposition et son mode d’affichage des articles.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * This is display text only. Nothing here applies the intersection it describes.
     */
    internal val `lambda$-1118890460`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Règle d’accès : écrans activés pour le compte ∩ permissions de l’utilisateur.",
            style = MaterialTheme.typography.labelSmall,
        )
    }

    internal val `lambda$-697225951`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Annuler"
        )
    }
}
