/*
 * Counts of what one applied import batch produced, tied to its batch reference.
 */
package com.lanvotro.lite.data

data class InventoryImportApplyResult(
    val batchRef: String,
    val rowsApplied: Int,
    val receipts: Int,
    val reconciliations: Int,
)
