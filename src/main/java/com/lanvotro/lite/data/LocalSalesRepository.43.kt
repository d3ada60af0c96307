package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.domain.SalesProfile
import java.util.UUID

// Suspend functions that add pharmacy lots, station readings, school fees and clinic acts
// inside a database transaction with a matching audit event, and the reads of the
// current catalog and station, school and clinic lists.
// Members used here and declared elsewhere in the class:
//   fun getLocalOrganizationCode(): String
//   fun getLocalSiteCode(): String
class LocalSalesRepository(private val dao: WoloDao, private val db: WoloDatabase) {

    suspend fun addPharmacyLot(
        productName: String,
        lotCode: String,
        expiryEpochMs: Long,
        quantity: Int,
    ) {
        // These checks throw IllegalArgumentException before anything is written. A zero quantity
        // is accepted.
        require(productName.isNotBlank()) { "Produit requis" }
        require(lotCode.isNotBlank()) { "Lot requis" }
        require(quantity >= 0) { "Quantit\u00c3\u00a9 invalide" }
        val now = System.currentTimeMillis()
        db.withTransaction {
            val entity = PharmacyLocalLotEntity(
                id = UUID.randomUUID().toString(),
                organizationCode = getLocalOrganizationCode(),
                siteCode = getLocalSiteCode(),
                productName = productName.trim(),
                lotCode = lotCode.trim(),
                expiryEpochMs = expiryEpochMs,
                quantity = quantity,
                createdEpochMs = now,
            )
            dao.insertPharmacyLot(entity)
            // The audit event points at the new lot through its id, which is generated before
            // either insert.
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = "PHARMACY_LOCAL_LOT_CREATED",
                    aggregateId = entity.id,
                    summary = "${entity.productName} / lot ${entity.lotCode}",
                    createdEpochMs = now,
                )
            )
        }
    }

    /**
     * Reads only the rows for the local organization and site codes.
     */
    suspend fun stationReadingsNow(): List<StationLocalReadingEntity> =
        dao.stationReadingsNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun addStationReading(
        pumpCode: String,
        productLabel: String,
        openingIndex: Double,
        closingIndex: Double,
    ) {
        require(pumpCode.isNotBlank()) { "Pompe requise" }
        require(closingIndex >= openingIndex) { "Index final inf\u00c3\u00a9rieur \u00c3\u00a0 l'index initial" }
        // Taken once, before the transaction, so the row and its audit event carry the same
        // timestamp.
        val now = System.currentTimeMillis()
        // Both inserts run in one transaction, so the reading and its audit event are committed
        // together; if either insert throws, neither row is kept.
        db.withTransaction {
            val entity = StationLocalReadingEntity(
                id = UUID.randomUUID().toString(),
                organizationCode = getLocalOrganizationCode(),
                siteCode = getLocalSiteCode(),
                pumpCode = pumpCode.trim(),
                productLabel = productLabel.trim().ifBlank { "Carburant" },
                openingIndex = openingIndex,
                closingIndex = closingIndex,
                liters = closingIndex - openingIndex,
                createdEpochMs = now,
            )
            dao.insertStationReading(entity)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = "STATION_LOCAL_READING_CREATED",
                    aggregateId = entity.id,
                    summary = "${entity.pumpCode} / ${entity.liters} L",
                    createdEpochMs = now,
                )
            )
        }
    }

    suspend fun schoolFeesNow(): List<SchoolLocalFeeEntity> =
        dao.schoolFeesNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun addSchoolFee(
        studentName: String,
        className: String,
        period: String,
        amountMinor: Long,
        currency: String,
        paid: Boolean,
    ) {
        // Class name is not checked and may be stored blank after trimming.
        require(studentName.isNotBlank()) { "\u00c3\u2030l\u00c3\u00a8ve requis" }
        require(period.isNotBlank()) { "P\u00c3\u00a9riode requise" }
        val now = System.currentTimeMillis()
        db.withTransaction {
            val entity = SchoolLocalFeeEntity(
                id = UUID.randomUUID().toString(),
                organizationCode = getLocalOrganizationCode(),
                siteCode = getLocalSiteCode(),
                studentName = studentName.trim(),
                className = className.trim(),
                period = period.trim(),
                amountMinor = amountMinor.coerceAtLeast(0L),
                currency = currency,
                paid = paid,
                createdEpochMs = now,
            )
            dao.insertSchoolFee(entity)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = "SCHOOL_LOCAL_FEE_CREATED",
                    aggregateId = entity.id,
                    summary = "${entity.studentName} / ${entity.period} / ${entity.currency}",
                    createdEpochMs = now,
                )
            )
        }
    }

    suspend fun clinicActsNow(): List<ClinicLocalActEntity> =
        dao.clinicActsNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun addClinicAct(
        patientName: String,
        actLabel: String,
        payer: String,
        amountMinor: Long,
        currency: String,
    ) {
        require(patientName.isNotBlank()) { "Patient requis" }
        require(actLabel.isNotBlank()) { "Acte requis" }
        val now = System.currentTimeMillis()
        db.withTransaction {
            val entity = ClinicLocalActEntity(
                id = UUID.randomUUID().toString(),
                organizationCode = getLocalOrganizationCode(),
                siteCode = getLocalSiteCode(),
                patientName = patientName.trim(),
                actLabel = actLabel.trim(),
                payer = payer.trim().ifBlank { "Patient" },
                amountMinor = amountMinor.coerceAtLeast(0L),
                currency = currency,
                createdEpochMs = now,
            )
            dao.insertClinicAct(entity)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    type = "CLINIC_LOCAL_ACT_CREATED",
                    aggregateId = entity.id,
                    summary = "${entity.patientName} / ${entity.actLabel}",
                    createdEpochMs = now,
                )
            )
        }
    }

    /**
     * Filtered by local organization, site and the profile's name.
     */
    suspend fun catalogCategoriesNow(profile: SalesProfile): List<CatalogCategoryEntity> =
        dao.catalogCategoriesNow(getLocalOrganizationCode(), getLocalSiteCode(), profile.name)

}
