package com.lanvotro.lite.data

/**
 * permissionUsed and syncState default to SALE_DOCUMENT_VOID and LOCAL_PENDING when omitted.
 */
data class SaleCancellationEntity(
    val id: String,
    val saleId: String,
    val organizationCode: String,
    val siteCode: String,
    val cancelledByOperatorCode: String,
    val cancelledAtEpochMs: Long,
    val reason: String,
    val permissionUsed: String = "SALE_DOCUMENT_VOID",
    val correlationId: String,
    val syncState: String = "LOCAL_PENDING",
)
