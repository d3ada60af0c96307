package com.lanvotro.lite.data

/**
 * The amount is a whole Long carried with its own currency code.
 */
data class ClinicLocalActEntity(
    val id: String,
    val organizationCode: String,
    val siteCode: String,
    val patientName: String,
    val actLabel: String,
    val payer: String,
    val amountMinor: Long,
    val currency: String,
    val createdAtEpochMs: Long
)
