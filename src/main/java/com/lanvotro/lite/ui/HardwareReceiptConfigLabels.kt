/*
 * Holds fixed French display texts for the printer/hardware setup and receipt-ticket setup screens
 * as ready-made composable lambdas that callers pass straight into slot parameters. The receiver
 * type decides where each value fits: LazyItemScope values call SectionHeader with a title and a
 * hint for lazy list items, RowScope values fit row-scoped content such as button slots, and
 * receiver-less values fit bare label slots. None reads state or parameters, so every value always
 * renders the same text.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each section title carries its own number inside the string. This group runs 1, 2 and 4, and
 * reordering the sections on screen does not renumber them.
 */
internal val sectionHeaderPrinters: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("1. Imprimantes & périphériques configurés", "SYSTEM = pilote du système. DIRECT = Bluetooth / USB / LAN standard. Aucun appareil n'est codé en dur.")
}

internal val disableButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Désactiver")
}

internal val testOptionalLabel: @Composable RowScope.() -> Unit = {
    Text("TESTER L'IMPRESSION (FACULTATIF)")
}

internal val confirmPaperLabel: @Composable RowScope.() -> Unit = {
    Text("CONFIRMER : LE PAPIER EST SORTI")
}

internal val sectionHeaderAddPrinter: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("2. Ajouter / sélectionner une imprimante", "Choisissez le pilote du système ou configurez directement une imprimante standard Bluetooth, USB ou réseau.")
}

internal val useSystemPrintLabel: @Composable RowScope.() -> Unit = {
    Text("UTILISER L'IMPRESSION SYSTÈME")
}

internal val allowBluetoothLabel: @Composable RowScope.() -> Unit = {
    Text("AUTORISER BLUETOOTH")
}

/**
 * The trailing asterisk is only a visual mark of a required field, and nothing here enforces it.
 */
internal val printerNameLabel: @Composable () -> Unit = {
    Text("Nom de l'imprimante *")
}

internal val codeWoloLabel: @Composable () -> Unit = {
    Text("Code WOLO *")
}

/**
 * The capability names in parentheses are hint text only. Which input is accepted is decided
 * wherever the field's value is read.
 */
internal val capabilitiesEscPosLabel: @Composable () -> Unit = {
    Text("Capacités (ESC_POS,CUT)")
}

internal val saveprinterLabel: @Composable RowScope.() -> Unit = {
    Text("ENREGISTRER L'IMPRIMANTE")
}

internal val hardwareCodeLabel: @Composable () -> Unit = {
    Text("Code matériel *")
}

internal val nameModelLabel: @Composable () -> Unit = {
    Text("Nom / modèle *")
}

internal val referenceLocationLabel: @Composable () -> Unit = {
    Text("Référence / emplacement")
}

internal val capabilitiesLabel: @Composable () -> Unit = {
    Text("Capacités")
}

internal val saveHardwareLabel: @Composable RowScope.() -> Unit = {
    Text("ENREGISTRER LE MATÉRIEL")
}

internal val assignProfileLabel: @Composable RowScope.() -> Unit = {
    Text("AFFECTER AU PROFIL")
}

internal val sectionHeaderCurrentAssignments: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("4. Affectations actuelles", "Le test physique reste facultatif et peut être réalisé ultérieurement.")
}

/**
 * A second numbered sequence, starting again at 1, for the receipt ticket sections.
 */
internal val sectionHeaderHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("1. En-tête", "Identité imprimée sur chaque ticket.")
}

internal val tradeNameLabel: @Composable () -> Unit = {
    Text("Nom commercial *")
}

internal val addressLabel: @Composable () -> Unit = {
    Text("Adresse")
}

internal val phoneLabel: @Composable () -> Unit = {
    Text("Téléphone")
}

internal val emailLabel: @Composable () -> Unit = {
    Text("E-mail")
}

internal val taxIdLabel: @Composable () -> Unit = {
    Text("N° fiscal / RCCM / ID")
}

internal val freeHeaderTextLabel: @Composable () -> Unit = {
    Text("Texte d’en-tête libre")
}

internal val sectionHeaderFormat: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("2. Format", "57 / 58 / 80 mm. Les rapports peuvent adapter automatiquement la police.")
}

/**
 * Uses the Unicode minus sign rather than an ASCII hyphen, as the counterpart of plusLabel below.
 */
internal val minusLabel: @Composable RowScope.() -> Unit = {
    Text("−")
}

internal val plusLabel: @Composable RowScope.() -> Unit = {
    Text("+")
}

internal val testPrintLabel: @Composable RowScope.() -> Unit = {
    Text("TESTER L'IMPRESSION")
}

internal val sectionHeaderContent: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("3. Contenu", "Choisissez les informations imprimées.")
}

internal val footerLabel: @Composable () -> Unit = {
    Text("Pied de ticket")
}

internal val sectionHeaderPreview: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("4. Aperçu", "Aperçu fonctionnel local, indépendant d’un pilote d’imprimante.")
}

internal val saveTicketLabel: @Composable RowScope.() -> Unit = {
    Text("ENREGISTRER LE TICKET")
}

/**
 * Has no receiver, so it fits a bare composable slot rather than a button row or a lazy item.
 */
internal val noneLabel: @Composable () -> Unit = {
    Text("Aucune")
}
