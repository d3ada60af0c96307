/*
 * Edits the variants, units, packaging and extra barcodes of one parent catalog item, keeping all
 * screen state in remembered Compose state. One effect loads the SKU-role items and keeps a valid
 * parent chosen. A second effect, keyed on that parent, loads its dimensions, their values, its
 * linked child items and every barcode. Each button runs its repository write in a coroutine from
 * the screen scope, and on success increments the refresh counter so both effects reload. Failures
 * go to the snackbar at the top of the list.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.UnitOfMeasureEntity
import com.lanvotro.lite.data.VariantDimensionEntity
import com.lanvotro.lite.data.VariantValueEntity
import com.lanvotro.lite.domain.SalesProfile
import java.math.RoundingMode
import kotlinx.coroutines.launch

/**
 * The label lambdas live as vals of one object, so every composition passes the same instances to
 * item() and to the text fields.
 */
private val Labels = AdvancedCatalogLabels

/**
 * Variants, units and packaging of one parent SKU: variant dimensions and their values, variant
 * SKUs built from chosen values, the stock unit, packagings that consume the source SKU's stock,
 * and extra barcodes.
 */
@Composable
fun AdvancedCatalogAdminScreen(repository: LocalSalesRepository, profile: SalesProfile) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Acts only as a reload trigger: both LaunchedEffects take it as a key, so incrementing it
    // after a write restarts them and re-reads the repository.
    val refresh = remember { mutableStateOf(0) }
    val parents = remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    val parentId = remember { mutableStateOf("") }
    val dimensions = remember { mutableStateOf<List<VariantDimensionEntity>>(emptyList()) }
    val valuesByDimension = remember { mutableStateOf<Map<String, List<VariantValueEntity>>>(emptyMap()) }
    val children = remember { mutableStateOf<List<CatalogItemEntity>>(emptyList()) }
    val barcodesByItem = remember { mutableStateOf<Map<String, List<String>>>(emptyMap()) }
    val uoms = remember { mutableStateOf<List<UnitOfMeasureEntity>>(emptyList()) }
    // Maps a dimension id to the id of the value chosen for it. It is cleared when another parent
    // is picked, because those dimension ids belong to the old parent.
    val selectedValues = remember { mutableStateMapOf<String, String>() }
    val selectedDimensionId = remember { mutableStateOf("") }
    val valueText = remember { mutableStateOf("") }
    val dimensionName = remember { mutableStateOf("") }
    val variantSku = remember { mutableStateOf("") }
    val variantDesignation = remember { mutableStateOf("") }
    val variantPrice = remember { mutableStateOf("") }
    val variantBarcode = remember { mutableStateOf("") }
    val packSku = remember { mutableStateOf("") }
    val packLabel = remember { mutableStateOf("") }
    val packFactor = remember { mutableStateOf("") }
    val packPrice = remember { mutableStateOf("") }
    val packBarcode = remember { mutableStateOf("") }
    // Default sale unit for new packagings; no chip shows as selected if no loaded unit has this
    // code.
    val packUom = remember { mutableStateOf("EA") }
    val aliasBarcode = remember { mutableStateOf("") }
    val aliasLabel = remember { mutableStateOf("") }

    // Keyed on the refresh counter and the profile. After reloading, the current parentId is kept
    // only if it is still among the loaded items; otherwise it moves to the first item, or to ""
    // when there are none.
    LaunchedEffect(refresh.value, profile) {
        parents.value = repository.catalog(profile).filter { it.catalogRole == "SKU" }
        uoms.value = repository.uomsNow()
        if (parents.value.none { it.id == parentId.value }) parentId.value = parents.value.firstOrNull()?.id.orEmpty()
    }
    // Keyed on parentId, so choosing a chip or having the first effect change the parent reloads
    // the parent's details; a blank id skips the loads entirely.
    LaunchedEffect(refresh.value, parentId.value) {
        val id = parentId.value
        if (id.isBlank()) return@LaunchedEffect
        dimensions.value = repository.variantDimensionsNow(id)
        // One repository call per dimension, made after the dimensions themselves are loaded,
        // giving a map from dimension id to its values.
        valuesByDimension.value = dimensions.value.associate { it.id to repository.variantValuesNow(it.id) }
        children.value = repository.catalogChildrenNow(id)
        // The barcode map is keyed by the parent id plus each child id, and is filled from one
        // lookup per item.
        barcodesByItem.value = (listOf(id) + children.value.map { it.id }).associateWith { itemId ->
            repository.catalogBarcodesNow(itemId).map { it.barcode }
        }
    }
    // Null before the first load, when no SKU-role item exists, or while parentId names an item no
    // longer in the list.
    val parent = parents.value.firstOrNull { it.id == parentId.value }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(bottom = 20.dp),
    ) {
        // This item is always emitted, so the snackbar host and the parent picker stay visible
        // even when no parent can be shown.
        item {
            SnackbarHost(snackbar)
            Text("Variantes / UOM / packaging · ${profile.label}", fontWeight = FontWeight.Black)
            Text("Article parent", fontWeight = FontWeight.Bold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                items(parents.value, key = { it.id }) { item ->
                    FilterChip(parentId.value == item.id, { parentId.value = item.id; selectedValues.clear() }, { Text(item.designation) })
                }
            }
        }
        // Returning from the LazyColumn builder stops emitting items, and every later item can
        // then use the non-null parent.
        if (parent == null) {
            item { Text("Créez d’abord un article dans Articles / Services.", color = MaterialTheme.colorScheme.error) }
            return@LazyColumn
        }
        item {
            Text("Unité de stock : ${parent.baseUomCode}", fontWeight = FontWeight.Bold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // A chip is selected when its code equals the parent's stored base unit. A click
                // builds an UpdateBaseUomAction for that code and invokes it at once in a
                // coroutine.
                items(uoms.value, key = { it.id }) { uom ->
                    FilterChip(
                        selected = parent.baseUomCode == uom.code,
                        onClick = { scope.launch { UpdateBaseUomAction(repository, parent, uom.code, snackbar, refresh)() } },
                        label = { Text(uom.code) },
                    )
                }
            }
        }
        item(content = Labels.variantDimensionsSection)
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(dimensionName.value, { dimensionName.value = it }, Modifier.weight(1f), label = Labels.newDimensionLabel, singleLine = true)
                Button(onClick = {
                    scope.launch {
                        // On success the field is cleared and the counter bumped so the new
                        // dimension appears. On failure the exception message is shown, or the
                        // fallback when the message is null.
                        runCatching { repository.saveVariantDimension(parent.id, dimensionName.value) }
                            .onSuccess { dimensionName.value = ""; refresh.value++ }
                            .onFailure { snackbar.showSnackbar(it.message ?: "Dimension invalide") }
                    }
                }, content = Labels.addDimensionButtonText)
            }
        }
        // Built once per run of the list builder and shared by every dimension row; each row calls
        // it with its own LazyItemScope receiver and index.
        val dimensionCard = DimensionCardItem(dimensions.value, valuesByDimension, selectedValues, scope, repository, selectedDimensionId, valueText, refresh, snackbar)
        // Keyed by dimension id, so a row's item identity follows its dimension when the list is
        // reloaded.
        items(dimensions.value.size, key = { dimensions.value[it].id }) { index -> dimensionCard(this, index) }
        item(content = Labels.createVariantSection)
        item {
            // Walks the dimensions in order and looks up each selected value id among that
            // dimension's values. Dimensions with no choice, or whose chosen id is no longer
            // loaded, are skipped, so Couleur=Rouge and Taille=M gives "Rouge / M" and no choice
            // at all gives "-".
            Text(
                "Valeurs choisies : " + dimensions.value.mapNotNull { d ->
                    selectedValues[d.id]?.let { id -> valuesByDimension.value[d.id].orEmpty().firstOrNull { it.id == id }?.value }
                }.ifEmpty { listOf("-") }.joinToString(" / "),
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(variantSku.value, { variantSku.value = it }, Modifier.fillMaxWidth(), label = Labels.variantSkuLabel, singleLine = true)
            OutlinedTextField(variantDesignation.value, { variantDesignation.value = it }, Modifier.fillMaxWidth(), label = Labels.variantDesignationLabel, singleLine = true)
            OutlinedTextField(variantPrice.value, { variantPrice.value = it }, Modifier.fillMaxWidth(), label = Labels.variantPriceLabel, singleLine = true)
            OutlinedTextField(variantBarcode.value, { variantBarcode.value = it }, Modifier.fillMaxWidth(), label = Labels.variantBarcodeLabel, singleLine = true)
            // The price is parsed only at click time: a comma is read as a decimal point and
            // amounts are rounded half-up to cents, so "12,5" gives 1250 and "12.345" gives 1235.
            // Blank or non-numeric text is passed on as null.
            Button(onClick = {
                scope.launch {
                    // A blank price inherits the parent's price.
                    CreateVariantSkuAction(repository, parent, selectedValues, usdCentsOrNull(variantPrice.value), variantSku, variantDesignation, variantBarcode, snackbar, variantPrice, refresh)()
                }
            }, modifier = Modifier.fillMaxWidth(), content = Labels.createVariantButtonText)
        }
        item(content = Labels.linkedSkusSection)
        // One CatalogItemContent serves all child rows; each row renders by index from the current
        // children and the barcode map.
        val skuContent = CatalogItemContent(children.value, barcodesByItem)
        items(children.value.size, key = { children.value[it].id }) { index -> with(skuContent) { Content(index) } }
        item(content = Labels.packagingSection)
        item {
            OutlinedTextField(packSku.value, { packSku.value = it }, Modifier.fillMaxWidth(), label = Labels.packagingSkuLabel, singleLine = true)
            OutlinedTextField(packLabel.value, { packLabel.value = it }, Modifier.fillMaxWidth(), label = Labels.packagingNameLabel, singleLine = true)
            // Kept as raw text; the factor is only parsed when the button is pressed.
            OutlinedTextField(packFactor.value, { packFactor.value = it }, Modifier.fillMaxWidth(), label = Labels.unitsPerSaleLabel, singleLine = true)
            OutlinedTextField(packPrice.value, { packPrice.value = it }, Modifier.fillMaxWidth(), label = Labels.packagingPriceLabel, singleLine = true)
            OutlinedTextField(packBarcode.value, { packBarcode.value = it }, Modifier.fillMaxWidth(), label = Labels.packagingBarcodeLabel, singleLine = true)
            Text("Unité de vente", style = MaterialTheme.typography.bodySmall)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                items(uoms.value, key = { it.id }) { uom ->
                    FilterChip(packUom.value == uom.code, { packUom.value = uom.code }, { Text(uom.code) })
                }
            }
            Button(onClick = {
                scope.launch {
                    runCatching {
                        // A factor that is not an integer is sent as 0, and a price that does not
                        // parse is sent as -1 rather than null.
                        repository.createPackagingSku(
                            parent.id, packSku.value, packLabel.value, packFactor.value.trim().toIntOrNull() ?: 0,
                            packUom.value, usdCentsOrNull(packPrice.value) ?: -1L, packBarcode.value,
                        )
                    }.onSuccess {
                        // Only the text fields are reset; the chosen sale unit stays for the next
                        // packaging.
                        packSku.value = ""; packLabel.value = ""; packFactor.value = ""; packPrice.value = ""; packBarcode.value = ""
                        refresh.value++
                        snackbar.showSnackbar("Packaging créé")
                    }.onFailure { snackbar.showSnackbar(it.message ?: "Création impossible") }
                }
            }, modifier = Modifier.fillMaxWidth(), content = Labels.createPackagingButtonText)
        }
        item(content = Labels.extraBarcodesSection)
        item {
            // Lists the parent's current barcodes from the map loaded by the second effect, or "-"
            // when there are none.
            Text("Code-barres de : ${parent.designation} (${barcodesByItem.value[parent.id].orEmpty().joinToString(", ").ifBlank { "-" }})", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(aliasBarcode.value, { aliasBarcode.value = it }, Modifier.fillMaxWidth(), label = Labels.aliasBarcodeLabel, singleLine = true)
            OutlinedTextField(aliasLabel.value, { aliasLabel.value = it }, Modifier.fillMaxWidth(), label = Labels.aliasNameLabel, singleLine = true)
            OutlinedButton(onClick = {
                scope.launch {
                    // Aliases are always attached to the parent item, never to a variant or
                    // packaging child.
                    runCatching { repository.saveCatalogBarcodeAlias(parent.id, aliasBarcode.value, aliasLabel.value) }
                        .onSuccess { aliasBarcode.value = ""; aliasLabel.value = ""; refresh.value++ }
                        .onFailure { snackbar.showSnackbar(it.message ?: "Code-barres invalide") }
                }
            }, modifier = Modifier.fillMaxWidth(), content = Labels.addBarcodeButtonText)
        }
    }
}

/** Section heading with its one-line hint. */
@Composable
internal fun SectionTitle(title: String, subtitle: String) {
    // Top padding separates each numbered section from the item above it in the list.
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(title, fontWeight = FontWeight.Bold)
        Text(subtitle, style = MaterialTheme.typography.bodySmall)
    }
}

// USD typed as major units ("12.50") to cents; blank or unparseable input gives null.
private fun usdCentsOrNull(input: String): Long? =
    input.trim().replace(',', '.').toBigDecimalOrNull()?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)?.toLong()
