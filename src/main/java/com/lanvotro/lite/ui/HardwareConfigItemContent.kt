/*
 * Renders one hardware device as a card in a lazy list, with buttons that make the device the
 * default, run a print test, or print a test ticket through the repository. Each action runs in
 * the supplied coroutine scope and reports its outcome through the shared snackbar. Several
 * actions also increment the shared refresh counter, so state keyed on it is recomputed. The card
 * branches on the device's transport: "SYSTEM" devices get an explanatory text instead of the test
 * buttons, and "LAN" devices get an extra row of default and test buttons.
 */
package com.lanvotro.lite.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.domain.SalesProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The callbacks share refresh and directIoSentDeviceId with the caller, so writing them here
 * recomposes whatever else reads them.
 */
class HardwareConfigItemContent(
    private val items: List<Any>,
    private val coroutineScope: CoroutineScope,
    private val profile: SalesProfile,
    private val context: Context,
    private val repository: LocalSalesRepository,
    private val operatorCode: String,
    private val refresh: androidx.compose.runtime.MutableState<Int>,
    private val snackbar: SnackbarHostState,
    private val directIoSentDeviceId: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the item at this index is not a HardwareDeviceEntity, so this content
        // must only be used for lists of devices.
        val device = items[index] as HardwareDeviceEntity
        ElevatedCard {
            Column(
                Modifier
                    .padding(14.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(device.name, fontWeight = FontWeight.Bold)
                // Shows the label of the role whose deviceType matches; when no role matches, the
                // raw deviceType string is shown instead.
                Text(hardwareRoles.firstOrNull { it.deviceType == device.deviceType }?.label ?: device.deviceType)
                Button(onClick = {
                    if (device.transport == "LAN") {
                        coroutineScope.launch {
                            // This check runs before the repository call, so a LAN device with a
                            // blank endpoint is never set as default; only the snackbar explains
                            // why.
                            if (device.endpoint.isBlank()) {
                                snackbar.showSnackbar("Saisissez une adresse IP ou un nom de machine pour cet appareil LAN")
                                return@launch
                            }
                            // runCatching keeps a failing repository call from escaping the
                            // coroutine, and the message is chosen from the result.
                            val result = runCatching { repository.setDefaultHardwareDevice(device.id, operatorCode) }
                            val ready = result.getOrNull()
                            val message = when {
                                // A non-null result supplies the device name and status message
                                // shown; a successful null result falls back to the local name; a
                                // failure shows the exception message or a generic text.
                                ready != null -> "${ready.device.name} défini par défaut (${ready.message})"
                                result.isSuccess -> "${device.name} défini par défaut"
                                else -> result.exceptionOrNull()?.message ?: "Impossible de définir ${device.name} par défaut"
                            }
                            // The counter is incremented on success and failure alike, which
                            // restarts the produceState below so the stored default is re-read.
                            refresh.value = refresh.value + 1
                            snackbar.showSnackbar(message)
                        }
                        // LAN devices end here, so the call below runs only for other
                        // connection types.
                        return@Button
                    }
                    coroutineScope.launch {
                        // This path does not touch refresh, so the "Défini par défaut" label only
                        // updates when some other action increments the counter.
                        runCatching { repository.setDefaultHardwareDevice(device.id, operatorCode) }
                            .onSuccess { snackbar.showSnackbar("${device.name} défini par défaut") }
                            .onFailure { snackbar.showSnackbar(it.message ?: "Impossible de définir ${device.name} par défaut") }
                    }
                }) {
                    // The label reflects `isDefault` only for non-LAN devices: the device is the
                    // receipt configuration's default printer.
                    val isDefault = androidx.compose.runtime.produceState(false, refresh.value) {
                        // Starts as false until the first read completes; each change of
                        // refresh.value restarts this producer, which compares the stored default
                        // printer id with this device's id.
                        value = repository.receiptConfigurationNow().defaultPrinterDeviceId == device.id
                    }.value
                    Text(if (device.transport == "LAN") "Définir cette imprimante par défaut" else if (isDefault) "Défini par défaut" else "Définir ce preset par défaut")
                }
                if (device.transport == "SYSTEM") {
                    Text("Impression gérée par le dialogue Android standard.")
                } else {
                    // remember keeps the flag across recompositions of this item, and both test
                    // buttons share it, so neither can start while the other is running.
                    var testRunning = androidx.compose.runtime.remember { mutableStateOf(false) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            enabled = !testRunning.value,
                            onClick = {
                            coroutineScope.launch {
                                testRunning.value = true
                                // The flag is set before and cleared after this suspend call, so
                                // the buttons stay disabled for the whole test.
                                runPrintTest(device, profile, context, snackbar, directIoSentDeviceId)
                                testRunning.value = false
                                refresh.value = refresh.value + 1
                            }
                        }) { Text(if (testRunning.value) "Test en cours…" else "Tester") }
                        OutlinedButton(enabled = !testRunning.value, onClick = {
                            coroutineScope.launch {
                                testRunning.value = true
                                // runCatching catches a failing printTestPage, so the flag reset
                                // and refresh increment below are still reached.
                                runCatching { repository.printTestPage(context, device.id, operatorCode) }
                                    .onSuccess {
                                        snackbar.showSnackbar(receiptFeedback(Result.success(Unit), "Ticket test envoyé")) }
                                    .onFailure {
                                        snackbar.showSnackbar(receiptFeedback(Result.failure<Unit>(it), null)) }
                                testRunning.value = false
                                refresh.value = refresh.value + 1
                            }
                        }) { Text("Imprimer ticket test") }
                    }
                }
                // Unlike the first button, these two skip the blank-endpoint check and are not
                // disabled by testRunning.
                if (device.transport == "LAN") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = {
                            coroutineScope.launch {
                                runCatching { repository.setDefaultHardwareDevice(device.id, operatorCode) }
                                    .onSuccess { snackbar.showSnackbar("${device.name} définie par défaut") }
                                    .onFailure { snackbar.showSnackbar(it.message ?: "Impression EscPos impossible") }
                            }
                        }) { Text("Définir par défaut") }
                        Button(onClick = {
                            coroutineScope.launch {
                                runCatching { repository.printTestPage(context, device.id, operatorCode) }
                                    .onSuccess { snackbar.showSnackbar("Ticket test envoyé en EscPos") }
                                    .onFailure { snackbar.showSnackbar(it.message ?: "Impression EscPos impossible") }
                                // Incremented after every test attempt, successful or not, so the
                                // default-printer label is re-read.
                                refresh.value = refresh.value + 1
                            }
                        }) { Text("Test") }
                    }
                }
            }
        }
    }
}
