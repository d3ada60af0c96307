package com.lanvotro.lite.data

/**
 * Status is free text rather than an enum, and both timestamps are epoch milliseconds.
 */
data class InventoryTransferEntity(
    val id: String,
    val fromLocationId: String,
    val toLocationId: String,
    val status: String,
    val note: String,
    val operatorCode: String,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long
)
