/*
 * Shows recent sales as a list of tickets, with a preview dialog, a cancellation dialog and a PDF
 * export flow, and holds the printing, text-layout and PDF helpers those actions rely on. Sales
 * and cancelled ids are loaded once from LocalSalesRepository into shared state holders, and each
 * row gets those same holders through SaleItemContent. PDF export takes two steps: the receipt
 * text and sale id must sit in the pending holders before the document picker opens, and the
 * picker callback turns them into a file with exportReceiptPdf. Printing goes through
 * printReceiptHybrid, which uses Android Print when no direct printer is configured, and sizes the
 * text with resolvePrintTextLayout.
 */
package com.lanvotro.lite.ui

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SaleEntity
import com.lanvotro.lite.domain.LocalFx
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.print.HybridPrinterEngine
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Only reads the cancelled ids and the sales at first composition and again after a cancellation,
 * so a sale made elsewhere shows up only when the screen re-enters composition.
 */
@Composable
fun SaleDocumentsScreen(
    repository: LocalSalesRepository,
    operatorCode: String,
    permissionTokens: Set<String>?
) {
    // Every state is a MutableState object because the card actions and cancelSale write into it.
    val sales = remember { mutableStateOf<List<SaleEntity>>(emptyList()) }
    // A blank id means no preview dialog and a non-blank id opens it, so this one value controls
    // whether the preview is visible.
    val previewSaleId = remember { mutableStateOf("") }
    val previewText = remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    val cancelledIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Non-null opens the cancellation dialog for that sale.
    val cancellationTarget = remember { mutableStateOf<SaleEntity?>(null) }
    val cancellationReason = remember { mutableStateOf("") }
    // Null tokens never grant voiding, and "ALL" grants it like the specific token does; for
    // example setOf("ALL") gives true and emptySet() gives false.
    val voidPermission = permissionTokens != null &&
        ("ALL" in permissionTokens || "SALE_DOCUMENT_VOID" in permissionTokens)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // These hold the receipt between the launch of the picker and its result, because the contract
    // callback receives only the chosen Uri.
    val pendingPdfText = remember { mutableStateOf("") }
    val pendingPdfSaleId = remember { mutableStateOf("") }
    // The CreateDocument contract gives a null Uri when the user backs out of the picker, and in
    // that case nothing is written.
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { targetUri ->
        val saleId = pendingPdfSaleId.value
        if (targetUri != null && saleId.isNotBlank() && pendingPdfText.value.isNotBlank()) {
            // Takes the first 8 characters of the id and uppercases them, so an id starting
            // "a1b2c3d4-…" gives "WOLO Ticket A1B2C3D4".
            val title = "WOLO Ticket ${saleId.take(8).uppercase()}"
            // The PDF is rendered and written at once inside the callback, and only its Result is
            // passed to exportPdf in a coroutine.
            val outcome = exportReceiptPdf(context, targetUri, title, pendingPdfText.value)
            scope.launch { exportPdf(outcome, repository, saleId, operatorCode, snackbar) }
        }
        // Both values are cleared on every outcome, cancel or failure included, so a later picker
        // result cannot export an old ticket.
        pendingPdfText.value = ""
        pendingPdfSaleId.value = ""
    }

    // The Unit key runs this once when the screen enters composition, and loading turns false only
    // after both reads finish.
    LaunchedEffect(Unit) {
        sales.value = repository.recentSalesNow()
        cancelledIds.value = repository.cancelledSaleIdsNow()
        loading = false
    }

    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SnackbarHost(snackbar)
        Text("Tickets / factures", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
        Text("Réimpression Android, export PDF local et partage via les applications installées.", style = MaterialTheme.typography.bodySmall)
        // Order matters here: the spinner wins while loading, so an empty list is not shown as "no
        // sales" before the data arrives.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            sales.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Aucune vente enregistrée") }
            else -> LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                contentPadding = PaddingValues(bottom = 20.dp)
            ) {
                // Keying rows by sale id keeps item state attached to the right sale when
                // cancelSale replaces the list.
                val rows = sales.value
                // SaleItemContent returns a function of the row index, which is called here right
                // away.
                items(rows.size, key = { rows[it].id }) { index ->
                    SaleItemContent(
                        rows, scope, repository, pdfLauncher, context, operatorCode, voidPermission, cancelledIds,
                        previewSaleId, previewText, snackbar, pendingPdfText, pendingPdfSaleId, cancellationTarget, cancellationReason
                    )(index)
                }
            }
        }
    }

    // The dialog stays open while a target is set, and every close path also clears the reason.
    cancellationTarget.value?.let { sale ->
        AlertDialog(
            onDismissRequest = { cancellationTarget.value = null; cancellationReason.value = "" },
            title = SaleDocumentsLabels.lambda_annulerFactureTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows the same 8-character ticket label used for the PDF title, next to the
                    // total formatted in the sale's currency.
                    Text("Ticket ${sale.id.take(8).uppercase()} · ${LocalFx.format(sale.totalMinor, sale.currency)}")
                    Text("Cette opération est traçable, nécessite SALE_DOCUMENT_VOID et déclenche une notification e-mail dès que le HUB peut l'envoyer.", style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(
                        value = cancellationReason.value,
                        onValueChange = { cancellationReason.value = it },
                        label = SaleDocumentsLabels.lambda_motifObligatoireText,
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 2
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { cancellationTarget.value = null; cancellationReason.value = "" }, content = SaleDocumentsLabels.lambda_retourButton)
            },
            confirmButton = {
                Button(
                    enabled = cancellationReason.value.trim().length >= 3,
                    // cancelSale reloads the cancelled set and the sales, then clears the target
                    // and reason, which closes the dialog.
                    onClick = { scope.launch { cancelSale(repository, sale, operatorCode, permissionTokens, cancellationReason, snackbar, cancelledIds, sales, cancellationTarget) } },
                    content = SaleDocumentsLabels.lambda_confirmerAnnulationButton
                )
            }
        )
    }

    // The dialog is shown while previewSaleId is set, and closing clears both the id and the text.
    if (previewSaleId.value.isNotBlank()) {
        // The id is read once so the title and the cancelled check use the same value in this
        // composition.
        val id = previewSaleId.value
        AlertDialog(
            onDismissRequest = { previewSaleId.value = ""; previewText.value = "" },
            title = if (id in cancelledIds.value) SaleDocumentsLabels.lambda_factureAnnuleeTitle else { { Text("Ticket ${id.take(8).uppercase()}") } },
            text = { Text(previewText.value, style = MaterialTheme.typography.bodySmall) },
            confirmButton = {
                TextButton(onClick = { previewSaleId.value = ""; previewText.value = "" }, content = SaleDocumentsLabels.lambda_fermerButton)
            }
        )
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets the chooser start from a non-Activity context, and the apps the user
 * can pick are those that accept plain-text ACTION_SEND.
 */
fun shareReceiptViaAndroid(context: Context, subject: String, receiptText: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, receiptText)
    }
    context.startActivity(
        Intent.createChooser(intent, "Partager via WhatsApp, e-mail…").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/**
 * Any exception, including a missing print service, comes back as Result.failure instead of being
 * thrown. The print job uses a thermal media size with zero minimum margins.
 */
fun printReceiptViaAndroid(
    context: Context,
    jobName: String,
    receiptText: String,
    paperWidthMm: Int = 80,
    fontMode: String = "AUTO",
    documentKind: String = "RECEIPT"
): Result<Unit> = runCatching {
    val manager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
        ?: error("Service d’impression Android indisponible")
    val adapter = ReceiptTextPrintAdapter(context, jobName, receiptText, paperWidthMm, fontMode, documentKind)
    Log.i("WOLO_PRINT", "PRINT_REQUEST job=$jobName")
    val attributes = PrintAttributes.Builder()
        .setMediaSize(thermalMediaSize(paperWidthMm))
        .setMinMargins(PrintAttributes.Margins(0, 0, 0, 0))
        .build()
    // print() hands the job to the system print dialog and returns at once, so success here means
    // only that the dialog was requested, not that paper came out.
    manager.print(jobName, adapter, attributes)
    Log.i("WOLO_PRINT", "PRINT_DIALOG_REQUESTED")
}

suspend fun printReceiptHybrid(
    context: Context,
    repository: LocalSalesRepository,
    profile: SalesProfile? = null,
    jobName: String,
    receiptText: String,
    documentKind: String = "RECEIPT"
): Result<Unit> {
    // Paper width and font mode come from the stored receipt configuration on both paths, so the
    // two printing routes lay out text the same way.
    val config = repository.receiptConfigurationNow()
    val printer = repository.receiptPrinterForProfile(profile)
    // No dedicated printer, or one routed through the system: use Android Print.
    if (printer == null || printer.transport == "SYSTEM") {
        return printReceiptViaAndroid(context, jobName, receiptText, config.paperWidthMm, config.reportFontMode, documentKind)
    }
    // A printer with any transport other than "SYSTEM" is driven directly, with the same width,
    // kind and font mode.
    return HybridPrinterEngine.printDirect(
        context,
        printer,
        receiptText,
        config.paperWidthMm,
        documentKind,
        config.reportFontMode
    )
}

/**
 * An explicit mode is kept after trimming and uppercasing, so " large" becomes "LARGE". Any other
 * value, such as "AUTO", gives COMPACT for a REPORT on paper of 58 mm or less, and NORMAL in every
 * other case.
 */
private fun effectiveReportFontMode(paperWidthMm: Int, fontMode: String, documentKind: String): String {
    val mode = fontMode.trim().uppercase(Locale.ROOT)
    if (mode in setOf("COMPACT", "NORMAL", "LARGE")) return mode
    if (documentKind.equals("REPORT", ignoreCase = true) && paperWidthMm <= 58) return "COMPACT"
    return "NORMAL"
}

internal fun resolvePrintTextLayout(
    paperWidthMm: Int,
    fontMode: String,
    documentKind: String,
    contentWidth: Float
): PrintTextLayout {
    val mode = effectiveReportFontMode(paperWidthMm, fontMode, documentKind)
    // The 58 mm branches come first, so any width above 58 falls through to the wider values.
    val charsPerLine = when {
        paperWidthMm <= 58 && mode == "COMPACT" -> 42
        paperWidthMm <= 58 && mode == "LARGE" -> 24
        paperWidthMm <= 58 -> 32
        mode == "COMPACT" -> 56
        mode == "LARGE" -> 36
        else -> 48
    }
    var textSize = when {
        paperWidthMm <= 58 && mode == "COMPACT" -> 7.2f
        paperWidthMm <= 58 && mode == "LARGE" -> 10.5f
        paperWidthMm <= 58 -> 8.6f
        mode == "COMPACT" -> 8.4f
        mode == "LARGE" -> 12.0f
        else -> 10.0f
    }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.typeface = Typeface.MONOSPACE
    paint.textSize = textSize
    // Shrink the font until a full line of the widest glyph fits the printable width.
    val sample = "M".repeat(charsPerLine)
    // The size drops in steps of 0.25 and the check runs before each step, so it can end a little
    // below 5.5: 8.6 stops at 5.35. The loop gives up at that floor even if the line still
    // overflows.
    while (textSize > 5.5f && paint.measureText(sample) > contentWidth) {
        textSize -= 0.25f
        paint.textSize = textSize
    }
    // Line height is the larger of 1.38 times the size and the size plus 2. For 10.0 that is 13.8;
    // size+2 wins only below about 5.26.
    return PrintTextLayout(charsPerLine, textSize, (1.38f * textSize).coerceAtLeast(2.0f + textSize))
}

// Width snapped to 57, 58 or 80 mm; height is the A4 length, both in mils.
private fun thermalMediaSize(paperWidthMm: Int): PrintAttributes.MediaSize {
    // Any width up to 57 becomes 57, exactly 58 stays 58, and anything wider becomes 80.
    val widthMm = when {
        paperWidthMm <= 57 -> 57
        paperWidthMm <= 58 -> 58
        else -> 80
    }
    // Converts mm to thousandths of an inch and truncates: 80 mm gives 3149, 58 gives 2283 and 57
    // gives 2244.
    val widthMils = (widthMm / 25.4f * 1000.0f).toInt()
    return PrintAttributes.MediaSize("WOLO_${widthMm}MM", "WOLO $widthMm mm", widthMils, 11692)
}

/**
 * Breaks at the last space at or before maxChars and trims around the break. For example, "hello
 * world foo" with 8 gives [hello, world, foo]. When no usable space exists, or the only one is at
 * index 0, it cuts hard at maxChars; this also keeps a leading space from producing an empty piece
 * forever.
 */
internal fun wrapPrintLine(value: String, maxChars: Int): List<String> {
    if (value.length <= maxChars) return listOf(value)
    val wrapped = ArrayList<String>()
    var rest = value
    while (rest.length > maxChars) {
        var cut = rest.lastIndexOf(' ', maxChars)
        if (cut <= 0) cut = maxChars
        wrapped.add(rest.substring(0, cut).trimEnd())
        rest = rest.substring(cut).trimStart()
    }
    wrapped.add(rest)
    return wrapped
}

/**
 * Draws the text onto A4-sized pages of 595×842 points with 36-point margins. Tabs are expanded to
 * four spaces and lines are wrapped at 78 characters. Failures are logged and rethrown, so
 * runCatching returns them as Result.failure.
 */
fun exportReceiptPdf(context: Context, destination: Uri, documentTitle: String, receiptText: String): Result<Unit> =
    runCatching {
        val document = PdfDocument()
        try {
            val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            bodyPaint.textSize = 10.5f
            bodyPaint.typeface = Typeface.MONOSPACE
            val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
            titlePaint.textSize = 13.0f
            titlePaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            val lines = receiptText.replace("\t", "    ").lines().flatMap { wrapPrintLine(it, 78) }
            var lineIndex = 0
            var pageCount = 0
            // Always emit at least one page, even for an empty receipt.
            while (lineIndex < lines.size || pageCount == 0) {
                val pageNumber = pageCount + 1
                val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNumber).create())
                val canvas = page.canvas
                var y: Float
                // Only the first page carries the title, which pushes its body down to start at
                // y=60.
                if (pageCount == 0) {
                    canvas.drawText(documentTitle, 36.0f, 36.0f, titlePaint)
                    y = 60.0f
                } else {
                    y = 36.0f
                }
                // The 806 limit keeps the bottom margin at 36 points. With 14-point steps the
                // first page fits 54 lines (60 to 802) and each later page fits 56 lines (36 to
                // 806).
                while (lineIndex < lines.size && y <= 806.0f) {
                    canvas.drawText(lines[lineIndex], 36.0f, y, bodyPaint)
                    y += 14.0f
                    lineIndex++
                }
                document.finishPage(page)
                pageCount = pageNumber
            }
            // The "w" mode opens the picked file for writing, and a null stream is turned into an
            // error so it reaches the Result.
            val stream = context.contentResolver.openOutputStream(destination, "w")
                ?: error("Impossible d’ouvrir le fichier PDF sélectionné")
            stream.use {
                document.writeTo(it)
                it.flush()
            }
            Log.i("WOLO_PRINT", "PDF_EXPORT=PASS pages=$pageCount")
        } catch (error: Throwable) {
            Log.e("WOLO_PRINT", "PDF_EXPORT=FAIL", error)
            throw error
        } finally {
            // close() is wrapped so an error while closing cannot replace the original exception
            // or turn a successful write into a failure.
            runCatching { document.close() }
        }
    }
