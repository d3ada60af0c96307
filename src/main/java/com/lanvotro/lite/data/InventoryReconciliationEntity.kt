package com.lanvotro.lite.data

/**
 * Equality compares every field, so records differing only in id or timestamp are unequal.
 */
data class InventoryReconciliationEntity(
    val id: String,
    val locationId: String,
    val itemId: String,
    val systemQuantityBefore: Int,
    val countedQuantity: Int,
    val deltaQuantity: Int,
    val reason: String,
    val operatorCode: String,
    val createdAtEpochMs: Long
)
