/*
 * Lets an operator choose which sales profiles the commercial account enables, their menu order,
 * the default profile, and the navigation and product display modes for catalog profiles, then
 * saves all of it through the repository. All state starts from initialSnapshot and lives in
 * Compose state. enabledProfiles and orderedProfiles are kept in step by toggle, and
 * normalizeDefault keeps defaultProfileCode pointing at an enabled profile. The save button checks
 * the default profile, then launches a coroutine that calls saveCommercialWorkspace and either
 * calls onSaved or shows the error in a snackbar.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lanvotro.lite.data.CommercialWorkspaceSnapshot
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.SalesProfile

import kotlinx.coroutines.launch

/**
 * firstRun switches the heading, the help text and the save label. The back button appears only
 * when firstRun is false and onCancel is non-null. onSaved is called from a coroutine in the
 * composition's scope, and only after the repository call returns without throwing.
 */
@Composable
fun CommercialOnboardingScreen(
    repository: LocalSalesRepository,
    initialSnapshot: CommercialWorkspaceSnapshot,
    operatorCode: String,
    firstRun: Boolean,
    onSaved: () -> Unit,
    onCancel: (() -> Unit)? = null
) {
    // Keyed on initialSnapshot, so passing a different snapshot instance recomputes this, while
    // recompositions with the same snapshot reuse it.
    val initialProfiles = remember(initialSnapshot) { repository.enabledSalesProfiles(initialSnapshot) }
    val initialDefault = remember(initialSnapshot) { repository.defaultSalesProfile(initialSnapshot) }
    // The saveable key is the config timestamp, so the typed name survives configuration changes
    // but resets when a newer config arrives. With no config the key is null and the name starts
    // empty.
    var businessName by rememberSaveable(initialSnapshot.config?.updatedAtEpochMs) { mutableStateOf(initialSnapshot.config?.businessName ?: "") }
    // Held as the enum name so it can be saved. It is empty when the repository gives no default,
    // and the save button stays disabled while it is blank.
    var defaultProfileCode by rememberSaveable(initialSnapshot.config?.updatedAtEpochMs) { mutableStateOf(initialDefault?.name ?: "") }
    // enabledProfiles answers membership and orderedProfiles holds the menu order. Both start with
    // the same profiles and are rebuilt whenever initialSnapshot changes.
    val enabledProfiles = remember(initialSnapshot) { mutableStateListOf<SalesProfile>().apply { addAll(initialProfiles) } }
    val orderedProfiles = remember(initialSnapshot) { mutableStateListOf<SalesProfile>().apply { addAll(initialProfiles) } }
    // Filled for every SalesProfile entry, not only the enabled ones, so a profile that is
    // disabled and then re-enabled keeps its chosen layout.
    val screenLayouts = remember(initialSnapshot) {
        mutableStateMapOf<String, String>().apply {
            SalesProfile.entries.forEach { profile ->
                val existing = initialSnapshot.screens.firstOrNull { it.profileCode == profile.name }
                // A missing screen or a stored value outside the three accepted modes falls back
                // to TOP_MENU.
                put(profile.name, existing?.layoutMode?.takeIf { it in setOf("SIDE_MENU", "TOP_MENU", "SEARCH") } ?: "TOP_MENU")
            }
        }
    }
    val screenDisplays = remember(initialSnapshot) {
        mutableStateMapOf<String, String>().apply {
            SalesProfile.entries.forEach { profile ->
                val existing = initialSnapshot.screens.firstOrNull { it.profileCode == profile.name }
                // Same rule as the layouts, with GRID_WITH_IMAGE as the fallback for a missing or
                // unrecognised display mode.
                put(profile.name, existing?.productDisplayMode?.takeIf { it in setOf("LIST", "GRID", "GRID_WITH_IMAGE") } ?: "GRID_WITH_IMAGE")
            }
        }
    }
    // True while the save coroutine runs. It disables both the save and back buttons so the save
    // cannot start twice.
    var isSaving by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Moves the default to the first enabled profile when the current one is no longer enabled.
    // For example, with enabled [A, B] and default A, disabling A makes B the default; disabling B
    // too leaves the code empty.
    fun normalizeDefault() {
        if (enabledProfiles.none { it.name == defaultProfileCode }) {
            defaultProfileCode = enabledProfiles.firstOrNull()?.name.orEmpty()
        }
    }

    // A re-enabled profile is appended to both lists, so it returns at the last menu position, not
    // at its former place.
    fun toggle(profile: SalesProfile) {
        if (enabledProfiles.contains(profile)) {
            enabledProfiles.remove(profile)
            orderedProfiles.remove(profile)
        } else {
            enabledProfiles.add(profile)
            orderedProfiles.add(profile)
        }
        normalizeDefault()
    }

    // The target is clamped to the list. For example, with 3 items, moving index 2 by +1 stays at
    // 2 and returns without change. A profile not in the list is ignored (see moveProfile).
    fun move(profile: SalesProfile, offset: Int) = moveProfile(orderedProfiles, profile, offset)

    // The Scaffold supplies the SnackbarHost that the validation and save errors are shown in.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                if (firstRun) "Configuration commerciale initiale" else "Écrans de vente du compte",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Black
            )
            Text(
                if (firstRun)
                    "Sélectionnez les surfaces de vente réellement utilisées par ce compte. Au moins une est obligatoire. Cette configuration pourra être modifiée plus tard par un administrateur."
                else
                    "Les écrans activés appartiennent au compte commercial. Leur visibilité finale dépend aussi des permissions de l’utilisateur connecté.",
                style = MaterialTheme.typography.bodySmall
            )
            OutlinedTextField(
                value = businessName,
                onValueChange = { businessName = it },
                label = { Text("Nom du commerce") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            // weight(1f) lets the list take only the remaining height, which keeps the save row
            // pinned below it.
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                item { Text("Écrans réellement utilisés", fontWeight = FontWeight.ExtraBold) }
                // Every profile appears in up to three sections of this one LazyColumn. The
                // section prefixes keep the item keys unique.
                items(SalesProfile.entries, key = { "screen:" + it.name }) { profile ->
                    val active = enabledProfiles.contains(profile)
                    SettingsToggleCard(profile.label, "Route ${profile.route}", active) {
                        toggle(profile)
                    }
                }

                item { Text("Ordre d’affichage du menu", fontWeight = FontWeight.ExtraBold) }
                // This is empty only when no profile is enabled, because toggle adds to and
                // removes from both lists together.
                if (orderedProfiles.isEmpty()) {
                    item { Text("Aucun écran actif.", color = Color.Gray) }
                } else {
                    items(orderedProfiles, key = { "order:" + it.name }) { profile ->
                        val index = orderedProfiles.indexOf(profile)
                        val isDefault = profile.name == defaultProfileCode
                        SettingLine(
                            title = "${index + 1}. ${profile.label}",
                            subtitle = if (isDefault) "Écran par défaut" else "Actif",
                            menuGlyph = profile.menuGlyph
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Up is disabled at index 0 and down at lastIndex, so the clamping in
                            // move is never needed from these buttons.
                            AppButton(UiGlyph.UP, "MONTER", { move(profile, -1) }, Modifier.weight(1f), enabled = index > 0)
                            AppButton(UiGlyph.DOWN, "DESCENDRE", { move(profile, 1) }, Modifier.weight(1f), enabled = index < orderedProfiles.lastIndex)
                        }
                        // Marking a profile as default does not change its menu position, and the
                        // button is disabled on the profile that is already the default.
                        AppButton(UiGlyph.SUCCESS, "PAR DÉFAUT", { defaultProfileCode = profile.name }, Modifier.fillMaxWidth(), enabled = !isDefault)
                    }
                }

                item { Text("Affichage compact et grille produits", fontWeight = FontWeight.ExtraBold) }
                // Follows the menu order, but only profiles with usesProductCatalog render
                // anything. Other profiles produce empty items.
                items(orderedProfiles, key = { "presentation:" + it.name }) { profile ->
                    if (profile.usesProductCatalog) {
                        // The maps are seeded with every entry, so these fallbacks match the
                        // seeding defaults and only guard against a missing key.
                        val layoutMode = screenLayouts[profile.name] ?: "TOP_MENU"
                        val displayMode = screenDisplays[profile.name] ?: "GRID_WITH_IMAGE"
                        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = DeepSurfaceAlt)) {
                            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                                Text(profile.label, fontWeight = FontWeight.ExtraBold)
                                Text("Navigation", style = MaterialTheme.typography.labelMedium, color = Color.Gray)
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                                    // The stored value is the ProductLayoutMode entry name, and
                                    // layoutModeLabel turns it into the button text.
                                    ProductLayoutMode.entries.map { it.name }.forEach { mode ->
                                        OutlinedButton(
                                            onClick = { screenLayouts[profile.name] = mode },
                                            modifier = Modifier.weight(1f),
                                            border = if (layoutMode == mode) ActionButtonBorder(CashGreen) else null
                                        ) { Text(layoutModeLabel(mode), maxLines = 2, overflow = TextOverflow.Ellipsis) }
                                    }
                                }
                                Text("Affichage produits", style = MaterialTheme.typography.labelMedium, color = Color.Gray)
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                                    // The same pattern as the navigation row, writing
                                    // ProductDisplayMode entry names into screenDisplays.
                                    ProductDisplayMode.entries.map { it.name }.forEach { mode ->
                                        OutlinedButton(
                                            onClick = { screenDisplays[profile.name] = mode },
                                            modifier = Modifier.weight(1f),
                                            border = if (displayMode == mode) ActionButtonBorder(CashGreen) else null
                                        ) { Text(displayModeLabel(mode), maxLines = 2, overflow = TextOverflow.Ellipsis) }
                                    }
                                }
                            }
                        }
                    }
                }
                item { Spacer(Modifier.height(8.dp)) }
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // On the first run there is no way back, so the save button is the only way to
                // leave this screen.
                if (!firstRun && onCancel != null) {
                    OutlinedButton(onClick = onCancel, enabled = !isSaving) { AppLabel(UiGlyph.BACK, "RETOUR") }
                }
                // The button is enabled only when nothing is saving, the name is not blank, at
                // least one profile is enabled and a default is set. normalizeDefault runs first
                // so a stale default is replaced before it is checked.
                Button(
                    onClick = {
                        normalizeDefault()
                        val selectedDefault = runCatching { SalesProfile.valueOf(defaultProfileCode) }.getOrNull()
                        if (selectedDefault == null) {
                            // valueOf throws for an empty or unknown name, and runCatching turns
                            // that into null. The user then sees this message and nothing is
                            // saved.
                            scope.launch { snackbarHostState.showSnackbar("Écran par défaut invalide.") }
                            return@Button
                        }
                        isSaving = true
                        scope.launch {
                            // Any exception from the repository call is caught here and shown as a
                            // snackbar, using its message or a generic text.
                            runCatching {
                                // Only catalog profiles get layout and display entries, taken in
                                // menu order and keyed by SalesProfile rather than by name.
                                val catalogProfiles = orderedProfiles.filter { it.usesProductCatalog }
                                // The lists are copied with toList, so edits made while the save
                                // runs do not change what is passed to the repository.
                                repository.saveCommercialWorkspace(
                                    operatorCode = operatorCode,
                                    businessName = businessName,
                                    enabledProfiles = enabledProfiles.toList(),
                                    defaultProfile = selectedDefault,
                                    orderedProfiles = orderedProfiles.toList(),
                                    salesLayoutModes = catalogProfiles.associateWith { screenLayouts[it.name] ?: "TOP_MENU" },
                                    productDisplayModes = catalogProfiles.associateWith { screenDisplays[it.name] ?: "GRID_WITH_IMAGE" },
                                )
                            }.onSuccess { onSaved() }
                                .onFailure { error ->
                                    snackbarHostState.showSnackbar(error.message ?: "Enregistrement impossible.")
                                }
                            // Runs after both outcomes, once onSaved has returned or the snackbar
                            // has been dismissed, so the buttons re-enable either way.
                            isSaving = false
                        }
                    },
                    Modifier.weight(1f),
                    enabled = !isSaving && businessName.isNotBlank() && enabledProfiles.isNotEmpty() && defaultProfileCode.isNotBlank()
                ) {
                    // While saving, the label switches to a progress text; otherwise it depends on
                    // firstRun.
                    Text(
                        if (isSaving) "Enregistrement…" else if (firstRun) "TERMINER LA CONFIGURATION" else "ENREGISTRER"
                    )
                }
            }
        }
    }
}
