package com.lanvotro.lite.data

/**
 * Equality includes id, so identical variant, dimension and value triples with different ids
 * differ.
 */
data class VariantAssignmentEntity(
    val id: String,
    val variantItemId: String,
    val dimensionId: String,
    val valueId: String,
)
