/*
 * Adds four outlined buttons for one report to a FlowRow, each passing the report or its id to a
 * callback from the caller, so the caller holds the expansion state and runs the PDF, print and
 * share actions.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanvotro.lite.data.RegisterReportEntity

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ReportActionButtons(
    report: RegisterReportEntity,
    expandedReportId: String,
    onExpand: (String) -> Unit,
    onPdf: (RegisterReportEntity) -> Unit,
    onPrint: (RegisterReportEntity) -> Unit,
    onShare: (RegisterReportEntity) -> Unit
) {
    // onExpand always gets this report's id, even when it is already expanded, so the caller
    // decides whether to collapse it.
    OutlinedButton(onClick = { onExpand(report.id) }) { Text(if (expandedReportId == report.id) "Masquer" else "Détails") }
    OutlinedButton(onClick = { onPdf(report) }) { Text("PDF") }
    OutlinedButton(onClick = { onPrint(report) }) { Text("Imprimer") }
    OutlinedButton(onClick = { onShare(report) }) { Text("Partager") }
}
