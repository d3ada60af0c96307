package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.SaleEntity
import com.lanvotro.lite.domain.LocalFx

/** Amount with its currency, as LocalFx prints it: 1250 USD gives "12.50 USD", 5000 CDF "5,000 CDF". */
internal fun Long.toMoney(currency: String): String = LocalFx.format(this, currency)

/** The same amount as [toMoney] without the currency code, for callers that print the code themselves. */
internal fun formatMinor(amountMinor: Long, currency: String): String =
    LocalFx.format(amountMinor, currency).removeSuffix(" $currency")

/** A card with a bold title and one line of text per entry of lines. */
@Composable
internal fun EntityRow(title: String, lines: List<String>) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(10.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** One sale in the income list: time, operator and payment on the left, the total on the right. */
@Composable
internal fun IncomeRow(sale: SaleEntity) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(10.dp)) {
            Column(Modifier.weight(1f)) {
                Text(formatEpoch(sale.createdAtEpochMs), fontWeight = FontWeight.SemiBold)
                Text(
                    listOf(sale.operatorCode, sale.paymentMethodCode, sale.customerNameSnapshot).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(sale.totalMinor.toMoney(sale.currency), fontWeight = FontWeight.Bold)
        }
    }
}
