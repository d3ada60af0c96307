package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.UUID

class LocalSalesRepository(
    private val db: WoloDatabase,
    val dao: WoloDao
) {
    /** Export immuable du texte de clôture journalière ; aucune mutation métier. */
    suspend fun immutableDayClosureReportText(closureId: String): String =
        dao.immutableDayClosureNow(closureId)?.reportText ?: error("Cl\u00c3\u00b4ture introuvable")

    suspend fun recordDayClosureDocumentAction(closureId: String, action: String, operatorCode: String) {
        // Only these four actions are accepted, since each becomes part of the audit event type,
        // e.g. "DAY_CLOSURE_DOCUMENT_EXPORT_PDF".
        require(action in setOf("PREVIEW", "REPRINT_ANDROID", "SHARE_ANDROID", "EXPORT_PDF")) { "Action document cl\u00c3\u00b4ture invalide" }
        // The audit row is written only for a closure that exists.
        require(dao.immutableDayClosureNow(closureId) != null) { "Cl\u00c3\u00b4ture introuvable" }
        val now = System.currentTimeMillis()
        // A blank operator code is recorded as "LOCAL".
        dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "DAY_CLOSURE_DOCUMENT_$action", closureId, "operator=${operatorCode.ifBlank { "LOCAL" }}", now))
    }

    suspend fun noticesNow() = dao.noticesNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun addNotice(title: String, body: String) {
        require(title.isNotBlank()) { "Titre requis" }
        val now = System.currentTimeMillis()
        // The note and its audit event are written in one transaction, so neither is kept without
        // the other.
        db.withTransaction {
            val note = NoticeboardNoteEntity(UUID.randomUUID().toString(), getLocalOrganizationCode(), getLocalSiteCode(), title.trim(), body.trim(), now)
            dao.insertNotice(note)
            dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "NOTICEBOARD_NOTE_CREATED", note.id, note.title, now))
        }
    }

    /**
     * Only the customer count is scoped to the local organization and site.
     */
    suspend fun localDeviceSummary(): Map<String, Int> = mapOf(
        "sales" to dao.saleCountNow(),
        "customers" to dao.customerCountNow(getLocalOrganizationCode(), getLocalSiteCode()),
        "catalog" to dao.catalogCountNow(),
        "open_orders" to dao.openOrderCountNow(),
        "outbox" to dao.outboxCountNow()
    )

    suspend fun hotelStaysNow() = dao.hotelStaysNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun addHotelStay(roomCode: String, guestName: String, folioMinor: Long, currency: String) {
        require(roomCode.isNotBlank()) { "Chambre requise" }
        require(guestName.isNotBlank()) { "Client requis" }
        val now = System.currentTimeMillis()
        db.withTransaction {
            // A negative folio is stored as 0 (e.g. -500 becomes 0). Every new stay starts as
            // "OPEN".
            val stay = HotelLocalStayEntity(UUID.randomUUID().toString(), getLocalOrganizationCode(), getLocalSiteCode(), roomCode.trim(), guestName.trim(), "OPEN", folioMinor.coerceAtLeast(0), currency, now)
            dao.insertHotelStay(stay)
            dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "HOTEL_LOCAL_STAY_CREATED", stay.id, "${stay.roomCode} / ${stay.guestName}", now))
        }
    }

    suspend fun pharmacyLotsNow() = dao.pharmacyLotsNow(getLocalOrganizationCode(), getLocalSiteCode())

}
