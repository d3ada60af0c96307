/*
 * Holds the fixed French labels, section headers and permission messages for the register, shift,
 * Y/Z report and sales-allocation screens, stored as composable lambdas so callers can pass them
 * straight into Compose slots. Each value's receiver type decides where it fits. RowScope lambdas
 * match Material3 button content slots. LazyItemScope lambdas can only be invoked inside a lazy
 * list item. Receiver-less ones suit plain composable slots such as text-field labels. Because
 * they are vals, each lambda is created once with the object, while theme colours and typography
 * are read each time a lambda runs.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object RegisterShiftReportsLabels {
  /**
   * Button labels carry a RowScope receiver so they can be handed directly to a button's content
   * slot; they cannot be invoked outside a RowScope.
   */
  internal val closeShiftYButtonText: @Composable RowScope.() -> Unit = {
    Text("FIN DE SHIFT · CRÉER RAPPORT Y")
  }

  /**
   * Emits a bold title followed by a bodySmall explanation from one lambda, so the enclosing item
   * decides how the two Texts are arranged.
   */
  internal val reportYSectionHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Rapport Y · Fin de shift", fontWeight = FontWeight.Bold)
    Text("Le Y ferme uniquement le shift courant. La caisse peut être rouverte immédiatement.", style = MaterialTheme.typography.bodySmall)
  }

  /**
   * Error messages read MaterialTheme.colorScheme.error when composed, so they follow the active
   * theme; the permission name is shown verbatim in the text.
   */
  internal val allocationPermissionError: @Composable LazyItemScope.() -> Unit = {
    Text("Permission SALES_ALLOCATION_CONFIG requise.", color = MaterialTheme.colorScheme.error)
  }

  internal val noMatchingReportText: @Composable LazyItemScope.() -> Unit = {
    Text("Aucun rapport correspondant.")
  }

  internal val reportZPermissionError: @Composable LazyItemScope.() -> Unit = {
    Text("Permission REPORT_Z requise.", color = MaterialTheme.colorScheme.error)
  }

  internal val reportHistoryPermissionError: @Composable LazyItemScope.() -> Unit = {
    Text("Permission REPORT_HISTORY requise.", color = MaterialTheme.colorScheme.error)
  }

  internal val deactivateRuleButtonText: @Composable RowScope.() -> Unit = {
    Text("Désactiver")
  }

  internal val registerStateSectionTitle: @Composable LazyItemScope.() -> Unit = {
    Text("État de la caisse", fontWeight = FontWeight.Bold)
  }

  internal val openRegisterButtonText: @Composable RowScope.() -> Unit = {
    Text("OUVRIR / RÉOUVRIR LA CAISSE")
  }

  internal val endShiftHint: @Composable LazyItemScope.() -> Unit = {
    Text("Pour terminer ce shift, utilisez l’onglet Rapport Y. Le Y ne bloque jamais la reprise des ventes.", style = MaterialTheme.typography.bodySmall)
  }

  internal val shiftOpenPermissionError: @Composable LazyItemScope.() -> Unit = {
    Text("Permission SHIFT_OPEN requise pour l’ouverture manuelle.", color = MaterialTheme.colorScheme.error)
  }

  internal val noOpenShiftText: @Composable LazyItemScope.() -> Unit = {
    Text("Aucun shift ouvert.", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val shiftCloseYPermissionError: @Composable LazyItemScope.() -> Unit = {
    Text("Permission SHIFT_CLOSE_Y requise.", color = MaterialTheme.colorScheme.error)
  }

  /**
   * Like the Y header, this pairs a bold title with a small-print rule description in a single
   * item lambda.
   */
  internal val reportZSectionHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Rapport Z · Snapshot journalier", fontWeight = FontWeight.Bold)
    Text("Le Z est immuable. Un second Z est refusé tant qu’aucune nouvelle vente n’a été enregistrée après le Z précédent. La caisse peut toutefois être réouverte et vendre le même jour.", style = MaterialTheme.typography.bodySmall)
  }

  internal val createReportZButtonText: @Composable RowScope.() -> Unit = {
    Text("CRÉER LE RAPPORT Z")
  }

  internal val reportHistorySectionTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Historique rapports", fontWeight = FontWeight.Bold)
  }

  /**
   * Has no receiver, unlike the button labels, so it fits slots typed as a plain composable
   * lambda, such as a text field label.
   */
  internal val reportSearchLabel: @Composable () -> Unit = {
    Text("Rechercher date / caisse / opérateur / n°")
  }

  internal val pdfButtonText: @Composable RowScope.() -> Unit = {
    Text("PDF")
  }

  internal val printButtonText: @Composable RowScope.() -> Unit = {
    Text("Imprimer")
  }

  internal val shareButtonText: @Composable RowScope.() -> Unit = {
    Text("Partager")
  }

  internal val allocationSectionHeader: @Composable LazyItemScope.() -> Unit = {
    Text("Répartition configurable des ventes", fontWeight = FontWeight.Bold)
    Text("Exemples : Associé 1, Associé 2, Épargne, Amortissement, Achats, Charges. Les noms et pourcentages restent libres.", style = MaterialTheme.typography.bodySmall)
  }

  internal val allocationShareNameLabel: @Composable () -> Unit = {
    Text("Nom de la part *")
  }

  internal val allocationPercentLabel: @Composable () -> Unit = {
    Text("Pourcentage *")
  }

  /**
   * The sample value 12,5 uses a comma decimal separator, matching French number input.
   */
  internal val allocationPercentPlaceholder: @Composable () -> Unit = {
    Text("Ex. 20 ou 12,5")
  }

  internal val addShareButtonText: @Composable RowScope.() -> Unit = {
    Text("AJOUTER LA PART")
  }

  /**
   * Emits a divider before the bold title, so the divider is always part of this header rather
   * than a separate list item.
   */
  internal val configuredSharesHeader: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider()
    Text("Parts configurées", fontWeight = FontWeight.Bold)
  }
}
