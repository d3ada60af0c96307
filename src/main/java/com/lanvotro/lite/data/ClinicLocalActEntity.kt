/*
 * Defines the Room table of locally recorded clinic acts, each storing a patient, payer and an
 * amount in minor currency units.
 */
package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Column order matters, so the index helps queries filtering on organization, site and patient and
 * then ranging or sorting by creation time.
 */
@Entity(
    tableName = "clinic_local_acts",
    indices = [
        Index(value = ["organizationCode", "siteCode", "patientName", "createdAtEpochMs"])
    ]
)
data class ClinicLocalActEntity(
    @PrimaryKey val id: String,
    val organizationCode: String,
    val siteCode: String,
    val patientName: String,
    val actLabel: String,
    val payer: String,
    val amountMinor: Long,
    val currency: String,
    val createdAtEpochMs: Long
)
