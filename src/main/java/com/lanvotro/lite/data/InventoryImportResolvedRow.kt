/*
 * Import row carrying item and location ids in place of the file's SKU and location code.
 */
package com.lanvotro.lite.data

data class InventoryImportResolvedRow(
    val lineNumber: Int,
    val operation: String,
    val itemId: String,
    val locationId: String,
    val quantity: Int,
    val reference: String,
    val note: String,
)
