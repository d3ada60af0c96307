/*
 * Prints a stored register report through printReceiptHybrid, using the report's saved text as the
 * receipt. A snackbar appears only when printing fails.
 */
package com.lanvotro.lite.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.RegisterReportEntity

internal suspend fun printReportReceipt(
    context: Context,
    repository: LocalSalesRepository,
    report: RegisterReportEntity,
    snackbar: SnackbarHostState
) {
    printReceiptHybrid(
        context = context,
        repository = repository,
        jobName = "WOLO-${report.reportType}-${report.reportSequence}",
        receiptText = report.reportText,
        documentKind = "REPORT"
    ).onFailure {
        snackbar.showSnackbar(it.message ?: "Impression indisponible")
    }
}
