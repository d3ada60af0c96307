package com.lanvotro.lite.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Print settings screen: shows the automatic print switch and the portrait/landscape
 * orientation chips, and keeps both choices in the local print preferences.
 */
@Composable
private fun PrintSettingsScreen() {
    val context = LocalContext.current
    // Both settings are kept in this private file under the keys "auto_print" and "orientation".
    val prefs = remember { context.getSharedPreferences("wolo_print_local", Context.MODE_PRIVATE) }
    var auto by remember { mutableStateOf(prefs.getBoolean("auto_print", false)) }
    // Stored values are read only on first composition; later writes to the same preference file
    // from elsewhere do not update this screen. The elvis keeps the state non-null.
    var orientation by remember { mutableStateOf(prefs.getString("orientation", "PORTRAIT") ?: "PORTRAIT") }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Paramètres impression locale", fontWeight = FontWeight.Bold)
        Text("Cette gate branche les préférences. Le pilote imprimante Bluetooth/USB/réseau viendra séparément.", style = MaterialTheme.typography.bodySmall)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The state changes first so the switch moves at once; apply() writes to disk
            // asynchronously.
            Text("Impression automatique", modifier = Modifier.weight(1f)); Switch(checked = auto, onCheckedChange = {
                auto = it; prefs.edit().putBoolean("auto_print", it).apply()
            })
        }
        Text("Orientation")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected only when the stored string equals its value exactly, so any
            // other stored orientation leaves neither chip selected.
            listOf("PORTRAIT", "LANDSCAPE").forEach { value -> FilterChip(selected = orientation == value, onClick = {
                orientation = value; prefs.edit().putString("orientation", value).apply()
            }, label = { Text(value) }) }
        }
        ElevatedCard { Column(Modifier.fillMaxWidth().padding(12.dp)) { Text("État demandé", fontWeight = FontWeight.SemiBold); Text("Le flux Paramètres → Impression ouvre cet écran Compose. Il ne contient pas le vieux flux impression WebView.") } }
    }
}
