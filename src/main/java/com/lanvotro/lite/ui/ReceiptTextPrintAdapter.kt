/*
 * Turns a plain receipt string into a paged PDF for the Android print framework. onLayout stores
 * the print attributes the framework picked, and onWrite later builds its PDF from them, so
 * onLayout must run first or the default attributes are used. onWrite expands tabs, wraps the text
 * into lines that fit one row each, and draws them down the page. It starts a new page whenever
 * the next line would pass the bottom of the content area, then writes the finished PDF to the
 * descriptor it was given.
 */
package com.lanvotro.lite.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import android.util.Log
import java.io.FileOutputStream

internal class ReceiptTextPrintAdapter(
    private val context: Context,
    private val jobName: String,
    private val receiptText: String,
    private val paperWidthMm: Int,
    private val fontMode: String,
    private val documentKind: String
) : PrintDocumentAdapter() {
    /**
     * Set by each onLayout and read by onWrite to size the PDF pages.
     */
    private var attributes: PrintAttributes = PrintAttributes.Builder().build()

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        attributes = newAttributes
        // A page count of -1 is PAGE_COUNT_UNKNOWN, because the number of pages is only known once
        // onWrite has wrapped the text.
        val info = PrintDocumentInfo.Builder("$jobName.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(-1)
            .build()
        // Passing true when the attributes changed tells the framework that the content must be
        // written again.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        val document = PrintedPdfDocument(context, attributes)
        try {
            var page = document.startPage(0)
            var canvas = page.canvas
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // This is a var because each new page recomputes it from that page's content
            // rectangle.
            var margin = page.info.contentRect.left
            val width = page.info.contentRect.width()
            // The text layout is resolved once from the first page and reused for every following page.
            val layout = resolvePrintTextLayout(paperWidthMm, fontMode, documentKind, width.toFloat())
            paint.textSize = layout.textSize
            paint.typeface = Typeface.MONOSPACE
            val lineHeight = layout.lineHeight
            // drawText takes the baseline as y, so the first baseline sits one line height below
            // the top of the content area.
            var top = page.info.contentRect.top + lineHeight
            var pageIndex = 0
            // Tabs become four spaces before wrapping, so every character counts as one monospace
            // column against maxChars, and one source line may wrap into several output lines.
            val lines = receiptText.replace("\t", "    ").lines().flatMap { line ->
                wrapPrintLine(line, layout.maxChars)
            }

            lines.forEach { line ->
                if (cancellationSignal.isCanceled) {
                    // The open page is finished before reporting cancellation; the return leaves
                    // onWrite itself, and the finally block still closes the document.
                    document.finishPage(page)
                    callback.onWriteCancelled()
                    return
                }

                // With a content bottom of 800 and a line height of 20, a line whose baseline
                // would be at 790 exceeds 780, so it goes to a new page.
                if (top > page.info.contentRect.bottom - lineHeight) {
                    document.finishPage(page)
                    pageIndex++
                    page = document.startPage(pageIndex)
                    canvas = page.canvas
                    margin = page.info.contentRect.left
                    top = page.info.contentRect.top + lineHeight
                }

                canvas.drawText(line, margin.toFloat(), top, paint)
                top += lineHeight
            }

            document.finishPage(page)
            FileOutputStream(destination.fileDescriptor).use(document::writeTo)
            Log.i("WOLO_PRINT", "PRINT_DOCUMENT_WRITE=PASS pages=${pageIndex + 1}")
            // The whole document is always reported as written, whatever page ranges were
            // requested.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (throwable: Throwable) {
            Log.e("WOLO_PRINT", "PRINT_DOCUMENT_WRITE=FAIL", throwable)
            callback.onWriteFailed(throwable.message ?: "Erreur de génération du document")
        } finally {
            // A failure to close is swallowed so it cannot replace the result already sent to the
            // callback.
            runCatching { document.close() }
        }
    }
}
