package com.lanvotro.lite.data

/** One item's stock quantity at one active inventory location (WoloDao.inventoryBalancesNow). */
data class InventoryBalanceRow(
    val itemId: String,
    val locationId: String,
    val locationCode: String,
    val locationName: String,
    val locationType: String,
    val quantity: Int,
)
