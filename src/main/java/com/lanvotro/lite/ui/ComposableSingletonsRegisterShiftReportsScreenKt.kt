package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Each value is a composable lambda that captures no state, so every lambda is built once with the
 * object and the same instance is reused on every call.
 */
internal object ComposableSingletonsRegisterShiftReportsScreenKt {
  /**
   * RowScope receivers mean these lambdas can only be invoked inside a Row-scoped slot. The other
   * receivers are LazyItemScope for list items and none for plain slots.
   */
  internal val lambda1017977500: @Composable RowScope.() -> Unit = {
    Text("FIN DE SHIFT · CRÉER RAPPORT Y")
  }

  internal val lambda884008465: @Composable LazyItemScope.() -> Unit = {
    Text("Rapport Y · Fin de shift", fontWeight = FontWeight.Bold)
    Text("Le Y ferme uniquement le shift courant. La caisse peut être rouverte immédiatement.", style = MaterialTheme.typography.bodySmall)
  }

  /**
   * Permission messages use the theme's error color. The permission names are spelled out verbatim
   * in the text.
   */
  internal val lambda1342525200: @Composable LazyItemScope.() -> Unit = {
    Text("Permission SALES_ALLOCATION_CONFIG requise.", color = MaterialTheme.colorScheme.error)
  }

  internal val lambda59653829: @Composable LazyItemScope.() -> Unit = {
    Text("Aucun rapport correspondant.")
  }

  internal val lambda1445077114: @Composable LazyItemScope.() -> Unit = {
    Text("Permission REPORT_Z requise.", color = MaterialTheme.colorScheme.error)
  }

  internal val lambda285930382: @Composable LazyItemScope.() -> Unit = {
    Text("Permission REPORT_HISTORY requise.", color = MaterialTheme.colorScheme.error)
  }

  internal val lambda208814001: @Composable RowScope.() -> Unit = {
    Text("Désactiver")
  }

  internal val `lambda-791189973`: @Composable LazyItemScope.() -> Unit = {
    Text("État de la caisse", fontWeight = FontWeight.Bold)
  }

  internal val `lambda-1391768791`: @Composable RowScope.() -> Unit = {
    Text("OUVRIR / RÉOUVRIR LA CAISSE")
  }

  internal val `lambda-266223248`: @Composable LazyItemScope.() -> Unit = {
    Text("Pour terminer ce shift, utilisez l’onglet Rapport Y. Le Y ne bloque jamais la reprise des ventes.", style = MaterialTheme.typography.bodySmall)
  }

  internal val `lambda-1240664295`: @Composable LazyItemScope.() -> Unit = {
    Text("Permission SHIFT_OPEN requise pour l’ouverture manuelle.", color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda-145585876`: @Composable LazyItemScope.() -> Unit = {
    Text("Aucun shift ouvert.", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val `lambda-765695389`: @Composable LazyItemScope.() -> Unit = {
    Text("Permission SHIFT_CLOSE_Y requise.", color = MaterialTheme.colorScheme.error)
  }

  /**
   * The second text states the Z rules in prose. Changing the rules means editing this wording
   * too, since nothing here checks them.
   */
  internal val `lambda-597782516`: @Composable LazyItemScope.() -> Unit = {
    Text("Rapport Z · Snapshot journalier", fontWeight = FontWeight.Bold)
    Text("Le Z est immuable. Un second Z est refusé tant qu’aucune nouvelle vente n’a été enregistrée après le Z précédent. La caisse peut toutefois être réouverte et vendre le même jour.", style = MaterialTheme.typography.bodySmall)
  }

  internal val `lambda-2096802875`: @Composable RowScope.() -> Unit = {
    Text("CRÉER LE RAPPORT Z")
  }

  internal val `lambda-137358304`: @Composable LazyItemScope.() -> Unit = {
    Text("Historique rapports", fontWeight = FontWeight.Bold)
  }

  /**
   * This has no receiver, so it fits any plain composable slot, such as the label and placeholder
   * lambdas below.
   */
  internal val `lambda-1562350225`: @Composable () -> Unit = {
    Text("Rechercher date / caisse / opérateur / n°")
  }

  internal val `lambda-1780452008`: @Composable RowScope.() -> Unit = {
    Text("PDF")
  }

  internal val `lambda-1169308455`: @Composable RowScope.() -> Unit = {
    Text("Imprimer")
  }

  internal val `lambda-558164902`: @Composable RowScope.() -> Unit = {
    Text("Partager")
  }

  internal val `lambda-1760527435`: @Composable LazyItemScope.() -> Unit = {
    Text("Répartition configurable des ventes", fontWeight = FontWeight.Bold)
    Text("Exemples : Associé 1, Associé 2, Épargne, Amortissement, Achats, Charges. Les noms et pourcentages restent libres.", style = MaterialTheme.typography.bodySmall)
  }

  internal val lambda749046279: @Composable () -> Unit = {
    Text("Nom de la part *")
  }

  internal val lambda1548620808: @Composable () -> Unit = {
    Text("Pourcentage *")
  }

  /**
   * The example shows both a whole number and a comma decimal, "12,5".
   */
  internal val lambda664964245: @Composable () -> Unit = {
    Text("Ex. 20 ou 12,5")
  }

  internal val `lambda-1072727329`: @Composable RowScope.() -> Unit = {
    Text("AJOUTER LA PART")
  }

  /**
   * The divider comes before the heading, so the configured parts are set apart from the entry
   * fields above them.
   */
  internal val lambda454485232: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider()
    Text("Parts configurées", fontWeight = FontWeight.Bold)
  }
}
