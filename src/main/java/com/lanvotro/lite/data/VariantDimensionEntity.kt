package com.lanvotro.lite.data

/**
 * Omitting active makes it true; position accepts any Int, including negatives, unchecked.
 */
data class VariantDimensionEntity(
    val id: String,
    val parentItemId: String,
    val name: String,
    val position: Int,
    val active: Boolean = true,
)
