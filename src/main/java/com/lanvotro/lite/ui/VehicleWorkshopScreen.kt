/*
 * Shows a workshop screen with a form for one vehicle job and a list of the current jobs, all read
 * and written through LocalSalesRepository. Each write runs in a coroutine from the screen's
 * scope. After the write, the whole `rows` list is replaced by a fresh `vehicleWorkshopNow()`
 * read, so the list only shows what the repository returns. The save button and the row actions
 * share this list. The row actions are settle, fixed payment, reverse, and delete with undo. A
 * single `undoReverseTarget` is shared by every row.
 */
package com.lanvotro.lite.ui

// Kept out of the build (pom.xml exclude): routed from nowhere, and its data
// (VehicleWorkshopJobEntity, vehicleWorkshopNow, saveVehicleWorkshopJob, addVehicleWorkshopPayment,
// reverseVehicleWorkshopJob, deleteLocalOperationalRecord, LocalUndoReverseAction) exists nowhere.

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.ClinicLocalActEntity
import com.lanvotro.lite.data.HotelLocalStayEntity
import com.lanvotro.lite.data.HotelRoomEntity
import com.lanvotro.lite.data.LocalCustomerEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.PharmacyLocalLotEntity
import com.lanvotro.lite.data.SchoolLocalFeeEntity
import com.lanvotro.lite.data.StationLocalReadingEntity
import com.lanvotro.lite.data.VehicleWorkshopJobEntity
import com.lanvotro.lite.data.filterE164PhoneInput
import com.lanvotro.lite.data.isValidCustomerEmail
import com.lanvotro.lite.data.isValidE164Phone
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes the repository for every read and write. `onUseContext` is called with no arguments, so it
 * gets no row and cannot know which job was tapped.
 */
@Composable
private fun VehicleWorkshopScreen(
    repository: LocalSalesRepository,
    onUseContext: () -> Unit
) {
    // Holds the last list read from the repository. Every action replaces it as a whole rather
    // than editing one entry, so the list never holds local changes the repository does not have.
    var rows by remember { mutableStateOf(emptyList<VehicleWorkshopJobEntity>()) }
    var vehicle by remember { mutableStateOf("") }
    var odometer by remember { mutableStateOf("") }
    var driver by remember { mutableStateOf("") }
    var product by remember { mutableStateOf("") }
    // Starts with a default work text. The save handler does not clear this field, so the last
    // text typed is used again for the next job.
    var service by remember { mutableStateOf("Vidange + contrôle") }
    // Holds one pending undo target for the whole screen, not one per row. A second delete
    // overwrites it, so only the most recent delete can be undone.
    var undoReverseTarget by remember { mutableStateOf<String?>(null) }
    // Holds the message from the last failed delete. A delete that succeeds sets it back to null.
    var deleteError by remember { mutableStateOf<String?>(null) }
    // Coroutines launched from this scope are cancelled when the screen leaves composition. A save
    // or payment that is still running can then stop before its reload.
    val scope = rememberCoroutineScope()
    // Reloads whenever the list size changes, not on every edit. The handlers below reload the
    // list themselves after their change completes. When a reload returns the same count, nothing
    // reruns.
    LaunchedEffect(rows.size) { rows = repository.vehicleWorkshopNow() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Véhicules · Entretien / Atelier", fontWeight = FontWeight.Bold)
        Text("Ouverture fiche entretien, client/véhicule, kilométrage, fournitures et auto-réveil dû/encaissé.", style = MaterialTheme.typography.bodySmall)
        // Shows the delete error above the form only while a message is set.
        deleteError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedTextField(vehicle, { vehicle = it }, label = { Text("Véhicule / plaque") }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Km is free text. It is only trimmed before saving and never parsed, so non-numeric
            // input is passed on as typed.
            OutlinedTextField(odometer, { odometer = it }, label = { Text("Km") }, modifier = Modifier.weight(1f))
            OutlinedTextField(driver, { driver = it }, label = { Text("Chauffeur") }, modifier = Modifier.weight(1f))
        }
        OutlinedTextField(product, { product = it }, label = { Text("Huile / pièces / fournitures") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(service, { service = it }, label = { Text("Travaux à réaliser") }, modifier = Modifier.fillMaxWidth())
        Button(
            onClick = {
                val clean = vehicle.trim()
                if (clean.isNotBlank()) {
                    scope.launch {
                        // All five values are passed trimmed, in the order vehicle, km, driver,
                        // products, work.
                        repository.saveVehicleWorkshopJob(clean, odometer.trim(), driver.trim(), product.trim(), service.trim())
                        // Clears four fields only after the save returns. If the save throws, the
                        // typed values stay in the form.
                        vehicle = ""; odometer = ""; driver = ""; product = ""
                        // Reloads after the save, so the new or updated job appears without
                        // waiting for the size-keyed effect.
                        rows = repository.vehicleWorkshopNow()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Ouvrir / mettre à jour fiche véhicule (auto-réveil opérations)") }
        // `weight(1f)` gives the list the height left under the form, so the form stays in place
        // while the list scrolls.
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are keyed by `id`, so ids must be unique in the list, since Compose rejects
            // duplicate keys in a lazy list.
            items(rows, key = { it.id }) { row ->
                Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(9.dp)) {
                    Text("${row.vehicleNumber} · ${row.workDescription}", fontWeight = FontWeight.SemiBold)
                    // A blank driver shows "non renseigné". Km and products are shown exactly as
                    // stored.
                    Text("${row.status} · ${row.totalAmount.moneyText()} dû · ${row.amountPaid.moneyText()} encaissé · ${row.balanceDue.moneyText()} solde · chauff. ${row.driver.ifBlank { "non renseigné" }} · ${row.kilometers}km · ${row.products}")
                    // A balance of at most 0.005, which is half of a two-decimal unit, counts as
                    // settled. For example, 0.004 left shows the close button.
                    if (row.balanceDue <= 0.005) {
                        // Pays the remaining `balanceDue` only when it is above zero, then reloads.
                        TextButton(onClick = { scope.launch { if (row.balanceDue > 0.0) repository.addVehicleWorkshopPayment(row.id, row.balanceDue, "Solde clôturé auto"); rows = repository.vehicleWorkshopNow() } }) { Text("Clôturer avec alerte") }
                    }
                    // Every row calls the same callback, so this button gives the same result
                    // whichever row is tapped.
                    TextButton(onClick = onUseContext) { Text("Utiliser contexte client/véhicule") }
                    // Each tap records a fixed payment of 1.0, so settling a balance of 25.00
                    // takes 25 taps.
                    TextButton(onClick = { scope.launch { repository.addVehicleWorkshopPayment(row.id, 1.0, "Auto-incrément encaissement"); rows = repository.vehicleWorkshopNow() } }) { Text("Encaisser auto / incrémenter") }
                    // Reverses the job at once with a fixed reason and then reloads. No
                    // confirmation is asked.
                    TextButton(onClick = { scope.launch { repository.reverseVehicleWorkshopJob(row.id, "Annulation opérateur"); rows = repository.vehicleWorkshopNow() } }) { Text("Extourner") }
                    // The list is reloaded inside the coroutine once the delete has finished.
                    // `undoReverseTarget` is set only when the delete returns without throwing, in
                    // the form "vehicle_workshop_job:<id>". A failure is shown above the form.
                    TextButton(onClick = { scope.launch { runCatching { repository.deleteLocalOperationalRecord("vehicle_workshop_job", row.id, "Suppression opérateur non posté"); undoReverseTarget = "vehicle_workshop_job:${row.id}" }.onSuccess { deleteError = null }.onFailure { deleteError = "Suppression impossible : ${it.message ?: "erreur"}" }; rows = repository.vehicleWorkshopNow() } }) { Text("Supprimer si non posté") }
                    // Dismissing or completing the undo clears the target and reloads the list.
                    LocalUndoReverseAction(repository, undoReverseTarget) { undoReverseTarget = null; scope.launch { rows = repository.vehicleWorkshopNow() } }
                }}
            }
        }
    }
}
