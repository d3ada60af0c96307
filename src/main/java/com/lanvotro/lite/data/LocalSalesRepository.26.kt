package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.sync.SyncPayload
import java.util.UUID

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val onSyncRequired: () -> Unit,
    private val dao: WoloDao
) {

    suspend fun saveControlReportingConfig(
        controlEmail: String,
        cancellationNotificationEnabled: Boolean,
        dailyReportEnabled: Boolean,
        dailyReportLocalTime: String,
        timezoneId: String,
        operatorCode: String,
        permissionTokens: Set<String>?
    ) {
        // A null token set counts as no permissions. Either "ALL" or "CONTROL_REPORT_CONFIG" is
        // required.
        require(
            permissionTokens != null &&
                (permissionTokens.contains("ALL") || permissionTokens.contains("CONTROL_REPORT_CONFIG"))
        ) {
            "Permission CONTROL_REPORT_CONFIG requise"
        }

        val normalizedEmail = controlEmail.trim()
        require(normalizedEmail.contains("@") && normalizedEmail.substringAfter("@").contains(".")) {
            "Adresse e-mail de contr\u00c3\u00b4le invalide"
        }
        // 24-hour HH:mm with leading zeros, so "07:30" passes and "7:30" or "24:00" fail.
        require(Regex("^(?:[01]\\d|2[0-3]):[0-5]\\d$").matches(dailyReportLocalTime)) {
            "Heure attendue au format HH:mm"
        }
        require(timezoneId.isNotBlank()) { "Fuseau horaire requis" }

        // The same instant is recorded in the entity, payload, audit event and outbox row.
        val now = System.currentTimeMillis()
        // One config per organization and site, e.g. "ORG::SITE", so repeated saves upsert the
        // same row.
        val configId = getLocalOrganizationCode() + "::" + getLocalSiteCode()
        val entity = ControlReportingConfigEntity(
            configId,
            getLocalOrganizationCode(),
            getLocalSiteCode(),
            true,
            normalizedEmail,
            cancellationNotificationEnabled,
            dailyReportEnabled,
            dailyReportLocalTime,
            timezoneId,
            operatorCode.ifBlank { "LOCAL" },
            now,
            "LOCAL_PENDING"
        )
        // Hand-built JSON where string values go through jsonEscape and booleans and the timestamp
        // are inserted raw. Its SHA-256 is stored in the outbox row.
        val payload = """
            {"schema":"wolo-control-report-config/1","organization_id":"${jsonEscape(getLocalOrganizationCode())}","site_id":"${jsonEscape(getLocalSiteCode())}","enabled":true,"control_email":"${jsonEscape(normalizedEmail)}","cancellation_notification_enabled":$cancellationNotificationEnabled,"daily_report_enabled":$dailyReportEnabled,"daily_report_local_time":"${jsonEscape(dailyReportLocalTime)}","timezone_id":"${jsonEscape(timezoneId)}","updated_by":"${jsonEscape(operatorCode.ifBlank { "LOCAL" })}","updated_at_epoch_ms":$now}
        """.trimIndent()
        // The timestamp gives each save of the same config a distinct operation id.
        val operationId = "CONTROL-REPORT-CONFIG::$configId::$now"
        // The config row, audit event and outbox entry are written in one transaction, so none is
        // stored without the others.
        db.withTransaction {
            dao.upsertControlReportingConfig(entity)
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    "CONTROL_REPORT_CONFIG_CHANGED",
                    configId,
                    "email=$normalizedEmail / daily=$dailyReportEnabled / time=$dailyReportLocalTime / timezone=$timezoneId / operator=${operatorCode.ifBlank { "LOCAL" }}",
                    now
                )
            )
            dao.insertSyncOutbox(
                SyncOutboxOperationEntity(
                    operationId,
                    "CONTROL_REPORT_CONFIG",
                    configId,
                    "UPSERT",
                    getLocalOrganizationCode(),
                    getLocalSiteCode(),
                    operatorCode.ifBlank { "LOCAL" },
                    null,
                    now,
                    1,
                    payload,
                    SyncPayload.sha256Hex(payload),
                    "PENDING",
                    0,
                    0L,
                    "",
                    0L,
                    "",
                    "",
                    "",
                    "",
                    now,
                    now
                )
            )
        }
        // Runs only after the transaction commits, because a failed write throws before reaching
        // it.
        onSyncRequired()
    }

    suspend fun queueControlEmailTest(
        operatorCode: String,
        permissionTokens: Set<String>?
    ) {
        require(
            permissionTokens != null &&
                (permissionTokens.contains("ALL") || permissionTokens.contains("CONTROL_REPORT_CONFIG"))
        ) {
            "Permission CONTROL_REPORT_CONFIG requise"
        }
        // A test needs a saved config, and the address comes from it.
        val config = controlReportingConfigNow()
            ?: throw IllegalStateException("Configurez d'abord l'adresse e-mail de contr\u00c3\u00b4le")
        val now = System.currentTimeMillis()
        // A random id makes every test request a separate APPEND operation.
        val requestId = UUID.randomUUID().toString()
        val payload = """
            {"schema":"wolo-control-email-test/1","request_id":"${jsonEscape(requestId)}","organization_id":"${jsonEscape(getLocalOrganizationCode())}","site_id":"${jsonEscape(getLocalSiteCode())}","requested_by":"${jsonEscape(operatorCode.ifBlank { "LOCAL" })}","requested_at_epoch_ms":$now,"control_email":"${jsonEscape(config.controlEmail)}"}
        """.trimIndent()
        dao.insertSyncOutbox(
            SyncOutboxOperationEntity(
                "CONTROL-EMAIL-TEST::$requestId",
                "CONTROL_EMAIL_TEST_REQUEST",
                requestId,
                "APPEND",
                getLocalOrganizationCode(),
                getLocalSiteCode(),
                operatorCode.ifBlank { "LOCAL" },
                null,
                now,
                1,
                payload,
                SyncPayload.sha256Hex(payload),
                "PENDING",
                0,
                0L,
                "",
                0L,
                "",
                "",
                "",
                "",
                now,
                now
            )
        )
        dao.insertAudit(
            AuditEventEntity(
                UUID.randomUUID().toString(),
                "CONTROL_EMAIL_TEST_QUEUED",
                requestId,
                "operator=${operatorCode.ifBlank { "LOCAL" }}",
                now
            )
        )
        onSyncRequired()
    }

    private fun jsonEscape(value: String): String {
        val sb = StringBuilder(value.length + 8)
        for (c in value) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (c < ' ' || c == '\u2028' || c == '\u2029') {
                    sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                } else {
                    sb.append(c)
                }
            }
        }
        return sb.toString()
    }
}
