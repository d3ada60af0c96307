/*
 * Room entity for a table of values within a dimension, each with its own sortOrder.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index stops the same value text from appearing twice in one dimension.
 */
@Entity(
    tableName = "variant_values",
    indices = [
        Index(value = ["dimensionId", "value"], unique = true)
    ]
)
data class VariantValueEntity(
    @PrimaryKey val id: String,
    val dimensionId: String,
    val value: String,
    val sortOrder: Int,
    val active: Boolean = true,
)
