package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stateless composable lambdas shared by the advanced catalog admin screen.
object `ComposableSingletons$AdvancedCatalogAdminScreenKt` {
    /**
     * Held as vals in one object, so each lambda keeps the same instance across recompositions
     * instead of being rebuilt. The hint states a range of 0 to 6 dimensions, so this text must
     * change if that limit changes.
     */
    internal val `lambda$_338434246`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            "1. Dimensions de variantes",
            "0 à 6 dimensions facultatives. Exemple : Couleur, Taille, Matière."
        )
    }

    internal val `lambda$189597881`: @Composable () -> Unit = {
        Text("Nouvelle dimension")
    }

    /**
     * The RowScope receiver lets this be passed directly as button content.
     */
    internal val `lambda$1670367759`: @Composable RowScope.() -> Unit = {
        Text("Ajouter")
    }

    internal val `lambda$_1749321878`: @Composable () -> Unit = {
        Text("Ajouter une valeur")
    }

    internal val `lambda$_228561646`: @Composable RowScope.() -> Unit = {
        Text("+")
    }

    internal val `lambda$958020668`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            "2. Créer un SKU variante",
            "Sélectionnez uniquement les dimensions utiles. Les combinaisons inexistantes ne sont jamais forcées."
        )
    }

    internal val `lambda$_46565673`: @Composable () -> Unit = {
        Text("SKU variante *")
    }

    internal val `lambda$601661784`: @Composable () -> Unit = {
        Text("Désignation variante *")
    }

    /**
     * The label tells the user that an empty price means the parent's price is used, so an empty
     * field must keep that meaning.
     */
    internal val `lambda$1249889241`: @Composable () -> Unit = {
        Text("Prix USD (vide = hériter du parent)")
    }

    internal val `lambda$1898116698`: @Composable () -> Unit = {
        Text("Code-barres variante")
    }

    internal val `lambda$_870242127`: @Composable RowScope.() -> Unit = {
        Text("CRÉER LA VARIANTE")
    }

    internal val `lambda$552418114`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            "3. SKU existants liés au parent",
            "Les variantes portent leur propre stock. Les packagings consomment le stock du SKU source."
        )
    }

    internal val `lambda$1474859388`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            "4. Packaging / unité vendable",
            "Ex. pack ×6, carton ×12. Le stock reste dans le SKU source."
        )
    }

    internal val `lambda$_1221273180`: @Composable () -> Unit = {
        Text("SKU packaging *")
    }

    internal val `lambda$_573045723`: @Composable () -> Unit = {
        Text("Libellé, ex. Carton x12 *")
    }

    /**
     * This is the number of source-SKU stock units taken per sale. For example, selling one
     * "Carton x12" consumes 12 units.
     */
    internal val `lambda$75181734`: @Composable () -> Unit = {
        Text("Unités de stock consommées par vente *")
    }

    internal val `lambda$1371636648`: @Composable () -> Unit = {
        Text("Prix USD packaging *")
    }

    internal val `lambda$2019864105`: @Composable () -> Unit = {
        Text("Code-barres packaging")
    }

    internal val `lambda$_166868076`: @Composable RowScope.() -> Unit = {
        Text("CRÉER LE PACKAGING")
    }

    /**
     * The hint states that one barcode belongs to only one reference.
     */
    internal val `lambda$_1281028091`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(
            "5. Codes-barres supplémentaires",
            "Un SKU ou packaging peut avoir plusieurs codes. Un même code ne peut appartenir qu’à une référence."
        )
    }

    internal val `lambda$1045681346`: @Composable () -> Unit = {
        Text("Nouveau code-barres *")
    }

    internal val `lambda$1693908803`: @Composable () -> Unit = {
        Text("Libellé du code")
    }

    internal val `lambda$825397100`: @Composable RowScope.() -> Unit = {
        Text("AJOUTER LE CODE-BARRES")
    }

    internal val `lambda$469109921`: @Composable () -> Unit = {
        Text("Non utilisée")
    }
}
