package com.lanvotro.lite.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository

@Composable
private fun DeviceSummaryScreen(repository: LocalSalesRepository) {
    val context = LocalContext.current
    // Starts empty so the rows can draw before the repository returns, and every lookup below
    // yields null until then.
    var summary by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var versionName by remember { mutableStateOf("?") }
    // Loads the local counters once, then reads the installed app version ("?" when unavailable).
    LaunchedEffect(Unit) {
        summary = repository.localDeviceSummary()
        // getPackageInfo throws when the package is not found and versionName itself may be null,
        // so both cases fall back to "?".
        versionName = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "?"
    }
    Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Appareil Android", fontWeight = FontWeight.Bold)
        InfoRow("Fabricant", Build.MANUFACTURER)
        InfoRow("Modèle", Build.MODEL)
        InfoRow("Android API", Build.VERSION.SDK_INT.toString())
        InfoRow("Version WOLO", versionName)
        HorizontalDivider()
        // These keys must match those produced by localDeviceSummary; an absent key gives null,
        // which goes through orZero.
        InfoRow("Ventes locales", summary["sales"].orZero())
        InfoRow("Clients", summary["customers"].orZero())
        InfoRow("Articles", summary["catalog"].orZero())
        InfoRow("Commandes ouvertes", summary["open_orders"].orZero())
        InfoRow("Outbox LOCAL_ONLY", summary["outbox"].orZero())
    }
}
