/*
 * Room row linking a barcode to a catalog item id, with a label.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Barcodes are unique across the table, while itemId is not, so one item can have several
 * barcodes.
 */
@Entity(
    tableName = "catalog_barcode_aliases",
    indices = [
        Index(value = ["itemId"]),
        Index(value = ["barcode"], unique = true)
    ]
)
data class CatalogBarcodeAliasEntity(
    @PrimaryKey val id: String,
    val itemId: String,
    val barcode: String,
    val label: String,
    val active: Boolean = true,
)
