package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

// Static composable lambdas of the module admin screen, keyed for restartable composition.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletons {
    /**
     * Each val is built once when the object loads and is reused by every composition. Sharing one
     * instance works only because no block captures a variable. A block that reads screen state
     * cannot live here.
     */
    internal object AutonomousModuleAdminScreenKt {
        /**
         * The first argument is the group key, and changing it gives the block a new identity.
         * False turns off update tracking, which suits a body that never changes. In the cast, the
         * Int is the change bitmask Compose passes with the Composer.
         */
        internal val `lambda$_1388857339` = composableLambdaInstance(-1388857339, false) @Composable { Text("Code / SKU") } as (Composer, Int) -> Unit
        internal val `lambda$_383161475` = composableLambdaInstance(-383161475, false) @Composable { Text("Service") } as (Composer, Int) -> Unit
        internal val `lambda$_1035329914` = composableLambdaInstance(-1035329914, false) @Composable { Text("Article") } as (Composer, Int) -> Unit
        /**
         * The trailing asterisk only marks the field as required in the label. Nothing in this
         * object checks the input.
         */
        internal val `lambda$555114566` = composableLambdaInstance(555114566, false) @Composable { Text("Désignation *") } as (Composer, Int) -> Unit
        internal val `lambda$_258932406` = composableLambdaInstance(-258932406, false) @Composable { Text("Code-barres / code article") } as (Composer, Int) -> Unit
        internal val `lambda$1716941390` = composableLambdaInstance(1716941390, false) @Composable { Text("Aucune") } as (Composer, Int) -> Unit
        internal val `lambda$_809679100` = composableLambdaInstance(-809679100, false) @Composable { Text("Niveau minimum de stock") } as (Composer, Int) -> Unit
        /**
         * This is helper text for the minimum-level field. Its wording says the alert fires at the
         * level as well as below it.
         */
        internal val `lambda$1270607761` = composableLambdaInstance(1270607761, false) @Composable { Text("Alerte au lancement lorsque le stock atteint ou passe sous ce niveau.") } as (Composer, Int) -> Unit
        internal val `lambda$_1795880825` = composableLambdaInstance(-1795880825, false) @Composable { Text("Prix") } as (Composer, Int) -> Unit
        /**
         * The RowScope form matches slot content such as a button's label. The receiver is ignored
         * because plain Text needs no row alignment.
         */
        internal val `lambda$_1993688515` = composableLambdaInstance(-1993688515, false) @Composable { _: RowScope -> Text("Enregistrer") } as (RowScope, Composer, Int) -> Unit
        /**
         * This has the same text as the other "Aucune" label but is a separate instance with its
         * own key. Merging the two would move one call site onto the other's group identity.
         */
        internal val `lambda$_227030515` = composableLambdaInstance(-227030515, false) @Composable { Text("Aucune") } as (Composer, Int) -> Unit
        internal val `lambda$99165342` = composableLambdaInstance(99165342, false) @Composable { _: RowScope -> Text("SUPPRIMER L’IMAGE") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_2124376729` = composableLambdaInstance(-2124376729, false) @Composable { _: RowScope -> Text("+ Nouveau") } as (RowScope, Composer, Int) -> Unit
        /**
         * The LazyItemScope form matches an item {} body in a lazy list. It lets a header or
         * divider sit directly as its own list entry.
         */
        internal val `lambda$890479165` = composableLambdaInstance(890479165, false) @Composable { _: LazyItemScope -> Text("Ajustement direct de stock", fontWeight = FontWeight.Bold) } as (LazyItemScope, Composer, Int) -> Unit
        internal val `lambda$_812459066` = composableLambdaInstance(-812459066, false) @Composable { _: LazyItemScope -> HorizontalDivider() } as (LazyItemScope, Composer, Int) -> Unit
        /**
         * The label states the sign rule the user types: a positive number is an entry and a
         * negative one an exit. For example, -3 records three units going out.
         */
        internal val `lambda$_120688744` = composableLambdaInstance(-120688744, false) @Composable { Text("Variation (+ entrée / - sortie)") } as (Composer, Int) -> Unit
        internal val `lambda$456506969` = composableLambdaInstance(456506969, false) @Composable { Text("Motif") } as (Composer, Int) -> Unit
        internal val `lambda$_368572302` = composableLambdaInstance(-368572302, false) @Composable { _: RowScope -> Text("Appliquer l’ajustement") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_703999367` = composableLambdaInstance(-703999367, false) @Composable { _: RowScope -> Text("Désactiver l’article/service") } as (RowScope, Composer, Int) -> Unit
        /**
         * This repeats another "Enregistrer" label under a different key. Each button keeps its
         * own instance, so editing one label leaves the others as they are.
         */
        internal val `lambda$_1340143462` = composableLambdaInstance(-1340143462, false) @Composable { _: RowScope -> Text("Enregistrer") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_1642117001` = composableLambdaInstance(-1642117001, false) @Composable { _: RowScope -> Text("Annuler") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$600719374` = composableLambdaInstance(600719374, false) @Composable { _: RowScope -> Text("Désactiver") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_352462992` = composableLambdaInstance(-352462992, false) @Composable { Text("Nom taxe *") } as (Composer, Int) -> Unit
        internal val `lambda$_361819737` = composableLambdaInstance(-361819737, false) @Composable { Text("Taux %") } as (Composer, Int) -> Unit
        internal val `lambda$_284294355` = composableLambdaInstance(-284294355, false) @Composable { Text("Hors taxe") } as (Composer, Int) -> Unit
        internal val `lambda$317924068` = composableLambdaInstance(317924068, false) @Composable { Text("Taxe incluse") } as (Composer, Int) -> Unit
        internal val `lambda$669283654` = composableLambdaInstance(669283654, false) @Composable { _: RowScope -> Text("Enregistrer la taxe") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_443334651` = composableLambdaInstance(-443334651, false) @Composable { _: RowScope -> Text("Désactiver") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$1080963941` = composableLambdaInstance(1080963941, false) @Composable { Text("Code *") } as (Composer, Int) -> Unit
        internal val `lambda$1727105678` = composableLambdaInstance(1727105678, false) @Composable { Text("Nom *") } as (Composer, Int) -> Unit
        internal val `lambda$2102739279` = composableLambdaInstance(2102739279, false) @Composable { _: RowScope -> Text("Enregistrer le compte") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$1568411024` = composableLambdaInstance(1568411024, false) @Composable { _: RowScope -> Text("Désactiver") } as (RowScope, Composer, Int) -> Unit
        /**
         * This is one of several identical dividers, each with its own key. Each key belongs to a
         * single position in the list.
         */
        internal val `lambda$895679378` = composableLambdaInstance(895679378, false) @Composable { _: LazyItemScope -> HorizontalDivider() } as (LazyItemScope, Composer, Int) -> Unit
        internal val `lambda$408605652` = composableLambdaInstance(408605652, false) @Composable { _: LazyItemScope -> Text("Mode QA sans utilisateur", fontWeight = FontWeight.Bold) } as (LazyItemScope, Composer, Int) -> Unit
        internal val `lambda$_1497036554` = composableLambdaInstance(-1497036554, false) @Composable { Text("Nom rôle *") } as (Composer, Int) -> Unit
        internal val `lambda$1626289967` = composableLambdaInstance(1626289967, false) @Composable { _: LazyItemScope -> Text("Permissions", fontWeight = FontWeight.Bold) } as (LazyItemScope, Composer, Int) -> Unit
        internal val `lambda$_1952621031` = composableLambdaInstance(-1952621031, false) @Composable { _: RowScope -> Text("Enregistrer") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_26013988` = composableLambdaInstance(-26013988, false) @Composable { _: RowScope -> Text("Annuler") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_1495221298` = composableLambdaInstance(-1495221298, false) @Composable { _: RowScope -> Text("Désactiver") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_1938066740` = composableLambdaInstance(-1938066740, false) @Composable { _: LazyItemScope -> HorizontalDivider() } as (LazyItemScope, Composer, Int) -> Unit
        internal val `lambda$_354872022` = composableLambdaInstance(-354872022, false) @Composable { Text("Identifiant *") } as (Composer, Int) -> Unit
        internal val `lambda$_111335159` = composableLambdaInstance(-111335159, false) @Composable { Text("Nom affiché *") } as (Composer, Int) -> Unit
        internal val `lambda$619275430` = composableLambdaInstance(619275430, false) @Composable { Text("Confirmation") } as (Composer, Int) -> Unit
        internal val `lambda$_1954220196` = composableLambdaInstance(-1954220196, false) @Composable { _: RowScope -> Text("Annuler") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_590347838` = composableLambdaInstance(-590347838, false) @Composable { _: RowScope -> Text("Désactiver") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_80500557` = composableLambdaInstance(-80500557, false) @Composable { _: LazyItemScope -> HorizontalDivider() } as (LazyItemScope, Composer, Int) -> Unit
        /**
         * FontWeight.Black is heavier than the Bold section headers. It makes this line the top
         * title of the hotel part of the list.
         */
        internal val `lambda$_378627977` = composableLambdaInstance(-378627977, false) @Composable { _: LazyItemScope -> Text("Hôtel · Configuration des chambres", fontWeight = FontWeight.Black) } as (LazyItemScope, Composer, Int) -> Unit
        internal val `lambda$445501166` = composableLambdaInstance(445501166, false) @Composable { _: LazyItemScope -> Text("Catégories de chambres", fontWeight = FontWeight.Bold) } as (LazyItemScope, Composer, Int) -> Unit
        internal val `lambda$1580813385` = composableLambdaInstance(1580813385, false) @Composable { Text("Catégorie *") } as (Composer, Int) -> Unit
        internal val `lambda$_242373878` = composableLambdaInstance(-242373878, false) @Composable { Text("Tarif par défaut") } as (Composer, Int) -> Unit
        internal val `lambda$336797154` = composableLambdaInstance(336797154, false) @Composable { _: RowScope -> Text("Créer la catégorie") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_1648261887` = composableLambdaInstance(-1648261887, false) @Composable { _: RowScope -> Text("Désactiver") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_1903687820` = composableLambdaInstance(-1903687820, false) @Composable { _: LazyItemScope -> Text("Chambres", fontWeight = FontWeight.Bold) } as (LazyItemScope, Composer, Int) -> Unit
        internal val `lambda$_768375601` = composableLambdaInstance(-768375601, false) @Composable { Text("Numéro / code chambre *") } as (Composer, Int) -> Unit
        internal val `lambda$1881791424` = composableLambdaInstance(1881791424, false) @Composable { _: RowScope -> Text("Créer la chambre") } as (RowScope, Composer, Int) -> Unit
        internal val `lambda$_339676966` = composableLambdaInstance(-339676966, false) @Composable { _: RowScope -> Text("Désactiver") } as (RowScope, Composer, Int) -> Unit
    }
}
