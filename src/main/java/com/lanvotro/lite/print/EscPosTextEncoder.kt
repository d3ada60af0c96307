/*
 * Turns plain receipt text into an ESC/POS byte stream. It resolves a font mode, maps the mode and
 * paper width to a column count, folds each line to printable ASCII and wraps it to that width. It
 * then frames the body with initialize, font and size commands, a size reset and an optional cut.
 */
package com.lanvotro.lite.print

import java.nio.charset.Charset
import java.text.Normalizer

object EscPosTextEncoder {
    fun encode(
        receiptText: String,
        paperWidthMm: Int,
        capabilityCsv: String,
        documentKind: String = "RECEIPT",
        fontMode: String = "AUTO",
    ): ByteArray {
        val mode = effectiveFontMode(paperWidthMm, documentKind, fontMode)

        // NORMAL uses native column counts, COMPACT prints small Font B text,
        // LARGE prints double-size text for short receipts.
        val cols = when {
            // Widths of 58 mm or less use the first three columns and wider paper uses the last
            // three, so an 80 mm COMPACT report gets 64 columns.
            paperWidthMm <= 58 && mode == "COMPACT" -> 42
            paperWidthMm <= 58 && mode == "LARGE" -> 16
            paperWidthMm <= 58 -> 32

            paperWidthMm > 58 && mode == "COMPACT" -> 64
            paperWidthMm > 58 && mode == "LARGE" -> 24
            else -> 48
        }

        // One input line can become several output lines, and three extra newlines follow the last
        // one.
        val normalizedText = receiptText
            .lines()
            .flatMap { wrap(ascii(it), cols) }
            .joinToString("\n") + "\n\n\n"

        // ascii() has already limited every character to codes 32..126 and the joined newlines are
        // ASCII too, so this encoding loses nothing.
        val text = normalizedText.toByteArray(Charset.forName("US-ASCII"))

        val initialize = byteArrayOf(0x1B, 0x40)

        // ESC M 0: Font A normal, ESC M 1: compact Font B.
        val fontCommand = if (mode == "COMPACT") byteArrayOf(0x1B, 0x4D, 0x01) else byteArrayOf(0x1B, 0x4D, 0x00)

        // GS ! n: character size. Used for larger receipt text fonts.
        val sizeCommand = when (mode) {
            "LARGE" -> byteArrayOf(0x1D, 0x21, 0x11)
            else -> byteArrayOf(0x1D, 0x21, 0x00)
        }

        // Reset character size after body text.
        val resetSize = byteArrayOf(0x1D, 0x21, 0x00)
        // The capability list is matched case-insensitively after trimming, so " cut,qr" enables
        // cutting; without a CUT token no cut bytes are sent.
        val cutCommand = if (capabilityCsv.uppercase().split(',').map { it.trim() }.contains("CUT")) {
            byteArrayOf(0x1D, 0x56, 0x42, 0x00)
        } else {
            ByteArray(0)
        }

        // Initialize comes first because it resets printer state; the font and size set after it
        // then apply to the body text.
        return initialize + fontCommand + sizeCommand + text + resetSize + cutCommand
    }

    /**
     * Any value outside the three named modes, including AUTO or blank, falls through to the rule
     * below: REPORT on 58 mm gives COMPACT, while REPORT on 80 mm gives NORMAL.
     */
    private fun effectiveFontMode(paperWidthMm: Int, documentKind: String, fontMode: String): String {
        val mode = fontMode.trim().uppercase()
        if (mode in setOf("COMPACT", "NORMAL", "LARGE")) return mode

        // AUTO: compact body text for reports on 58mm, normal native text otherwise.
        return if (documentKind.equals("REPORT", ignoreCase = true) && paperWidthMm <= 58) {
            "COMPACT"
        } else {
            "NORMAL"
        }
    }

    private fun ascii(value: String): String {
        // NFD splits an accented letter into its base letter plus combining marks, which the regex
        // strips, so "é" becomes "e"; anything else outside printable ASCII becomes '?'.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .map { c -> if (c.code in 32..126) c else '?' }
            .joinToString("")
    }

    private fun wrap(line: String, cols: Int): List<String> {
        if (line.length <= cols) return listOf(line)
        val out = mutableListOf<String>()
        var rest = line
        while (rest.length > cols) {
            // lastIndexOf searches at or before index cols, so with cols=5, "hello world" breaks
            // at index 5, giving "hello" and then "world".
            var cut = rest.lastIndexOf(' ', cols)
            // With no usable space, the line is hard-cut at cols; because cut is at least 1, rest
            // shrinks on every pass and the loop ends.
            if (cut <= 0) cut = cols
            out += rest.substring(0, cut).trimEnd()
            rest = rest.substring(cut).trimStart()
        }
        out += rest
        return out
    }
}
