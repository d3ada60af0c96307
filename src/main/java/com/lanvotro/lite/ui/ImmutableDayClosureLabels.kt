/*
 * Holds the fixed French texts of the day-closure screen as composable lambdas, so the screen can
 * pass them directly as content slots. Lambdas with a LazyItemScope receiver are meant as
 * lazy-list item bodies, those with a RowScope receiver as button contents, and the receiver-less
 * ones fit slots that take a plain composable. Section blocks combine an optional divider with a
 * ClosureSectionHeader. None of the lambdas holds state or takes input; each only emits text or a
 * header.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Unlike sections 2 and 3, this section does not start with a HorizontalDivider.
 */
internal val caisseActiveSection: @Composable LazyItemScope.() -> Unit = {
    ClosureSectionHeader(
        title = "1. Caisse active",
        detail = "Les ventes et dépenses utilisent la caisse marquée par défaut.",
    )
}

/**
 * The asterisk only marks the field as required in the text; nothing here enforces it.
 */
internal val regCodeLabel: @Composable () -> Unit = {
    Text("Code caisse, ex. REG-02 *")
}

internal val caisseNameLabel: @Composable () -> Unit = {
    Text("Nom caisse *")
}

internal val createAndActivateButtonLabel: @Composable RowScope.() -> Unit = {
    Text("CRÉER ET ACTIVER LA CAISSE")
}

/**
 * The divider is emitted before the header, which separates this section from the one above it.
 */
internal val preClosureSection: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider()

    ClosureSectionHeader(
        title = "2. Pré-clôture du jour",
        detail = "Les montants sont recalculés depuis les transactions réelles au moment de la validation.",
    )
}

/**
 * Only the weight is overridden; size and color keep the surrounding defaults.
 */
internal val paymentsTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Paiements",
        fontWeight = FontWeight.Bold,
    )
}

internal val closeDefinitiveButtonLabel: @Composable RowScope.() -> Unit = {
    Text("CLÔTURER DÉFINITIVEMENT LA JOURNÉE")
}

/**
 * Color and style are read from the current MaterialTheme during composition, so this warning
 * follows the app theme rather than fixed values.
 */
internal val closureWarningText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Attention : la clôture crée un hash SHA-256 chaîné et reste lecture seule. Elle ne verrouille plus la caisse en F2-R1.",
        color = MaterialTheme.colorScheme.tertiary,
        style = MaterialTheme.typography.labelSmall,
    )
}

internal val immutableHistorySection: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider()

    ClosureSectionHeader(
        title = "3. Historique immuable",
        detail = "Réimpression autorisée. Modification et suppression interdites.",
    )
}

internal val noImmutableClosureText: @Composable LazyItemScope.() -> Unit = {
    Text("Aucune clôture immuable enregistrée.")
}

internal val detailsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Détails")
}

internal val reprintButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Réimprimer")
}

internal val pdfButtonLabel: @Composable RowScope.() -> Unit = {
    Text("PDF")
}

internal val shareButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Partager")
}

internal val postClosureAdjustmentButtonLabel: @Composable RowScope.() -> Unit = {
    Text("+ Ajustement post-clôture audité")
}

internal val definitiveClosureTitle: @Composable () -> Unit = {
    Text("Clôture définitive")
}

/**
 * The lambda only shows the word to type; no comparison with the user's input is made here.
 */
internal val typeClosureHint: @Composable () -> Unit = {
    Text("Tapez CLOTURER")
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Annuler")
}

internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Fermer")
}

internal val postClosureAdjustmentsTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Ajustements post-clôture",
        fontWeight = FontWeight.Bold,
    )
}

internal val postClosureAdjustmentLabel: @Composable () -> Unit = {
    Text("Ajustement post-clôture")
}

/**
 * The hint shows that both negative and positive values are accepted; the amount is not parsed
 * here.
 */
internal val signedAmountHint: @Composable () -> Unit = {
    Text("Montant signé, ex. -5 ou 10")
}

internal val reasonRequiredLabel: @Composable () -> Unit = {
    Text("Motif obligatoire *")
}

internal val saveAdjustmentButtonLabel: @Composable RowScope.() -> Unit = {
    Text("ENREGISTRER L’AJUSTEMENT")
}

/**
 * This has the same text as cancelButtonLabel but is a separate value, so either label can be
 * changed without affecting the other.
 */
internal val cancelAdjustmentButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Annuler")
}
