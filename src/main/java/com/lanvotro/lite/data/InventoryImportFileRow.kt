/*
 * One import line as read from the file, still carrying raw SKU and location code text.
 */
package com.lanvotro.lite.data

data class InventoryImportFileRow(
    val lineNumber: Int,
    val operation: String,
    val sku: String,
    val quantity: Int,
    val locationCode: String,
    val reference: String,
    val note: String,
)
