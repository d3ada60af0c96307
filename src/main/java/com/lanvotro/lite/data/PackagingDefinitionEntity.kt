/*
 * Room row describing a packaging unit as a quantity of a base unit of measure.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows each code only once per organizationCode, so inserting a repeat pair
 * conflicts under the insert's conflict strategy.
 */
@Entity(
    tableName = "packaging_definitions",
    indices = [
        Index(value = ["organizationCode", "code"], unique = true)
    ]
)
data class PackagingDefinitionEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val code: String,
    val name: String,
    val baseUomCode: String,
    val quantityInBaseUnits: Double,
    val active: Boolean,
)
