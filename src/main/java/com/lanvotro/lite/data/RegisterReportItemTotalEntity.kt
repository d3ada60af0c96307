package com.lanvotro.lite.data

/**
 * Same fields as the aggregate row, plus its own id and the reportId it belongs to.
 */
data class RegisterReportItemTotalEntity(
    val id: String,
    val reportId: String,
    val currency: String,
    val itemId: String,
    val designationSnapshot: String,
    val itemTypeSnapshot: String,
    val quantity: Int,
    val grossMinor: Long,
)
