package com.lanvotro.lite.data

/**
 * Keeps a sale's receipt text, linked by saleId. The timestamp is epoch milliseconds.
 */
data class SaleReceiptSnapshotEntity(
    val id: String,
    val saleId: String,
    val receiptText: String,
    val createdAtEpochMs: Long
)
