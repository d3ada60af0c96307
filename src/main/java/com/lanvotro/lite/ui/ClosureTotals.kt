/*
 * Draws one currency's day-closure figures as a column of amount rows in minor units. A bold
 * currency header sits on top, and a divider separates the sales, tax and expense lines from the
 * cash and net position lines.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.DayClosureCurrencyTotalEntity

@Composable
internal fun ColumnScope.ClosureTotals(total: DayClosureCurrencyTotalEntity) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(total.currency, fontWeight = FontWeight.Black)
        ClosureMoneyRow("Ventes (${total.saleCount})", total.salesMinor, total.currency)
        ClosureMoneyRow("Sous-total", total.subtotalMinor, total.currency)
        // Discounts and expenses are negated before display, so a stored 500 is passed to the row
        // as -500.
        ClosureMoneyRow("Remises / offerts", -total.discountMinor, total.currency)
        ClosureMoneyRow("Taxes", total.taxMinor, total.currency)
        ClosureMoneyRow("Dépenses", -total.expensesMinor, total.currency)
        // This row is labelled as part of the expenses above and is negated the same way.
        ClosureMoneyRow("dont dépenses cash", -total.cashExpensesMinor, total.currency)
        HorizontalDivider()
        ClosureMoneyRow("Cash encaissé", total.cashPaymentsMinor, total.currency)
        // Only these last two rows pass the extra true argument to ClosureMoneyRow, which sets
        // them apart from the rows above.
        ClosureMoneyRow("Cash attendu", total.expectedCashMinor, total.currency, true)
        ClosureMoneyRow("Position nette", total.netPositionMinor, total.currency, true)
    }
}
