/*
 * Plain holder, not a Room entity, for one snapshot row that pairs location and item identifiers
 * with a quantity.
 */
package com.lanvotro.lite.data

data class InventorySnapshotFileRow(
    val organization: String,
    val site: String,
    val locationCode: String,
    val locationName: String,
    val sku: String,
    val designation: String,
    val barcode: String,
    val quantity: Int
)
