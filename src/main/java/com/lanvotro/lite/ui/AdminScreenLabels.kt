package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Static composable lambdas of the module admin screens.
/**
 * Each val is built once when the object loads and is reused by every composition. Sharing one
 * instance works only because no block captures a variable. A block that reads screen state
 * cannot live here.
 */
internal object AdminScreenLabels {
    /**
     * Plain composable lambdas: their compiled form, composableLambdaInstance(key, false) cast to
     * (RowScope, Composer, Int) -> Unit, failed when the object loaded (a ComposableLambda
     * counts as a two-argument function for Kotlin's cast check).
     */
    internal val skuCodeLabel: @Composable () -> Unit = { Text("Code / SKU") }
    internal val serviceTypeChipText: @Composable () -> Unit = { Text("Service") }
    internal val productTypeChipText: @Composable () -> Unit = { Text("Article") }
    /**
     * The trailing asterisk only marks the field as required in the label. Nothing in this
     * object checks the input.
     */
    internal val itemDesignationLabel: @Composable () -> Unit = { Text("Désignation *") }
    internal val itemBarcodeLabel: @Composable () -> Unit = { Text("Code-barres / code article") }
    internal val noCategoryChipText: @Composable () -> Unit = { Text("Aucune") }
    internal val minStockLevelLabel: @Composable () -> Unit = { Text("Niveau minimum de stock") }
    /**
     * This is helper text for the minimum-level field. Its wording says the alert fires at the
     * level as well as below it.
     */
    internal val minStockAlertHint: @Composable () -> Unit = { Text("Alerte au lancement lorsque le stock atteint ou passe sous ce niveau.") }
    internal val itemPriceLabel: @Composable () -> Unit = { Text("Prix") }
    /**
     * The RowScope form matches slot content such as a button's label. The receiver is ignored
     * because plain Text needs no row alignment.
     */
    internal val saveItemButtonText: @Composable RowScope.() -> Unit = { Text("Enregistrer") }
    /**
     * This has the same text as the other "Aucune" label but is a separate instance with its
     * own key. Merging the two would move one call site onto the other's group identity.
     */
    internal val noTaxChipText: @Composable () -> Unit = { Text("Aucune") }
    internal val removeImageButtonText: @Composable RowScope.() -> Unit = { Text("SUPPRIMER L’IMAGE") }
    internal val newItemButtonText: @Composable RowScope.() -> Unit = { Text("+ Nouveau") }
    /**
     * The LazyItemScope form matches an item {} body in a lazy list. It lets a header or
     * divider sit directly as its own list entry.
     */
    internal val stockAdjustmentTitle: @Composable LazyItemScope.() -> Unit = { Text("Ajustement direct de stock", fontWeight = FontWeight.Bold) }
    internal val stockAdjustmentDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }
    /**
     * The label states the sign rule the user types: a positive number is an entry and a
     * negative one an exit. For example, -3 records three units going out.
     */
    internal val stockDeltaLabel: @Composable () -> Unit = { Text("Variation (+ entrée / - sortie)") }
    internal val adjustmentReasonLabel: @Composable () -> Unit = { Text("Motif") }
    internal val applyAdjustmentButtonText: @Composable RowScope.() -> Unit = { Text("Appliquer l’ajustement") }
    internal val deactivateItemButtonText: @Composable RowScope.() -> Unit = { Text("Désactiver l’article/service") }
    /**
     * This repeats another "Enregistrer" label under a different key. Each button keeps its
     * own instance, so editing one label leaves the others as they are.
     */
    internal val saveCategoryButtonText: @Composable RowScope.() -> Unit = { Text("Enregistrer") }
    internal val cancelCategoryEditText: @Composable RowScope.() -> Unit = { Text("Annuler") }
    internal val deactivateCategoryButtonText: @Composable RowScope.() -> Unit = { Text("Désactiver") }
    internal val taxNameLabel: @Composable () -> Unit = { Text("Nom taxe *") }
    internal val taxRateLabel: @Composable () -> Unit = { Text("Taux %") }
    internal val taxExclusiveChipText: @Composable () -> Unit = { Text("Hors taxe") }
    internal val taxInclusiveChipText: @Composable () -> Unit = { Text("Taxe incluse") }
    internal val saveTaxButtonText: @Composable RowScope.() -> Unit = { Text("Enregistrer la taxe") }
    internal val deactivateTaxButtonText: @Composable RowScope.() -> Unit = { Text("Désactiver") }
    internal val accountCodeLabel: @Composable () -> Unit = { Text("Code *") }
    internal val accountNameLabel: @Composable () -> Unit = { Text("Nom *") }
    internal val saveAccountButtonText: @Composable RowScope.() -> Unit = { Text("Enregistrer le compte") }
    internal val deactivateAccountButtonText: @Composable RowScope.() -> Unit = { Text("Désactiver") }
    /**
     * This is one of several identical dividers, each with its own key. Each key belongs to a
     * single position in the list.
     */
    internal val accountListDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }
    internal val qaModeSectionTitle: @Composable LazyItemScope.() -> Unit = { Text("Mode QA sans utilisateur", fontWeight = FontWeight.Bold) }
    internal val roleNameLabel: @Composable () -> Unit = { Text("Nom rôle *") }
    internal val permissionsSectionTitle: @Composable LazyItemScope.() -> Unit = { Text("Permissions", fontWeight = FontWeight.Bold) }
    internal val saveRoleButtonText: @Composable RowScope.() -> Unit = { Text("Enregistrer") }
    internal val cancelRoleEditText: @Composable RowScope.() -> Unit = { Text("Annuler") }
    internal val deactivateRoleButtonText: @Composable RowScope.() -> Unit = { Text("Désactiver") }
    internal val userFormDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }
    internal val usernameLabel: @Composable () -> Unit = { Text("Identifiant *") }
    internal val displayNameLabel: @Composable () -> Unit = { Text("Nom affiché *") }
    internal val passwordConfirmLabel: @Composable () -> Unit = { Text("Confirmation") }
    internal val cancelUserEditText: @Composable RowScope.() -> Unit = { Text("Annuler") }
    internal val deactivateUserButtonText: @Composable RowScope.() -> Unit = { Text("Désactiver") }
    internal val userListEndDivider: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }
    /**
     * FontWeight.Black is heavier than the Bold section headers. It makes this line the top
     * title of the hotel part of the list.
     */
    internal val hotelRoomsTitle: @Composable LazyItemScope.() -> Unit = { Text("Hôtel · Configuration des chambres", fontWeight = FontWeight.Black) }
    internal val roomCategoriesSectionTitle: @Composable LazyItemScope.() -> Unit = { Text("Catégories de chambres", fontWeight = FontWeight.Bold) }
    internal val roomCategoryNameLabel: @Composable () -> Unit = { Text("Catégorie *") }
    internal val defaultRoomRateLabel: @Composable () -> Unit = { Text("Tarif par défaut") }
    internal val createRoomCategoryButtonText: @Composable RowScope.() -> Unit = { Text("Créer la catégorie") }
    internal val deactivateRoomCategoryButtonText: @Composable RowScope.() -> Unit = { Text("Désactiver") }
    internal val roomsSectionTitle: @Composable LazyItemScope.() -> Unit = { Text("Chambres", fontWeight = FontWeight.Bold) }
    internal val roomCodeLabel: @Composable () -> Unit = { Text("Numéro / code chambre *") }
    internal val createRoomButtonText: @Composable RowScope.() -> Unit = { Text("Créer la chambre") }
    internal val deactivateRoomButtonText: @Composable RowScope.() -> Unit = { Text("Désactiver") }
}
