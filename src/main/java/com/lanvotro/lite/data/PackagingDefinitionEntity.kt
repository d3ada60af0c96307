package com.lanvotro.lite.data

/**
 * quantityInBaseUnits is a Double, so derived totals may round, and positivity is unchecked.
 */
data class PackagingDefinitionEntity(
    val id: String,
    val organizationCode: String,
    val code: String,
    val name: String,
    val baseUomCode: String,
    val quantityInBaseUnits: Double,
    val active: Boolean,
)
