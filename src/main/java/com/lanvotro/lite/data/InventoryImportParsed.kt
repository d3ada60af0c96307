/*
 * Pairs the rows that parsed with the error messages gathered beside them.
 */
package com.lanvotro.lite.data

data class InventoryImportParsed(
    val rows: List<InventoryImportFileRow>,
    val errors: List<String>,
)
