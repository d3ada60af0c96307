package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.HotelLocalStayEntity
import com.lanvotro.lite.data.HotelRoomEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.launch

@Composable
fun HotelLocalOperationsScreen(
    repository: LocalSalesRepository,
    onUseContext: () -> Unit
) {
    val stays = remember { mutableStateOf<List<HotelLocalStayEntity>>(emptyList()) }
    var rooms by remember { mutableStateOf<List<HotelRoomEntity>>(emptyList()) }
    val room = remember { mutableStateOf("") }
    val guest = remember { mutableStateOf("") }
    val folioAmount = remember { mutableStateOf("") }
    val folioCurrency = remember { mutableStateOf("USD") }
    val refresh = remember { mutableStateOf(0) }
    val coroutineScope = rememberCoroutineScope()

    // Keyed on the refresh counter, so each increment reloads stays and rooms from the repository;
    // the first run fills both lists on entry.
    LaunchedEffect(refresh.value) {
        stays.value = repository.hotelStaysNow()
        rooms = repository.hotelRoomsNow()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Hôtel · Séjour / Folio local", fontWeight = FontWeight.Bold)
        Text(
            "Sélectionner un séjour rattache chambre/client aux prochaines ventes. Les écritures restent traitées par le moteur commun.",
            style = MaterialTheme.typography.bodySmall
        )
        // The chip row is omitted while no rooms are loaded, including before the first load
        // finishes.
        if (rooms.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keyed by room id so chips keep identity when the list reloads; tapping one
                // copies its number into the room field, which stays editable.
                items(rooms, key = { it.id }) { item ->
                    AssistChip(
                        onClick = {
                            room.value = item.number
                        },
                        label = { Text("${item.number} · ${item.status}") }
                    )
                }
            }
        }
        OutlinedTextField(value = room.value, onValueChange = { room.value = it }, label = { Text("Chambre") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        OutlinedTextField(value = guest.value, onValueChange = { guest.value = it }, label = { Text("Client ou groupe") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        MoneyRow(folioAmount.value, { folioAmount.value = it }, folioCurrency.value, { folioCurrency.value = it }, "Folio initial")
        // Enabled only when room and guest are non-blank; an empty folio amount is still passed
        // through to the repository as-is.
        Button(
            onClick = {
                coroutineScope.launch {
                    repository.upsertHotelStay(room.value, guest.value, folioAmount.value, folioCurrency.value)
                    // Currency is left as it was, so consecutive stays keep the last chosen code;
                    // amount, room and guest start empty again.
                    room.value = ""; guest.value = ""; folioAmount.value = ""
                    // Bumped only after the upsert returns, so the reload that follows sees the
                    // written stay.
                    refresh.value++
                }
            },
            enabled = room.value.isNotBlank() && guest.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Ouvrir / mettre à jour le séjour") }
        // weight(1f) gives the list the height left under the form inside the fillMaxSize column.
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed by stay id so cards map to the same stay across reloads.
            items(stays.value, key = { it.id }) { stay ->
                PremiumCard {
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Chambre ${stay.roomNumber} · ${stay.guestName}", fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("État ${stay.status} · Folio ${formatAmount(stay.folioBalanceCents, stay.currencyCode)}", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Button(onClick = { onUseContext() }, modifier = Modifier.weight(1f)) { Text("Commander") }
                            OutlinedButton(onClick = {
                                coroutineScope.launch { repository.closeHotelStay(stay.id) }
                            }, modifier = Modifier.weight(1f)) { Text("Départ") }
                        }
                    }
                }
            }
        }
    }
}
