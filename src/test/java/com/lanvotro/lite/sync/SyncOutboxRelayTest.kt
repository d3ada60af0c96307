/*
 * Exercises TransactionalOutboxRelay, which turns pending transaction markers into sync outbox
 * operations or marks them for review. insertMarker writes a marker row straight through SQL, with
 * generation 1, state PENDING, type APPEND and empty actor, last-operation and error fields. The
 * test seeds four markers: an expense and a transfer whose rows exist, an expense with no row, and
 * a stock movement with an unresolved scope. It then checks the summary, the shape of the produced
 * payloads and the final state of each marker. A second run proves that relayed or reviewed
 * markers are not read again.
 */
package com.lanvotro.lite.sync

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.data.InventoryTransferEntity
import com.lanvotro.lite.data.InventoryTransferLineEntity
import com.lanvotro.lite.data.LocalExpenseEntity
import com.lanvotro.lite.data.WoloDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Inserts a transaction marker row as the database triggers do. */
fun WoloDatabase.insertMarker(entityType: String, entityId: String, org: String, site: String) =
    openHelper.writableDatabase.execSQL(
        "INSERT INTO transaction_outbox_markers (entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError) " +
            "VALUES (?,?,1,?,?,'',?,'PENDING',?,'','')",
        arrayOf(entityType, entityId, org, site, "APPEND", System.currentTimeMillis())
    )

@RunWith(RobolectricTestRunner::class)
class SyncOutboxRelayTest {
    @Test
    fun pendingMarkersBecomeOutboxOperationsOrReview() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), WoloDatabase::class.java)
            .allowMainThreadQueries().build()
        // The expense row is inserted before its marker, so the relay finds a root for e1.
        db.dao().insertExpense(LocalExpenseEntity("e1", "ORG1", "SITE1", "Taxi", "TRANSPORT", 1500, "XOF", 1L))
        db.insertMarker("EXPENSE", "e1", "ORG1", "SITE1")
        db.dao().insertInventoryTransfer(InventoryTransferEntity("t1", "LOC-A", "LOC-B", "IN_TRANSIT", "", "op1", 1L, 1L))
        // Line l2 is inserted before l1, so the l1, l2 order asserted below has to come from
        // sorting by id rather than from insertion order.
        db.dao().insertInventoryTransferLines(listOf(InventoryTransferLineEntity("l2", "t1", "i2", 3), InventoryTransferLineEntity("l1", "t1", "i1", 1)))
        db.insertMarker("INVENTORY_TRANSFER", "t1", "ORG1", "SITE1")
        // No expense row exists for e-missing, so this marker ends as REVIEW_REQUIRED with
        // ROOT_NOT_FOUND.
        db.insertMarker("EXPENSE", "e-missing", "ORG1", "SITE1")
        // The organization and site are both __UNRESOLVED__, so this marker ends as
        // REVIEW_REQUIRED with SCOPE_UNRESOLVED, even though no movement row exists either.
        db.insertMarker("STOCK_MOVEMENT", "m1", "__UNRESOLVED__", "__UNRESOLVED__")

        // Expected summary for the four markers: e1 and t1 are relayed, and e-missing and m1 go to
        // review.
        assertEquals(TransactionRelaySummary(4, 2, 2), TransactionalOutboxRelay.relayPending(db))
        // Relayed operation ids read "TXN:", type, id and generation joined by colons, so marker
        // generation 1 ends the id in ":1".
        val op = db.dao().syncOutboxById("TXN:EXPENSE:e1:1")!!
        assertEquals(listOf("EXPENSE", "ORG1", "SITE1", SyncState.PENDING), listOf(op.entityType, op.organizationId, op.siteId, op.state))
        assertEquals(SyncPayload.sha256Hex(op.payloadJson), op.payloadSha256)
        // The payload puts the root row under "root". The expense amount of 1500 comes back as a
        // long.
        assertEquals(1500L, JSONObject(op.payloadJson).getJSONObject("root").getLong("amountMinor"))
        // An aggregate carries its child rows, ordered by id.
        val transfer = JSONObject(db.dao().syncOutboxById("TXN:INVENTORY_TRANSFER:t1:1")!!.payloadJson)
        val lines = transfer.getJSONObject("children").getJSONArray("inventory_transfer_lines")
        assertEquals(listOf("l1", "l2"), (0 until lines.length()).map { lines.getJSONObject(it).getString("id") })
        val states = db.openHelper.readableDatabase.query("SELECT entityId, state, lastError FROM transaction_outbox_markers ORDER BY entityId").use { c ->
            buildList { while (c.moveToNext()) add("${c.getString(0)}:${c.getString(1)}:${c.getString(2)}") }
        }
        // Rows are sorted by entityId. Relayed markers keep an empty lastError, while reviewed
        // ones hold their reason code.
        assertEquals(listOf("e-missing:REVIEW_REQUIRED:ROOT_NOT_FOUND", "e1:RELAYED:", "m1:REVIEW_REQUIRED:SCOPE_UNRESOLVED", "t1:RELAYED:"), states)
        // Nothing is pending any more: a second run relays nothing.
        assertEquals(TransactionRelaySummary(0, 0, 0), TransactionalOutboxRelay.relayPending(db))
        db.close()
    }
}
