package com.lanvotro.lite.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.DeliveryDriverEntity
import com.lanvotro.lite.data.DeliveryMethodEntity
import com.lanvotro.lite.data.DeliveryPackagingEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.LocalFx
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Delivery settings for the Restaurant / Bar sale: drivers, delivery methods and packaging, each
 * added here and archived from its card. Prices are typed in USD and stored as USD cents.
 */
@Composable
fun DeliveryConfigurationScreen(repository: LocalSalesRepository, operatorCode: String) {
    val refresh = remember { mutableIntStateOf(0) }
    var drivers by remember { mutableStateOf<List<DeliveryDriverEntity>>(emptyList()) }
    var methods by remember { mutableStateOf<List<DeliveryMethodEntity>>(emptyList()) }
    var packaging by remember { mutableStateOf<List<DeliveryPackagingEntity>>(emptyList()) }
    var driverName by remember { mutableStateOf("") }
    var driverPhone by remember { mutableStateOf("") }
    var methodName by remember { mutableStateOf("") }
    var methodPrice by remember { mutableStateOf("") }
    var packagingName by remember { mutableStateOf("") }
    var packagingPrice by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    LaunchedEffect(refresh.intValue) {
        runCatching {
            drivers = repository.deliveryDriversNow()
            methods = repository.deliveryMethodsNow()
            packaging = repository.deliveryPackagingNow()
        }.onFailure { snackbar.showSnackbar(it.message ?: "Chargement livraison impossible") }
    }

    // Runs one save, then clears the form and reloads the lists; a failure keeps the form.
    fun save(block: suspend () -> Unit, clear: () -> Unit) {
        scope.launch {
            runCatching { block() }
                .onSuccess { clear(); refresh.intValue += 1; snackbar.showSnackbar("Enregistré") }
                .onFailure { snackbar.showSnackbar(it.message ?: "Enregistrement impossible") }
        }
    }

    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SnackbarHost(snackbar)
        Text("Livraison", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
        Text("Livreurs, moyens de livraison et emballages proposés à la vente Restaurant / Bar.", style = MaterialTheme.typography.bodySmall)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Text("Livreurs", fontWeight = FontWeight.Bold)
                OutlinedTextField(driverName, { driverName = it }, label = { Text("Nom du livreur") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(driverPhone, { driverPhone = it }, label = { Text("Téléphone") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Button(
                    onClick = { save({ repository.saveDeliveryDriver(driverName, driverPhone, operatorCode) }) { driverName = ""; driverPhone = "" } },
                    enabled = driverName.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Ajouter le livreur") }
            }
            items(drivers.size, key = { drivers[it].id }, contentType = DriverContentType(DriverNoContentType, drivers)) { index ->
                DriverItemContent(drivers, scope, repository, operatorCode, refresh)(this, index)
            }
            item {
                HorizontalDivider()
                Text("Moyens de livraison", fontWeight = FontWeight.Bold)
                OutlinedTextField(methodName, { methodName = it }, label = { Text("Nom du moyen") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(methodPrice, { methodPrice = it }, label = { Text("Frais (USD)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Button(
                    onClick = { save({ repository.saveDeliveryMethod(methodName, usdCents(methodPrice), operatorCode) }) { methodName = ""; methodPrice = "" } },
                    enabled = methodName.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Ajouter le moyen") }
            }
            items(methods.size, key = { methods[it].id }, contentType = MethodContentType(DriverNoContentType, methods)) { index ->
                MethodItemContent(methods, scope, repository, operatorCode, refresh)(this, index)
            }
            item {
                HorizontalDivider()
                Text("Emballages", fontWeight = FontWeight.Bold)
                OutlinedTextField(packagingName, { packagingName = it }, label = { Text("Nom de l'emballage") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(packagingPrice, { packagingPrice = it }, label = { Text("Coût (USD)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Button(
                    onClick = { save({ repository.saveDeliveryPackaging(packagingName, usdCents(packagingPrice), operatorCode) }) { packagingName = ""; packagingPrice = "" } },
                    enabled = packagingName.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Ajouter l'emballage") }
            }
            items(packaging.size, key = { packaging[it].id }, contentType = PackagingContentType(PackagingNoContentType, packaging)) { index ->
                PackagingItemContent(packaging, scope, repository, operatorCode, refresh)(this, index)
            }
        }
    }
}

// "2.5" or "2,50" gives 250 cents; an unreadable amount gives 0 (free).
private fun usdCents(text: String): Long =
    text.trim().replace(',', '.').toBigDecimalOrNull()?.movePointRight(2)?.toLong() ?: 0L

@Composable
private fun DeliveryCardRow(title: String, detail: String, onArchive: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(detail, style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onArchive) { Text("Archiver") }
    }
}

// Archives one row, then reloads the lists; a failure is told to the operator.
private fun archive(context: Context, coroutineScope: CoroutineScope, refresh: MutableIntState, block: suspend () -> Unit) {
    coroutineScope.launch {
        runCatching { block() }
            .onSuccess { refresh.intValue += 1 }
            .onFailure { if (it !is CancellationException) Toast.makeText(context, it.message ?: "Archivage impossible", Toast.LENGTH_LONG).show() }
    }
}

@Composable
internal fun DriverCardContent(
    coroutineScope: CoroutineScope,
    repository: LocalSalesRepository,
    item: DeliveryDriverEntity,
    operatorCode: String,
    refresh: MutableIntState,
) {
    val context = LocalContext.current
    DeliveryCardRow(item.name, "${item.code} · ${item.phone.ifBlank { "sans téléphone" }}") {
        archive(context, coroutineScope, refresh) { repository.deactivateDeliveryDriver(item.id, operatorCode) }
    }
}

@Composable
internal fun MethodCardContent(
    coroutineScope: CoroutineScope,
    repository: LocalSalesRepository,
    item: DeliveryMethodEntity,
    operatorCode: String,
    refresh: MutableIntState,
) {
    val context = LocalContext.current
    DeliveryCardRow(item.name, "${item.code} · ${LocalFx.format(item.baseUsdCents, "USD")}") {
        archive(context, coroutineScope, refresh) { repository.deactivateDeliveryMethod(item.id, operatorCode) }
    }
}

@Composable
internal fun PackagingCardContent(
    coroutineScope: CoroutineScope,
    repository: LocalSalesRepository,
    item: DeliveryPackagingEntity,
    operatorCode: String,
    refresh: MutableIntState,
) {
    val context = LocalContext.current
    DeliveryCardRow(item.name, "${item.code} · ${LocalFx.format(item.baseUsdCents, "USD")}") {
        archive(context, coroutineScope, refresh) { repository.deactivateDeliveryPackaging(item.id, operatorCode) }
    }
}
