package com.lanvotro.lite.data

/**
 * Omitting active when constructing makes the alias active by default.
 */
data class CatalogBarcodeAliasEntity(
    val id: String,
    val itemId: String,
    val barcode: String,
    val label: String,
    val active: Boolean = true,
)
