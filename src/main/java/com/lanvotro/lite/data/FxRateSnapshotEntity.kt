/*
 * Defines a Room table that stores exchange-rate snapshots as text, each tied to a sale and a
 * currency.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Both indexes are non-unique, so one sale can hold several snapshots, even for the same currency.
 */
@Entity(
    tableName = "fx_rate_snapshots",
    indices = [
        Index(value = ["currency"]),
        Index(value = ["saleId"])
    ]
)
data class FxRateSnapshotEntity(
    @PrimaryKey val id: String,
    val saleId: String,
    val currency: String,
    val snapshot: String,
    val createdAtEpochMs: Long
)
