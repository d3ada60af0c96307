/*
 * Room entity keeping, per scope key, an opaque sync cursor, the last server sequence, a reset
 * flag and the update time.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_cursors")
data class SyncCursorEntity(
    @PrimaryKey val scopeKey: String,
    val opaqueCursor: String,
    val lastServerSequence: Long,
    val resetRequired: Boolean,
    val updatedAtEpochMs: Long
)
