/*
 * Turns an uploaded stock-operation file into checked rows, and writes a stock snapshot back out
 * as CSV. parseInventoryImportFile chooses a reader by file extension. readXlsxRows unzips the
 * workbook and walks the worksheet XML with a pull parser, while readCsvRows scans the text one
 * character at a time. Both return a grid of string cells whose first row is the header. The
 * parser then finds columns by header name and checks each line, collecting error messages instead
 * of stopping. inventorySnapshotCsv goes the other way and quotes cells through csvCell so that
 * separators inside values survive.
 */
package com.lanvotro.lite.data

import android.util.Xml
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

// Template offered by the "Modèle CSV" button: the header and one line of each operation.
internal const val INVENTORY_IMPORT_TEMPLATE_CSV =
    "operation;sku;quantity;location_code;reference;note\n" +
        "RECEIPT;SKU-001;10;MAIN;BL-0001;Livraison fournisseur\n" +
        "RECONCILE;SKU-001;8;MAIN;;Inventaire physique\n"

/**
 * Reads a CSV (UTF-8, ';' or ',' separated) or XLSX file whose first row names the columns
 * operation, sku, quantity, location_code, reference and note (any order, any case). Bad rows are
 * reported as "Ligne N : ..." beside the good ones; a file without its required columns gives no
 * rows and one error.
 */
fun parseInventoryImportFile(fileName: String, bytes: ByteArray): InventoryImportParsed {
    // Any name not ending in .xlsx, in any case, is read as UTF-8 CSV text.
    val table = if (fileName.endsWith(".xlsx", ignoreCase = true)) readXlsxRows(bytes) else readCsvRows(bytes)
    // Header names are trimmed and lowercased, so " SKU " matches "sku". A grid with no rows at
    // all stops here with the single "Fichier vide" error.
    val header = table.firstOrNull()?.map { it.trim().lowercase() }
        ?: return InventoryImportParsed(emptyList(), listOf("Fichier vide"))
    // Only these four columns are required; reference and note may be absent. For example, the
    // header "sku;quantity;location_code" gives "Colonnes manquantes : operation".
    val missing = listOf("operation", "sku", "quantity", "location_code").filter { it !in header }
    if (missing.isNotEmpty()) {
        return InventoryImportParsed(emptyList(), listOf("Colonnes manquantes : ${missing.joinToString(", ")}"))
    }
    val rows = mutableListOf<InventoryImportFileRow>()
    val errors = mutableListOf<String>()
    table.drop(1).forEachIndexed { index, cells ->
        // Line numbers count the header as line 1, as a spreadsheet shows them.
        val lineNumber = index + 2
        // A row whose cells are all blank is skipped without an error, but it still counts toward
        // later line numbers. This covers trailing empty lines and the empty rows that
        // readXlsxRows inserts.
        if (cells.all { it.isBlank() }) return@forEachIndexed
        // Each call looks the column up by its header position. A column the header lacks, or a
        // row shorter than the header, gives "" instead of failing. If a name appears twice in the
        // header, indexOf uses the first one.
        fun cell(name: String) = header.indexOf(name).takeIf { it >= 0 }?.let { cells.getOrNull(it) }.orEmpty().trim()
        val operation = cell("operation").uppercase()
        val sku = cell("sku")
        // toIntOrNull accepts a sign, so zero and negative quantities pass the parser. "10.5" and
        // "1 000" become null and are reported.
        val quantity = cell("quantity").toIntOrNull()
        val locationCode = cell("location_code")
        // Only the first failing check is reported for a row. Because the operation is uppercased
        // first, "receipt" is accepted, while "sale" with an empty SKU gives only "opération
        // 'SALE' invalide".
        when {
            operation !in setOf("RECEIPT", "RECONCILE") -> errors += "Ligne $lineNumber : opération '$operation' invalide (RECEIPT ou RECONCILE)"
            sku.isBlank() -> errors += "Ligne $lineNumber : SKU requis"
            quantity == null -> errors += "Ligne $lineNumber : quantité '${cell("quantity")}' invalide"
            locationCode.isBlank() -> errors += "Ligne $lineNumber : code dépôt requis"
            else -> rows += InventoryImportFileRow(lineNumber, operation, sku, quantity, locationCode, cell("reference"), cell("note"))
        }
    }
    // Both lists can be non-empty together: every good row is returned with its line number,
    // beside every error.
    return InventoryImportParsed(rows, errors)
}

/** Stock snapshot as CSV text, in the columns of InventorySnapshotFileRow. */
fun inventorySnapshotCsv(rows: List<InventorySnapshotFileRow>): String = buildString {
    append("organization;site;location_code;location_name;sku;designation;barcode;quantity\n")
    rows.forEach { row ->
        append(listOf(row.organization, row.site, row.locationCode, row.locationName, row.sku, row.designation, row.barcode, row.quantity.toString())
            .joinToString(";") { csvCell(it) })
        append('\n')
    }
}

/**
 * A value containing ';', ',', '"' or a newline is wrapped in quotes with its inner quotes
 * doubled, so Rouge "XL" becomes "Rouge ""XL""".
 */
private fun csvCell(value: String): String =
    if (value.any { it == ';' || it == '"' || it == '\n' || it == ',' }) "\"" + value.replace("\"", "\"\"") + "\"" else value

private fun readCsvRows(bytes: ByteArray): List<List<String>> {
    // removePrefix drops a UTF-8 byte order mark so that it does not stick to the first header
    // name.
    val text = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
    val firstLine = text.lineSequence().firstOrNull().orEmpty()
    // The separator is guessed from the first line only, and ';' wins ties. For example,
    // "operation,sku,quantity,location_code" has 3 commas and no semicolons, so ',' is used.
    val separator = if (firstLine.count { it == ';' } >= firstLine.count { it == ',' }) ';' else ','
    val rows = mutableListOf<List<String>>()
    var row = mutableListOf<String>()
    val cell = StringBuilder()
    var quoted = false
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            // Inside quotes, a doubled quote stands for one literal quote; the extra i++ skips the
            // second one.
            quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
            // A quote toggles quoting anywhere in a cell and is not kept, so ab"c;d"e reads as the
            // single cell abc;de.
            c == '"' -> quoted = !quoted
            !quoted && c == separator -> { row += cell.toString(); cell.clear() }
            !quoted && (c == '\n' || c == '\r') -> {
                // "\r\n" counts as one break, and a lone '\r' or '\n' also ends the row. Line
                // breaks inside quotes stay in the cell.
                if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                row += cell.toString(); cell.clear(); rows += row; row = mutableListOf()
            }
            else -> cell.append(c)
        }
        i++
    }
    // This flushes a last line that has no newline after it. A file ending in a newline adds no
    // extra empty row.
    if (cell.isNotEmpty() || row.isNotEmpty()) { row += cell.toString(); rows += row }
    return rows
}

// First worksheet of an XLSX workbook, with shared strings resolved and formulas left for their
// cached values; cells keep their column letter's position, and rows after the first their row
// number's, so skipped empty rows keep the line numbers a spreadsheet shows.
private fun readXlsxRows(bytes: ByteArray): List<List<String>> {
    // Only the shared strings and the entry named sheet1.xml are kept; every other entry is
    // skipped.
    val entries = mutableMapOf<String, ByteArray>()
    ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        generateSequence { zip.nextEntry }.forEach { entry ->
            if (entry.name == "xl/sharedStrings.xml" || entry.name == "xl/worksheets/sheet1.xml") entries[entry.name] = zip.readBytes()
        }
    }
    // Without that entry, error() throws IllegalStateException, so the caller gets an exception
    // instead of an error line.
    val sheet = entries["xl/worksheets/sheet1.xml"] ?: error("Feuille XLSX introuvable")
    val shared = mutableListOf<String>()
    // Shared strings are indexed by their position. All text inside one si element is joined into
    // one entry, including rich text split over several runs.
    entries["xl/sharedStrings.xml"]?.let { xml ->
        val parser = xmlParser(xml)
        val current = StringBuilder()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when {
                parser.eventType == XmlPullParser.START_TAG && parser.name == "si" -> current.clear()
                parser.eventType == XmlPullParser.TEXT -> current.append(parser.text)
                parser.eventType == XmlPullParser.END_TAG && parser.name == "si" -> shared += current.toString()
            }
        }
    }
    val rows = mutableListOf<List<String>>()
    val parser = xmlParser(sheet)
    var row = mutableListOf<String>()
    var column = 0
    var type = ""
    var value = StringBuilder()
    var inFormula = false
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        when (parser.eventType) {
            XmlPullParser.START_TAG -> when (parser.name) {
                "row" -> {
                    val rowNumber = parser.getAttributeValue(null, "r")?.toIntOrNull()
                    // The padding keeps each row at index r-1. For example, after rows 1 and 2, a
                    // row numbered 5 adds two empty rows so that it lands at index 4, which gives
                    // "Ligne 5". No padding happens before the first stored row, so the first row
                    // read always serves as the header.
                    if (rowNumber != null) while (rows.isNotEmpty() && rows.size < rowNumber - 1) rows += emptyList<String>()
                    row = mutableListOf()
                }
                "f" -> inFormula = true
                "c" -> {
                    val ref = parser.getAttributeValue(null, "r").orEmpty().takeWhile { it.isLetter() }
                    // The column comes from the reference letters in base 26 with A=1: "C7" gives
                    // 3-1=2, and "AB3" gives 1*26+2-1=27. A cell without a reference goes after
                    // the last cell read.
                    column = if (ref.isEmpty()) row.size else ref.fold(0) { acc, ch -> acc * 26 + (ch.uppercaseChar() - 'A' + 1) } - 1
                    // "s" marks the value as an index into the shared strings; any other type
                    // keeps its text as written.
                    type = parser.getAttributeValue(null, "t").orEmpty()
                    value = StringBuilder()
                }
            }
            // Text inside a formula element is ignored, so only the cached value is kept, together
            // with any inline-string text in the cell.
            XmlPullParser.TEXT -> if (!inFormula) value.append(parser.text)
            XmlPullParser.END_TAG -> when (parser.name) {
                "c" -> {
                    // Skipped columns are filled with "" so that cell positions line up with
                    // header positions.
                    while (row.size < column) row += ""
                    val text = value.toString().trim()
                    // A shared index that is missing or out of range gives "". Dropping ".0" lets
                    // a number stored as 10.0 read as "10" and pass toIntOrNull, while 10.5 stays
                    // as it is and is reported.
                    row += if (type == "s") shared.getOrElse(text.toIntOrNull() ?: -1) { "" } else text.removeSuffix(".0")
                }
                "f" -> inFormula = false
                "row" -> rows += row
            }
        }
    }
    return rows
}

private fun xmlParser(xml: ByteArray): XmlPullParser =
    Xml.newPullParser().apply { setInput(ByteArrayInputStream(xml), "UTF-8") }
