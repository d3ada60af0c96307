/*
 * Room row for one catalog item in table catalog_items, keyed by a string id, with price as a
 * whole count of USD cents.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only the first five fields lack defaults, and barcode is the sole nullable column.
 */
@Entity(tableName = "catalog_items")
data class CatalogItemEntity(
    @PrimaryKey val id: String,
    val profileCode: String,
    val designation: String,
    val baseUsdCents: Long,
    val itemType: String,
    val barcode: String? = null,
    val active: Boolean = true,
    val organizationCode: String = "",
    val siteCode: String = "",
    val categoryId: String = "",
    val taxId: String = "",
    val stockTracked: Boolean = true,
    val minimumStockQuantity: Int = 0,
    val parentItemId: String = "",
    val catalogRole: String = "SKU",
    val variantSignature: String = "",
    val baseUomCode: String = "EA",
    val sellUomCode: String = "EA",
    val stockItemId: String = "",
    val baseQuantityPerSaleUnit: Int = 1,
    val packagingLabel: String = ""
)
