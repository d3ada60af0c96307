/*
 * Supplies fixed French labels for invoice screens as prebuilt composable lambdas, each emitting
 * one Text. Button labels take a RowScope receiver so they slot into row-based content, while
 * titles and notices take none.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stored as object properties, each lambda is created once and shared by every caller.
 */
internal object SaleDocumentsLabels {
  internal val lambda_factureAnnuleeTitle: @Composable () -> Unit = @Composable {
    Text("FACTURE ANNULÉE")
  }

  /**
   * The RowScope receiver matches the content parameter type of Material3 buttons, so it can be
   * passed there unwrapped.
   */
  internal val lambda_apercuButton: @Composable RowScope.() -> Unit = @Composable() l@{
    Text("Aperçu")
  }

  internal val lambda_reimprimerButton: @Composable RowScope.() -> Unit = @Composable() l@{
    Text("Réimprimer")
  }

  internal val lambda_exporterPdfButton: @Composable RowScope.() -> Unit = @Composable() l@{
    Text("Exporter PDF")
  }

  internal val lambda_partagerButton: @Composable RowScope.() -> Unit = @Composable() l@{
    Text("Partager")
  }

  internal val lambda_annulerFactureButton: @Composable RowScope.() -> Unit = @Composable() l@{
    Text("Annuler la facture validée")
  }

  internal val lambda_confirmerAnnulationButton: @Composable RowScope.() -> Unit = @Composable() l@{
    Text("Confirmer l'annulation")
  }

  internal val lambda_retourButton: @Composable RowScope.() -> Unit = @Composable() l@{
    Text("Retour")
  }

  /**
   * Receiverless, so it fits slots typed () -> Unit, such as a dialog title.
   */
  internal val lambda_annulerFactureTitle: @Composable () -> Unit = @Composable {
    Text("Annuler une facture validée")
  }

  internal val lambda_motifObligatoireText: @Composable () -> Unit = @Composable {
    Text("Motif obligatoire")
  }

  internal val lambda_fermerButton: @Composable RowScope.() -> Unit = @Composable() l@{
    Text("Fermer")
  }
}
