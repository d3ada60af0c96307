/*
 * Supplies fixed French captions for the inventory operation screens as composable lambdas held in
 * one object, so callers pass a ready-made slot value instead of writing Text inline. Each value's
 * type decides where it fits: RowScope lambdas match the content slot of Material3 buttons, plain
 * lambdas match text field label slots, and LazyItemScope lambdas are meant for item blocks in a
 * lazy list. The object keeps no state, and every lambda only emits Text, plus one
 * HorizontalDivider in a single case.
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
 * Each property is set once when the object initialises, so every caller gets the same lambda
 * instance for a given caption.
 */
internal object InventoryOperationsLabels {
    /**
     * The body never uses the RowScope receiver. It is there so the value can be passed straight
     * to a button's content parameter.
     */
    internal val shareButtonText: @Composable RowScope.() -> Unit = {
        Text("Partager")
    }

    internal val transferNoteLabel: @Composable () -> Unit = {
        Text("Motif / note")
    }

    /**
     * The message colour comes from the theme's error role, so it follows the active colour
     * scheme. The permission name appears verbatim in the text.
     */
    internal val exportPermissionError: @Composable LazyItemScope.() -> Unit = {
        Text("Permission STOCK_EXPORT requise", color = MaterialTheme.colorScheme.error)
    }

    internal val createItemPermissionError: @Composable LazyItemScope.() -> Unit = {
        Text("Permission STOCK_ITEM_CREATE requise", color = MaterialTheme.colorScheme.error)
    }

    internal val dispatchButtonText: @Composable RowScope.() -> Unit = {
        Text("Expédier")
    }

    internal val recordEntryButtonText: @Composable RowScope.() -> Unit = {
        Text("ENREGISTRER L’ENTRÉE")
    }

    internal val supplierReferenceLabel: @Composable () -> Unit = {
        Text("Référence fournisseur / document")
    }

    internal val exportCsvButtonText: @Composable RowScope.() -> Unit = {
        Text("Export CSV")
    }

    /**
     * The trailing asterisk is only displayed text that marks the field as required. This lambda
     * does no validation.
     */
    internal val countedQuantityLabel: @Composable () -> Unit = {
        Text("Quantité comptée *")
    }

    internal val locationsSectionTitle: @Composable LazyItemScope.() -> Unit = {
        Text("Dépôts / emplacements", fontWeight = FontWeight.Bold)
    }

    internal val printPermissionError: @Composable LazyItemScope.() -> Unit = {
        Text("Permission STOCK_PRINT requise", color = MaterialTheme.colorScheme.error)
    }

    internal val stockItemSearchLabel: @Composable () -> Unit = {
        Text("Rechercher article / SKU / code-barres")
    }

    /**
     * Emits two Text calls without a wrapping Column, so the caller's container decides how the
     * title and the bodySmall note are arranged.
     */
    internal val importExportSectionHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Import / Export / Impression", fontWeight = FontWeight.Bold)
        Text("CSV UTF-8 ou XLSX. Prévisualisation et validation avant une transaction Room unique.", style = MaterialTheme.typography.bodySmall)
    }

    /**
     * Only shows the hint that an empty SKU is generated automatically. Nothing here checks or
     * fills the value.
     */
    internal val newItemSkuLabel: @Composable () -> Unit = {
        Text("SKU (vide = automatique)")
    }

    internal val createTransferButtonText: @Composable RowScope.() -> Unit = {
        Text("CRÉER LE TRANSFERT")
    }

    internal val locationSiteLabel: @Composable () -> Unit = {
        Text("Site *")
    }

    internal val transferQuantityLabel: @Composable () -> Unit = {
        Text("Quantité *")
    }

    internal val applyReconciliationButtonText: @Composable RowScope.() -> Unit = {
        Text("APPLIQUER LA RÉCONCILIATION")
    }

    internal val saveLocationButtonText: @Composable RowScope.() -> Unit = {
        Text("ENREGISTRER LE DÉPÔT")
    }

    internal val newItemBarcodeLabel: @Composable () -> Unit = {
        Text("Code-barres")
    }

    internal val receiveQuantityLabel: @Composable () -> Unit = {
        Text("Quantité *")
    }

    internal val receiveNoteLabel: @Composable () -> Unit = {
        Text("Note")
    }

    /**
     * The divider is emitted before the heading so the recent-transfers block is visually
     * separated from whatever item comes before it.
     */
    internal val recentTransfersHeader: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
        Text("Transferts récents", fontWeight = FontWeight.Bold)
    }

    internal val importButtonText: @Composable RowScope.() -> Unit = {
        Text("Importer")
    }

    internal val pdfButtonText: @Composable RowScope.() -> Unit = {
        Text("PDF")
    }

    internal val transfersSectionTitle: @Composable LazyItemScope.() -> Unit = {
        Text("Transferts entre dépôts / sites / entités", fontWeight = FontWeight.Bold)
    }

    internal val locationCodeLabel: @Composable () -> Unit = {
        Text("Code dépôt *")
    }

    internal val reconcileReasonLabel: @Composable () -> Unit = {
        Text("Motif obligatoire *")
    }

    internal val newItemDesignationLabel: @Composable () -> Unit = {
        Text("Désignation *")
    }

    internal val createItemButtonText: @Composable RowScope.() -> Unit = {
        Text("CRÉER L’ARTICLE")
    }

    /**
     * Has the same text as stockItemSearchLabel but is a separate value, so either search field's
     * label can change without affecting the other.
     */
    internal val transferItemSearchLabel: @Composable () -> Unit = {
        Text("Rechercher article / SKU / code-barres")
    }

    internal val csvTemplateButtonText: @Composable RowScope.() -> Unit = {
        Text("Modèle CSV")
    }

    internal val importPermissionError: @Composable LazyItemScope.() -> Unit = {
        Text("Permission STOCK_IMPORT requise", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Pairs a bold title with a bodySmall note, the same two-line pattern as
     * importExportSectionHeader.
     */
    internal val newStockItemHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Nouvel article suivi en stock", fontWeight = FontWeight.Bold)
        Text("Création rapide. Variantes/UOM/packaging avancés restent dans leur écran dédié.", style = MaterialTheme.typography.bodySmall)
    }

    internal val receiveTransferButtonText: @Composable RowScope.() -> Unit = {
        Text("Réceptionner")
    }

    internal val cancelTransferButtonText: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val locationNameLabel: @Composable () -> Unit = {
        Text("Nom dépôt *")
    }

    internal val printButtonText: @Composable RowScope.() -> Unit = {
        Text("Imprimer")
    }

    internal val locationOrganizationLabel: @Composable () -> Unit = {
        Text("Organisation *")
    }

    /**
     * Provides only the caption. The deactivation itself depends on the onClick that the calling
     * button supplies.
     */
    internal val deactivateLocationButtonText: @Composable RowScope.() -> Unit = {
        Text("Désactiver")
    }
}
