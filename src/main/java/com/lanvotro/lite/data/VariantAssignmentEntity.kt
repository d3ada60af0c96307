/*
 * Room entity for a table that links a variant item to a value within one dimension.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows only one row per variant item and dimension pair; valueId has its own
 * non-unique index.
 */
@Entity(
    tableName = "variant_assignments",
    indices = [
        Index(value = ["valueId"]),
        Index(value = ["variantItemId", "dimensionId"], unique = true)
    ]
)
data class VariantAssignmentEntity(
    @PrimaryKey val id: String,
    val variantItemId: String,
    val dimensionId: String,
    val valueId: String,
)
