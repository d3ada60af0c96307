/*
 * Room entity for a table of dimensions, each owned by a parent item and given a name and a
 * position.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Neither index is unique, so the table allows two dimensions of one parent to share a name or a
 * position.
 */
@Entity(
    tableName = "variant_dimensions",
    indices = [
        Index(value = ["parentItemId", "name"]),
        Index(value = ["parentItemId", "position"])
    ]
)
data class VariantDimensionEntity(
    @PrimaryKey val id: String,
    val parentItemId: String,
    val name: String,
    val position: Int,
    val active: Boolean = true,
)
