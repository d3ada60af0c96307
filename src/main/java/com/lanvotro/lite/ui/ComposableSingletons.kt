package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Static composable lambdas of the module admin screens.
internal object ComposableSingletons {
    /**
     * Each val is built once when the object loads and is reused by every composition. Sharing one
     * instance works only because no block captures a variable. A block that reads screen state
     * cannot live here.
     */
    internal object AutonomousModuleAdminScreenKt {
        /**
         * Plain composable lambdas: their compiled form, composableLambdaInstance(key, false) cast to
         * (RowScope, Composer, Int) -> Unit, failed when the object loaded (a ComposableLambda
         * counts as a two-argument function for Kotlin's cast check).
         */
        internal val `lambda$_1388857339`: @Composable () -> Unit = { Text("Code / SKU") }
        internal val `lambda$_383161475`: @Composable () -> Unit = { Text("Service") }
        internal val `lambda$_1035329914`: @Composable () -> Unit = { Text("Article") }
        /**
         * The trailing asterisk only marks the field as required in the label. Nothing in this
         * object checks the input.
         */
        internal val `lambda$555114566`: @Composable () -> Unit = { Text("Désignation *") }
        internal val `lambda$_258932406`: @Composable () -> Unit = { Text("Code-barres / code article") }
        internal val `lambda$1716941390`: @Composable () -> Unit = { Text("Aucune") }
        internal val `lambda$_809679100`: @Composable () -> Unit = { Text("Niveau minimum de stock") }
        /**
         * This is helper text for the minimum-level field. Its wording says the alert fires at the
         * level as well as below it.
         */
        internal val `lambda$1270607761`: @Composable () -> Unit = { Text("Alerte au lancement lorsque le stock atteint ou passe sous ce niveau.") }
        internal val `lambda$_1795880825`: @Composable () -> Unit = { Text("Prix") }
        /**
         * The RowScope form matches slot content such as a button's label. The receiver is ignored
         * because plain Text needs no row alignment.
         */
        internal val `lambda$_1993688515`: @Composable RowScope.() -> Unit = { Text("Enregistrer") }
        /**
         * This has the same text as the other "Aucune" label but is a separate instance with its
         * own key. Merging the two would move one call site onto the other's group identity.
         */
        internal val `lambda$_227030515`: @Composable () -> Unit = { Text("Aucune") }
        internal val `lambda$99165342`: @Composable RowScope.() -> Unit = { Text("SUPPRIMER L’IMAGE") }
        internal val `lambda$_2124376729`: @Composable RowScope.() -> Unit = { Text("+ Nouveau") }
        /**
         * The LazyItemScope form matches an item {} body in a lazy list. It lets a header or
         * divider sit directly as its own list entry.
         */
        internal val `lambda$890479165`: @Composable LazyItemScope.() -> Unit = { Text("Ajustement direct de stock", fontWeight = FontWeight.Bold) }
        internal val `lambda$_812459066`: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }
        /**
         * The label states the sign rule the user types: a positive number is an entry and a
         * negative one an exit. For example, -3 records three units going out.
         */
        internal val `lambda$_120688744`: @Composable () -> Unit = { Text("Variation (+ entrée / - sortie)") }
        internal val `lambda$456506969`: @Composable () -> Unit = { Text("Motif") }
        internal val `lambda$_368572302`: @Composable RowScope.() -> Unit = { Text("Appliquer l’ajustement") }
        internal val `lambda$_703999367`: @Composable RowScope.() -> Unit = { Text("Désactiver l’article/service") }
        /**
         * This repeats another "Enregistrer" label under a different key. Each button keeps its
         * own instance, so editing one label leaves the others as they are.
         */
        internal val `lambda$_1340143462`: @Composable RowScope.() -> Unit = { Text("Enregistrer") }
        internal val `lambda$_1642117001`: @Composable RowScope.() -> Unit = { Text("Annuler") }
        internal val `lambda$600719374`: @Composable RowScope.() -> Unit = { Text("Désactiver") }
        internal val `lambda$_352462992`: @Composable () -> Unit = { Text("Nom taxe *") }
        internal val `lambda$_361819737`: @Composable () -> Unit = { Text("Taux %") }
        internal val `lambda$_284294355`: @Composable () -> Unit = { Text("Hors taxe") }
        internal val `lambda$317924068`: @Composable () -> Unit = { Text("Taxe incluse") }
        internal val `lambda$669283654`: @Composable RowScope.() -> Unit = { Text("Enregistrer la taxe") }
        internal val `lambda$_443334651`: @Composable RowScope.() -> Unit = { Text("Désactiver") }
        internal val `lambda$1080963941`: @Composable () -> Unit = { Text("Code *") }
        internal val `lambda$1727105678`: @Composable () -> Unit = { Text("Nom *") }
        internal val `lambda$2102739279`: @Composable RowScope.() -> Unit = { Text("Enregistrer le compte") }
        internal val `lambda$1568411024`: @Composable RowScope.() -> Unit = { Text("Désactiver") }
        /**
         * This is one of several identical dividers, each with its own key. Each key belongs to a
         * single position in the list.
         */
        internal val `lambda$895679378`: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }
        internal val `lambda$408605652`: @Composable LazyItemScope.() -> Unit = { Text("Mode QA sans utilisateur", fontWeight = FontWeight.Bold) }
        internal val `lambda$_1497036554`: @Composable () -> Unit = { Text("Nom rôle *") }
        internal val `lambda$1626289967`: @Composable LazyItemScope.() -> Unit = { Text("Permissions", fontWeight = FontWeight.Bold) }
        internal val `lambda$_1952621031`: @Composable RowScope.() -> Unit = { Text("Enregistrer") }
        internal val `lambda$_26013988`: @Composable RowScope.() -> Unit = { Text("Annuler") }
        internal val `lambda$_1495221298`: @Composable RowScope.() -> Unit = { Text("Désactiver") }
        internal val `lambda$_1938066740`: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }
        internal val `lambda$_354872022`: @Composable () -> Unit = { Text("Identifiant *") }
        internal val `lambda$_111335159`: @Composable () -> Unit = { Text("Nom affiché *") }
        internal val `lambda$619275430`: @Composable () -> Unit = { Text("Confirmation") }
        internal val `lambda$_1954220196`: @Composable RowScope.() -> Unit = { Text("Annuler") }
        internal val `lambda$_590347838`: @Composable RowScope.() -> Unit = { Text("Désactiver") }
        internal val `lambda$_80500557`: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }
        /**
         * FontWeight.Black is heavier than the Bold section headers. It makes this line the top
         * title of the hotel part of the list.
         */
        internal val `lambda$_378627977`: @Composable LazyItemScope.() -> Unit = { Text("Hôtel · Configuration des chambres", fontWeight = FontWeight.Black) }
        internal val `lambda$445501166`: @Composable LazyItemScope.() -> Unit = { Text("Catégories de chambres", fontWeight = FontWeight.Bold) }
        internal val `lambda$1580813385`: @Composable () -> Unit = { Text("Catégorie *") }
        internal val `lambda$_242373878`: @Composable () -> Unit = { Text("Tarif par défaut") }
        internal val `lambda$336797154`: @Composable RowScope.() -> Unit = { Text("Créer la catégorie") }
        internal val `lambda$_1648261887`: @Composable RowScope.() -> Unit = { Text("Désactiver") }
        internal val `lambda$_1903687820`: @Composable LazyItemScope.() -> Unit = { Text("Chambres", fontWeight = FontWeight.Bold) }
        internal val `lambda$_768375601`: @Composable () -> Unit = { Text("Numéro / code chambre *") }
        internal val `lambda$1881791424`: @Composable RowScope.() -> Unit = { Text("Créer la chambre") }
        internal val `lambda$_339676966`: @Composable RowScope.() -> Unit = { Text("Désactiver") }
    }
}
