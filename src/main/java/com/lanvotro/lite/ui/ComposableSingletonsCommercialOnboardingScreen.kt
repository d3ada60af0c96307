/*
 * Holds fixed pieces of the commercial onboarding UI as stored composable lambdas, so each can be
 * reused without rebuilding it: a field label, numbered section headers, an error line, arrow
 * labels, a note and a cancel label. The receiver type decides where each one fits. LazyItemScope
 * pieces go inside a lazy list item, and RowScope pieces go inside a row such as button content.
 */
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

    internal val commercialNameLabel: @Composable () -> Unit = {
        Text(
            text = "Nom commercial *"
        )
    }

    /**
     * The template interpolates the constant 1, so the header renders as "1. Écrans disponibles".
     */
    internal val availableScreensTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "${1}. Écrans disponibles",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The divider draws before section 2's bold title, so it separates this section from the one
     * above.
     */
    internal val screenOrderHeader: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
        Text(
            text = "${2}. Ordre et écran par défaut",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The error color is read from the current MaterialTheme, so it follows the active color
     * scheme.
     */
    internal val noScreenSelectedError: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Sélectionnez au moins un écran.",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val moveUpButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "↑"
        )
    }

    internal val moveDownButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "↓"
        )
    }

    /**
     * Renders section 3's bold title, then a smaller bodySmall explanation under it.
     */
    internal val saleLayoutHeader: @Composable LazyItemScope.() -> Unit = {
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
     * This is display text only and enforces nothing: available screens are those enabled for the
     * account intersected with the user's permissions.
     */
    internal val accessRuleNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Règle d’accès : écrans activés pour le compte ∩ permissions de l’utilisateur.",
            style = MaterialTheme.typography.labelSmall,
        )
    }

    internal val onboardingCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Annuler"
        )
    }
}
