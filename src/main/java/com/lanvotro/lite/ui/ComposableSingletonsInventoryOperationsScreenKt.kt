package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Each value holds fixed text only, so one shared instance serves every call site and every
 * recomposition instead of a new lambda being built each time.
 */
internal object `ComposableSingletons$InventoryOperationsScreenKt` {
    /**
     * RowScope receivers fit row-shaped content slots such as button bodies; they cannot be passed
     * where a receiverless () -> Unit is expected.
     */
    internal val `lambda$-1145342531`: @Composable RowScope.() -> Unit = {
        Text("Partager")
    }

    /**
     * Receiverless lambdas like this one fit the label and placeholder slots of text fields.
     */
    internal val `lambda$-1242145807`: @Composable () -> Unit = {
        Text("Motif / note")
    }

    /**
     * The colour is read from MaterialTheme where the lambda is composed, so these permission
     * warnings follow the active colour scheme.
     */
    internal val `lambda$-1288973305`: @Composable LazyItemScope.() -> Unit = {
        Text("Permission STOCK_EXPORT requise", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-1447261586`: @Composable LazyItemScope.() -> Unit = {
        Text("Permission STOCK_ITEM_CREATE requise", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$1455219174`: @Composable RowScope.() -> Unit = {
        Text("Expédier")
    }

    internal val `lambda$1484857939`: @Composable RowScope.() -> Unit = {
        Text("ENREGISTRER L’ENTRÉE")
    }

    internal val `lambda$-1496535214`: @Composable () -> Unit = {
        Text("Référence fournisseur / document")
    }

    internal val `lambda$1587296698`: @Composable RowScope.() -> Unit = {
        Text("Export CSV")
    }

    internal val `lambda$-1591889040`: @Composable () -> Unit = {
        Text("Quantité comptée *")
    }

    /**
     * LazyItemScope lambdas are whole list items; the caller's list decides where they appear.
     */
    internal val `lambda$1724654516`: @Composable LazyItemScope.() -> Unit = {
        Text("Dépôts / emplacements", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$2004938120`: @Composable LazyItemScope.() -> Unit = {
        Text("Permission STOCK_PRINT requise", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Same text as the lambda at 135, but a separate instance, so editing one label leaves the
     * other unchanged.
     */
    internal val `lambda$-2032185671`: @Composable () -> Unit = {
        Text("Rechercher article / SKU / code-barres")
    }

    /**
     * Two Text calls with no layout wrapper; the enclosing item's layout decides how they are
     * arranged.
     */
    internal val `lambda$2056713013`: @Composable LazyItemScope.() -> Unit = {
        Text("Import / Export / Impression", fontWeight = FontWeight.Bold)
        Text("CSV UTF-8 ou XLSX. Prévisualisation et validation avant une transaction Room unique.", style = MaterialTheme.typography.bodySmall)
    }

    internal val `lambda$216466872`: @Composable () -> Unit = {
        Text("SKU (vide = automatique)")
    }

    internal val `lambda$-315046946`: @Composable RowScope.() -> Unit = {
        Text("CRÉER LE TRANSFERT")
    }

    internal val `lambda$-346626682`: @Composable () -> Unit = {
        Text("Site *")
    }

    /**
     * Same text as the lambda at 94; changing one does not change the other.
     */
    internal val `lambda$-418307146`: @Composable () -> Unit = {
        Text("Quantité *")
    }

    internal val `lambda$451200966`: @Composable RowScope.() -> Unit = {
        Text("APPLIQUER LA RÉCONCILIATION")
    }

    internal val `lambda$51521953`: @Composable RowScope.() -> Unit = {
        Text("ENREGISTRER LE DÉPÔT")
    }

    internal val `lambda$-52698506`: @Composable () -> Unit = {
        Text("Code-barres")
    }

    internal val `lambda$540778985`: @Composable () -> Unit = {
        Text("Quantité *")
    }

    internal val `lambda$-552889835`: @Composable () -> Unit = {
        Text("Note")
    }

    /**
     * The divider is emitted before the heading so the recent-transfers section is set apart from
     * the items above it.
     */
    internal val `lambda$576444461`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
        Text("Transferts récents", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-578208575`: @Composable RowScope.() -> Unit = {
        Text("Importer")
    }

    internal val `lambda$676416955`: @Composable RowScope.() -> Unit = {
        Text("PDF")
    }

    internal val `lambda$729548426`: @Composable LazyItemScope.() -> Unit = {
        Text("Transferts entre dépôts / sites / entités", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-754650297`: @Composable () -> Unit = {
        Text("Code dépôt *")
    }

    internal val `lambda$-804295193`: @Composable () -> Unit = {
        Text("Motif obligatoire *")
    }

    internal val `lambda$81884183`: @Composable () -> Unit = {
        Text("Désignation *")
    }

    internal val `lambda$-84020995`: @Composable RowScope.() -> Unit = {
        Text("CRÉER L’ARTICLE")
    }

    internal val `lambda$-846916775`: @Composable () -> Unit = {
        Text("Rechercher article / SKU / code-barres")
    }

    internal val `lambda$-868031805`: @Composable RowScope.() -> Unit = {
        Text("Modèle CSV")
    }

    internal val `lambda$-87013104`: @Composable LazyItemScope.() -> Unit = {
        Text("Permission STOCK_IMPORT requise", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$960574377`: @Composable LazyItemScope.() -> Unit = {
        Text("Nouvel article suivi en stock", fontWeight = FontWeight.Bold)
        Text("Création rapide. Variantes/UOM/packaging avancés restent dans leur écran dédié.", style = MaterialTheme.typography.bodySmall)
    }

    internal val `lambda$982403791`: @Composable RowScope.() -> Unit = {
        Text("Réceptionner")
    }

    internal val `lambda$1008682276`: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val `lambda$-1162673912`: @Composable () -> Unit = {
        Text("Nom dépôt *")
    }

    internal val `lambda$-234462788`: @Composable RowScope.() -> Unit = {
        Text("Imprimer")
    }

    internal val `lambda$61396933`: @Composable () -> Unit = {
        Text("Organisation *")
    }

    internal val `lambda$-1971673927`: @Composable RowScope.() -> Unit = {
        Text("Désactiver")
    }
}
