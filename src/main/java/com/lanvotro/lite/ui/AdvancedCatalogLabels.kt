/*
 * Holds the fixed French texts of an advanced catalog admin screen as composable lambdas that
 * callers hand straight to content slots. Each value is a val on an object, so its lambda is built
 * once and every caller gets the same instance. The receiver type shows where a lambda fits:
 * LazyItemScope ones are section headers for lazy list items, RowScope ones match a Material3
 * button's content slot, and plain ones fill label slots. The headers number the screen's five
 * sections from 1 to 5, and no lambda reads any state.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stateless composable lambdas shared by the advanced catalog admin screen.
object AdvancedCatalogLabels {
    /**
     * Header of section 1; SectionTitle gets a title and a hint, and this hint gives the user the
     * range of 0 to 6 dimensions.
     */
    internal val variantDimensionsSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            "1. Dimensions de variantes",
            "0 à 6 dimensions facultatives. Exemple : Couleur, Taille, Matière."
        )
    }

    internal val newDimensionLabel: @Composable () -> Unit = {
        Text("Nouvelle dimension")
    }

    /**
     * The RowScope receiver lets this be passed as a Button's content lambda, as with the other
     * button texts.
     */
    internal val addDimensionButtonText: @Composable RowScope.() -> Unit = {
        Text("Ajouter")
    }

    internal val dimensionValueLabel: @Composable () -> Unit = {
        Text("Ajouter une valeur")
    }

    internal val addValueButtonText: @Composable RowScope.() -> Unit = {
        Text("+")
    }

    /**
     * Section 2 header; labels ending in "*" below mark the fields the text calls required.
     */
    internal val createVariantSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            "2. Créer un SKU variante",
            "Sélectionnez uniquement les dimensions utiles. Les combinaisons inexistantes ne sont jamais forcées."
        )
    }

    internal val variantSkuLabel: @Composable () -> Unit = {
        Text("SKU variante *")
    }

    internal val variantDesignationLabel: @Composable () -> Unit = {
        Text("Désignation variante *")
    }

    /**
     * The text tells the user that an empty price means inheriting the parent's price; the lambda
     * only shows that text.
     */
    internal val variantPriceLabel: @Composable () -> Unit = {
        Text("Prix USD (vide = hériter du parent)")
    }

    internal val variantBarcodeLabel: @Composable () -> Unit = {
        Text("Code-barres variante")
    }

    internal val createVariantButtonText: @Composable RowScope.() -> Unit = {
        Text("CRÉER LA VARIANTE")
    }

    internal val linkedSkusSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            "3. SKU existants liés au parent",
            "Les variantes portent leur propre stock. Les packagings consomment le stock du SKU source."
        )
    }

    internal val packagingSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            "4. Packaging / unité vendable",
            "Ex. pack ×6, carton ×12. Le stock reste dans le SKU source."
        )
    }

    internal val packagingSkuLabel: @Composable () -> Unit = {
        Text("SKU packaging *")
    }

    internal val packagingNameLabel: @Composable () -> Unit = {
        Text("Libellé, ex. Carton x12 *")
    }

    /**
     * Label for how many source stock units one sale of the packaging uses, e.g. 12 for a carton
     * of twelve.
     */
    internal val unitsPerSaleLabel: @Composable () -> Unit = {
        Text("Unités de stock consommées par vente *")
    }

    internal val packagingPriceLabel: @Composable () -> Unit = {
        Text("Prix USD packaging *")
    }

    internal val packagingBarcodeLabel: @Composable () -> Unit = {
        Text("Code-barres packaging")
    }

    internal val createPackagingButtonText: @Composable RowScope.() -> Unit = {
        Text("CRÉER LE PACKAGING")
    }

    /**
     * Section 5 header; its hint states that one barcode can belong to only one reference.
     */
    internal val extraBarcodesSection: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            "5. Codes-barres supplémentaires",
            "Un SKU ou packaging peut avoir plusieurs codes. Un même code ne peut appartenir qu’à une référence."
        )
    }

    internal val aliasBarcodeLabel: @Composable () -> Unit = {
        Text("Nouveau code-barres *")
    }

    internal val aliasNameLabel: @Composable () -> Unit = {
        Text("Libellé du code")
    }

    internal val addBarcodeButtonText: @Composable RowScope.() -> Unit = {
        Text("AJOUTER LE CODE-BARRES")
    }

    /**
     * Chip text with no receiver, for a dimension that is not in use.
     */
    internal val unusedDimensionChipText: @Composable () -> Unit = {
        Text("Non utilisée")
    }
}
