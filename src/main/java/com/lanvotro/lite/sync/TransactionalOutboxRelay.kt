/*
 * Copies pending change markers into the sync outbox as JSON snapshots of whole aggregates.
 * relayPending reads a batch of PENDING markers inside one Room transaction. For each marker it
 * either sets the marker to REVIEW_REQUIRED, or builds a payload of the root row plus its child
 * rows, hashes it, inserts an outbox operation and sets the marker to RELAYED. The helpers open no
 * transaction of their own; they run inside the one relayPending holds. The returned summary
 * counts markers read, relayed and sent to review.
 */
package com.lanvotro.lite.sync

import android.database.Cursor
import androidx.room.withTransaction
import com.lanvotro.lite.data.WoloDatabase
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object TransactionalOutboxRelay {

    /**
     * A child table together with the column in it that holds the root row's id.
     */
    private data class ChildSpec(val table: String, val foreignKey: String)
    private data class AggregateSpec(
        val rootTable: String,
        val children: List<ChildSpec>
    )

    // Moves pending transaction markers into the sync outbox within a single database transaction.
    suspend fun relayPending(
        database: WoloDatabase,
        limit: Int = 100
    ): TransactionRelaySummary {
        /**
         * A limit outside 1..500 throws IllegalArgumentException before any database work.
         */
        require(limit in 1..500)
        /**
         * Every read and write commits or rolls back together, so an exception on one marker also
         * undoes the markers already relayed in this batch.
         */
        return database.withTransaction {
            val db = database.openHelper.writableDatabase
            val markers = mutableListOf<TransactionMarker>()
            // The entityType and entityId sort keys give a fixed order when several markers share
            // a timestamp.
            db.query(
                "SELECT entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,changedAtEpochMs " +
                    "FROM transaction_outbox_markers WHERE state='PENDING' ORDER BY changedAtEpochMs,entityType,entityId LIMIT ?",
                arrayOf(limit)
            ).use { c ->
                while (c.moveToNext()) {
                    // Column indexes follow the SELECT list order.
                    markers.add(TransactionMarker(c.getString(0), c.getString(1), c.getLong(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getLong(7)))
                }
            }

            var relayed = 0
            var review = 0
            markers.forEach { marker ->
                // Markers without a resolved organization and site cannot be relayed.
                if (marker.organizationId.isBlank() || marker.siteId.isBlank() || marker.organizationId == "__UNRESOLVED__" || marker.siteId == "__UNRESOLVED__") {
                    // The marker leaves the PENDING state, so later runs, which select only
                    // PENDING rows, skip it.
                    markReview(database, marker, "SCOPE_UNRESOLVED"); review++; return@forEach
                }
                val payload = buildPayload(database, marker)
                if (payload == null) {
                    // A null payload comes from either an entity type with no spec or a missing
                    // root row, and both are reported as ROOT_NOT_FOUND.
                    markReview(database, marker, "ROOT_NOT_FOUND"); review++; return@forEach
                }
                val payloadJson = payload.toString()
                // The id depends only on the marker key, for example TXN:EXPENSE:e1:3.
                val operationId = "TXN:${marker.entityType}:${marker.entityId}:${marker.generation}"
                val now = System.currentTimeMillis()
                // The hash covers the exact JSON text that is stored, as 64 lowercase hex
                // characters.
                val digest = sha256(payloadJson)
                // The new operation starts PENDING with no attempts, no lease and a NULL
                // baseVersion. It records the marker's change time as the client occurrence time.
                // If OR IGNORE skips the row, the marker below is still set to RELAYED and
                // counted.
                db.execSQL(
                    "INSERT OR IGNORE INTO sync_outbox_operations (operationId,entityType,entityId,operationType,organizationId,siteId,actorUserId,baseVersion,occurredAtClientEpochMs,schemaVersion,payloadJson,payloadSha256,state,attemptCount,nextAttemptAtEpochMs,leaseToken,leaseUntilEpochMs,lastOutcome,lastErrorCode,lastErrorMessage,serverResultJson,createdAtEpochMs,updatedAtEpochMs) " +
                        "VALUES (?,?,?,?,?,?,?,NULL,?,1,?,?,'PENDING',0,0,'',0,'','','','',?,?)",
                    arrayOf(operationId, marker.entityType, marker.entityId, marker.operationType, marker.organizationId, marker.siteId, marker.actorUserId, marker.changedAtEpochMs, payloadJson, digest, now, now)
                )
                // changedAtEpochMs is overwritten with the relay time, and the row is matched on
                // entityType, entityId and generation.
                db.execSQL(
                    "UPDATE transaction_outbox_markers SET state='RELAYED',lastOperationId=?,lastError='',changedAtEpochMs=? WHERE entityType=? AND entityId=? AND generation=?",
                    arrayOf(operationId, now, marker.entityType, marker.entityId, marker.generation)
                )
                relayed++
            }
            // Each marker ends in exactly one branch, so the first count always equals relayed
            // plus review.
            TransactionRelaySummary(markers.size, relayed, review)
        }
    }

    /**
     * Uses the same three-part key as the RELAYED update, and records the time it flagged the
     * marker.
     */
    private fun markReview(database: WoloDatabase, marker: TransactionMarker, error: String) {
        database.openHelper.writableDatabase.execSQL(
            "UPDATE transaction_outbox_markers SET state='REVIEW_REQUIRED',lastError=?,changedAtEpochMs=? WHERE entityType=? AND entityId=? AND generation=?",
            arrayOf(error, System.currentTimeMillis(), marker.entityType, marker.entityId, marker.generation)
        )
    }

    // Maps an entity type to its root table and the child tables that belong to the aggregate.
    private fun spec(entityType: String): AggregateSpec? = when(entityType) {
        "STOCK_MOVEMENT" -> AggregateSpec("stock_movements", emptyList())
        "REGISTER_SHIFT" -> AggregateSpec("register_shifts", emptyList())
        "END_DAY_RECORD" -> AggregateSpec("end_day_records", emptyList())
        "EXPENSE" -> AggregateSpec("local_expenses", emptyList())
        "REGISTER_REPORT" -> AggregateSpec("register_reports", listOf(
            ChildSpec("register_report_currency_totals","reportId"), ChildSpec("register_report_item_totals","reportId"), ChildSpec("register_report_allocations","reportId")))
        "INVENTORY_RECONCILIATION" -> AggregateSpec("inventory_reconciliations", emptyList())
        "DAY_CLOSURE" -> AggregateSpec("immutable_day_closures", listOf(
            ChildSpec("day_closure_currency_totals","closureId"), ChildSpec("day_closure_payment_totals","closureId"), ChildSpec("day_closure_tax_totals","closureId"), ChildSpec("day_closure_adjustments","closureId")))
        "INVENTORY_TRANSFER" -> AggregateSpec("inventory_transfers", listOf(ChildSpec("inventory_transfer_lines","transferId")))
        else -> null
    }

    private fun buildPayload(database: WoloDatabase, marker: TransactionMarker): JSONObject? {
        val s = spec(marker.entityType) ?: return null
        // The root row is looked up by its id column; if none matches, there is no payload.
        val root = rowObject(database, s.rootTable, "id = ?", arrayOf(marker.entityId)) ?: return null
        val children = JSONObject()
        // Each child table name maps to an array of its rows, which is empty when no rows
        // reference the root.
        s.children.forEach { child -> children.put(child.table, rowArray(database, child.table, "${child.foreignKey} = ?", arrayOf(marker.entityId))) }
        return JSONObject()
            .put("schema", "wolo-transaction/aggregate/1")
            .put("entity_type", marker.entityType)
            .put("entity_id", marker.entityId)
            .put("generation", marker.generation)
            .put("organization_id", marker.organizationId)
            .put("site_id", marker.siteId)
            .put("operation_type", marker.operationType)
            .put("root_table", s.rootTable)
            .put("root", root)
            .put("children", children)
    }

    /**
     * Returns the first matching row as JSON, or null when the query yields no rows.
     */
    private fun rowObject(database: WoloDatabase, table: String, where: String, args: Array<Any>): JSONObject? =
        database.openHelper.writableDatabase.query("SELECT * FROM $table WHERE $where LIMIT 1", args).use { c ->
            if (c.moveToFirst()) cursorObject(c) else null
        }

    private fun rowArray(database: WoloDatabase, table: String, where: String, args: Array<Any>): JSONArray {
        val out = JSONArray()
        // Sorting by id puts child rows in a fixed order, and it requires each child table to have
        // an id column.
        database.openHelper.writableDatabase.query("SELECT * FROM $table WHERE $where ORDER BY id", args).use { c ->
            while (c.moveToNext()) out.put(cursorObject(c))
        }
        return out
    }

    // Converts the current cursor row to JSON; blobs are written as lowercase hex.
    private fun cursorObject(c: Cursor): JSONObject {
        val o = JSONObject()
        for (i in 0 until c.columnCount) {
            val key = c.getColumnName(i)
            // The value is chosen by the storage type of this row's value, so one column can map
            // to different JSON types across rows.
            when(c.getType(i)) {
                Cursor.FIELD_TYPE_NULL -> o.put(key, JSONObject.NULL)
                Cursor.FIELD_TYPE_INTEGER -> o.put(key, c.getLong(i))
                Cursor.FIELD_TYPE_FLOAT -> o.put(key, c.getDouble(i))
                // For example, the bytes 10 and -1 become "0aff", because negative bytes print as
                // their unsigned two-digit value.
                Cursor.FIELD_TYPE_BLOB -> o.put(key, c.getBlob(i).joinToString("") { b -> "%02x".format(b) })
                else -> o.put(key, c.getString(i))
            }
        }
        return o
    }

    /**
     * toByteArray encodes the string as UTF-8 before hashing.
     */
    private fun sha256(v: String): String = MessageDigest.getInstance("SHA-256").digest(v.toByteArray()).joinToString("") { b -> "%02x".format(b) }
}
