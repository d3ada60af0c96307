package com.lanvotro.lite.data

import com.lanvotro.lite.domain.LocalFx
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// This file is an excerpt of the LocalSalesRepository class. It holds the private helper that builds
// the text of a day-closure report from a register, its dates, hashes and currency, payment and tax totals.
// Members used here but declared elsewhere in the class:
//   val localSiteCode: String
//   suspend fun closeCurrentImmutableDay(registerCode: String, operatorCode: String, operatorNameSnapshot: String = operatorCode): ImmutableDayClosureSnapshot
class LocalSalesRepository {

    /**
     * Every amount is in minor units and is formatted in its own currency through LocalFx. Nothing
     * is summed or converted here.
     */
    private fun buildDayClosureReportText(
        register: LocalRegisterEntity,
        businessDate: String,
        operatorCode: String,
        firstActivityEpochMs: Long,
        closedAtEpochMs: Long,
        closureHash: String,
        previousClosureHash: String,
        currencyTotals: List<DayClosureCurrencyTotalEntity>,
        paymentTotals: List<DayClosurePaymentTotalEntity>,
        taxTotals: List<DayClosureTaxTotalEntity>,
    ): String {
        return buildString {
            appendLine("WOLO LITE")
            appendLine("CL\u00c3\u201dTURE JOURNALI\u00c3\u02c6RE IMMUTABLE")
            appendLine("--------------------------------")
            appendLine("Site : $localSiteCode")
            appendLine("Caisse : ${register.code} \u00c2\u00b7 ${register.name}")
            // Both timestamps are rendered in the device's default time zone and locale, so the
            // same epoch values can print differently on another device. The formatter is created
            // fresh on each call.
            val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            appendLine("Date : $businessDate")
            appendLine("D\u00c3\u00a9but op\u00c3\u00a9rations : ${fmt.format(Date(firstActivityEpochMs))}")
            appendLine("Cl\u00c3\u00b4ture : ${fmt.format(Date(closedAtEpochMs))}")
            appendLine("Op\u00c3\u00a9rateur : $operatorCode")
            appendLine("--------------------------------")
            // Currencies are sorted so the order of the blocks does not depend on the order of the
            // input list. Payment and tax lines keep the order they are given in.
            currencyTotals.sortedBy { it.currency }.forEach { total ->
                appendLine(total.currency)
                appendLine("  Ventes : ${LocalFx.format(total.salesMinor, total.currency)}")
                appendLine("  Sous-total : ${LocalFx.format(total.subtotalMinor, total.currency)}")
                appendLine("  Remises : ${LocalFx.format(total.discountMinor, total.currency)}")
                appendLine("  Taxes : ${LocalFx.format(total.taxMinor, total.currency)}")
                appendLine("  D\u00c3\u00a9penses : ${LocalFx.format(total.expensesMinor, total.currency)}")
                appendLine("  D\u00c3\u00a9penses cash : ${LocalFx.format(total.cashExpensesMinor, total.currency)}")
                appendLine("  Cash encaiss\u00c3\u00a9 : ${LocalFx.format(total.cashPaymentsMinor, total.currency)}")
                appendLine("  Cash attendu : ${LocalFx.format(total.expectedCashMinor, total.currency)}")
                appendLine("  Position nette : ${LocalFx.format(total.netPositionMinor, total.currency)}")
            }
            // An empty payment or tax list drops its whole section, including the separator and
            // heading.
            if (paymentTotals.isNotEmpty()) {
                appendLine("--------------------------------")
                appendLine("PAIEMENTS")
                paymentTotals.forEach { payment ->
                    appendLine("${payment.currency} \u00c2\u00b7 ${payment.paymentMethodCode} : ${LocalFx.format(payment.amountMinor, payment.currency)}")
                }
            }
            if (taxTotals.isNotEmpty()) {
                appendLine("--------------------------------")
                appendLine("TAXES")
                taxTotals.forEach { tax ->
                    // Falls back to the tax id, then to a fixed label, when the name snapshot is blank
                    val label = tax.taxNameSnapshot.ifBlank { tax.taxId.ifBlank { "Sans taxe" } }
                    // taxRateBps is in basis points, so dividing by 100.0 gives a percent as a
                    // Double. For example, 1850 prints as 18.5% and 2000 prints as 20.0%.
                    appendLine("${tax.currency} \u00c2\u00b7 $label \u00c2\u00b7 ${tax.taxRateBps / 100.0}% : ${LocalFx.format(tax.taxMinor, tax.currency)}")
                }
            }
            appendLine("--------------------------------")
            appendLine("HASH : $closureHash")
            // When the previous hash is blank, this line is left out instead of printing an empty
            // value.
            if (previousClosureHash.isNotBlank()) appendLine("HASH PR\u00c3\u2030C\u00c3\u2030DENT : $previousClosureHash")
            appendLine("IMMUTABLE \u00c2\u00b7 CORRECTIONS PAR AJUSTEMENT UNIQUEMENT")
        }
    }
}
