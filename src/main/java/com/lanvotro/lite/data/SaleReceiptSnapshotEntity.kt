/*
 * Room entity that stores the finished receipt text for one sale, with its own primary key and a
 * creation timestamp.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique saleId index allows at most one snapshot per sale.
 */
@Entity(
    tableName = "sale_receipt_snapshots",
    indices = [
        Index(value = ["saleId"], unique = true)
    ]
)
data class SaleReceiptSnapshotEntity(
    @PrimaryKey val id: String,
    val saleId: String,
    val receiptText: String,
    val createdAtEpochMs: Long
)
