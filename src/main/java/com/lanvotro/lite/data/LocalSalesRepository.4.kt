package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.lang.reflect.Modifier
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// Archiving of restaurant tables and zones, plus helpers for merchant sync
// JSON, the business-day window and SHA-256 hex digests.
class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao
) {
    /**
     * Serializes archive writes made through this instance, so each deactivation and its audit row
     * commit one at a time.
     */
    private val criticalWriteMutex = Mutex()

    suspend fun deactivateRestaurantTable(id: String, operatorCode: String) {
        // A missing table throws here, before the lock, so nothing is written; its code is read
        // now for the audit text.
        val table = dao.restaurantTableNow(id) ?: error("Table introuvable")
        val now = System.currentTimeMillis()
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.deactivateRestaurantTable(id, now)
                // Inserted in the same transaction as the deactivation, so both commit or neither
                // does.
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        type = "RESTAURANT_TABLE_ARCHIVED",
                        targetId = id,
                        details = "${table.code} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAt = now
                    )
                )
            }
        }
    }

    suspend fun deactivateRestaurantZone(id: String, operatorCode: String) {
        val activeTables = dao.activeRestaurantTableCountForZone(id)
        // A zone is archived only once it has no active tables left.
        require(activeTables == 0) { "Archivez ou déplacez d'abord les tables actives de cette zone" }
        val zone = dao.restaurantZoneNow(id) ?: error("Zone introuvable")
        val now = System.currentTimeMillis()
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.deactivateRestaurantZone(id, now)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        type = "RESTAURANT_ZONE_ARCHIVED",
                        targetId = id,
                        details = "${zone.code} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAt = now
                    )
                )
            }
        }
    }

    // Serializes each line's non-static instance fields by reflection; fields that
    // cannot be read are skipped.
    private fun merchantSyncLinesJson(lines: Iterable<*>): String = JSONArray().apply {
        lines.forEach { line ->
            put(
                JSONObject().apply {
                    // A null line still adds an empty object, so array positions match the input
                    // order.
                    line?.javaClass?.declaredFields
                        ?.filter { field -> !field.isSynthetic && !Modifier.isStatic(field.modifiers) }
                        ?.forEach { field ->
                            runCatching {
                                // Needed to read private fields; a field that still fails is
                                // dropped by runCatching.
                                field.isAccessible = true
                                val value = field.get(line)
                                put(
                                    field.name,
                                    when (value) {
                                        // JSONObject.put with a null value removes the key, so
                                        // NULL is stored to keep the field present.
                                        null -> JSONObject.NULL
                                        is Number, is Boolean, is String -> value
                                        else -> value.toString()
                                    }
                                )
                            }
                        }
                }
            )
        }
    }.toString()

    private fun currentBusinessDayWindow(): BusinessDayWindow {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startedAt = calendar.timeInMillis
        // Locale.US keeps the digits ASCII whatever the device locale is; MONTH is zero-based,
        // hence the +1.
        val key = String.format(
            Locale.US,
            "%04d-%02d-%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // Adding a calendar day rather than 24 hours keeps the end at the next midnight on 23- or
        // 25-hour days.
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        return BusinessDayWindow(key, startedAt, calendar.timeInMillis)
    }

    private fun sha256Hex(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

}
