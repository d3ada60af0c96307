package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

@Composable
private fun MoneyRow(amount: String, onAmount: (String) -> Unit, currency: String, onCurrency: (String) -> Unit, label: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(amount, onAmount, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            listOf("USD", "CDF", "EUR").forEach { item -> FilterChip(selected = currency == item, onClick = { onCurrency(item) }, label = { Text(item) }) }
        }
    }
}

// CDF amounts are kept as whole units; other currencies are stored in hundredths.
private fun wave2MoneyMinor(raw: String, currency: String): Long {
    // Spaces are stripped and a comma becomes the decimal point, so "1 234,5" parses as 1234.5;
    // unparseable text yields 0.
    val value = raw.trim().replace(" ", "").replace(",", ".").toDoubleOrNull() ?: return 0L
    // Zero and negative amounts also yield 0.
    if (value <= 0.0) return 0L
    // For example, "12.345" USD gives 1235 and "1500.6" CDF gives 1501.
    return if (currency == "CDF") value.roundToLong() else (value * 100.0).roundToLong()
}

private fun wave2Date(epochMs: Long): String {
    // Formats in the device's default time zone.
    return SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(epochMs))
}
