/*
 * Renders one currency's closure totals as a column of labelled money rows, with expected cash
 * drawn in emphasis.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvotro.lite.data.DayClosureCurrencyTotalEntity

@Composable
internal fun ColumnScope.ClosureTotalsCard(total: DayClosureCurrencyTotalEntity) {
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        Text(total.currency, fontWeight = FontWeight.Bold)
        ClosureMoneyRow("Ventes", total.salesMinor, total.currency)
        // Discounts and expenses are negated so they show as deductions. For example, a
        // discountMinor of 500 is passed as -500.
        ClosureMoneyRow("Remises", -total.discountMinor, total.currency)
        ClosureMoneyRow("Taxes", total.taxMinor, total.currency)
        ClosureMoneyRow("Dépenses", -total.expensesMinor, total.currency)
        // The cash share of expenses is also negated and gets its own row below the total
        // expenses.
        ClosureMoneyRow("dont dépenses cash", -total.cashExpensesMinor, total.currency)
        ClosureMoneyRow("Cash attendu", total.expectedCashMinor, total.currency, strong = true)
    }
}
