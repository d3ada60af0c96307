package com.lanvotro.lite.data

/**
 * Omitting active makes it true; sortOrder accepts any Int without bounds.
 */
data class VariantValueEntity(
    val id: String,
    val dimensionId: String,
    val value: String,
    val sortOrder: Int,
    val active: Boolean = true,
)
