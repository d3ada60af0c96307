/*
 * Room entity for a table of unit-of-measure definitions, keyed by id.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on code means no two rows may share a code.
 */
@Entity(
    tableName = "uom_definitions",
    indices = [
        Index(value = ["code"], unique = true)
    ]
)
data class UnitOfMeasureEntity(
    @PrimaryKey val id: String,
    val code: String,
    val name: String,
    val family: String,
    val active: Boolean = true,
)
