/*
 * Pairs an item and currency with a quantity and minor-unit gross, without a report id.
 */
package com.lanvotro.lite.data

data class RegisterReportItemAggregateRow(
    val currency: String,
    val itemId: String,
    val designationSnapshot: String,
    val itemTypeSnapshot: String,
    val quantity: Int,
    val grossMinor: Long,
)
