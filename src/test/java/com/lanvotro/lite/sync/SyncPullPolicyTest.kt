/*
 * Tests SyncPullEngine's checks of server sequence and version on incoming changes, using a
 * transport that hands out pages queued by the test. Every change targets customer c1, and each
 * page's cursor is its last change's sequence. The test applies version 2, then sends a
 * same-version collision and an older-version regression; both return ReviewRequired and leave the
 * stored row and cursor unchanged. A replayed sequence counts as a duplicate, and a sequence below
 * anything received throws.
 */
package com.lanvotro.lite.sync

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.data.WoloDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncPullPolicyTest {
    /**
     * Each pull removes the head of this queue, so every pullOnePage call must follow an add or
     * removeFirst throws NoSuchElementException.
     */
    private val pages = ArrayDeque<SyncPullPage>()
    private val transport = object : SyncPullTransport {
        // The cursor and limit are ignored; the page handed out depends only on what the test
        // queued.
        override fun pull(config: SyncRuntimeConfig, cursor: String?, limit: Int) = SyncPullOutcome.Page(pages.removeFirst())
    }
    /**
     * The base URL is never contacted because the transport above answers locally.
     */
    private val config = SyncRuntimeConfig("https://localhost:1", "t", "ORG1", "SITE1")

    /**
     * Only the sequence, version and name vary. The id, scope, customer code and UPSERT type stay
     * fixed, so the changes compete for the same row.
     */
    private fun customer(sequence: Long, version: Long, name: String) = SyncPullChange(
        sequence, "CUSTOMER", "c1", "ORG1", "SITE1", version, "UPSERT",
        JSONObject().put("schema", "wolo-reference/customer/1").put("id", "c1").put("organization_code", "ORG1")
            .put("site_code", "SITE1").put("name", name).put("customer_code", "C-1").toString()
    )

    /**
     * The page's cursor is the string form of its last change's serverSequence, and both boolean
     * flags are false.
     */
    private fun page(vararg changes: SyncPullChange) = SyncPullPage(changes.last().serverSequence.toString(), false, false, changes.toList())

    @Test
    fun versionConflictsAreRefusedAndReplaysIgnored() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), WoloDatabase::class.java)
            .allowMainThreadQueries().build()
        val engine = SyncPullEngine(db, db.dao(), transport)
        pages.add(page(customer(1, 2, "Awa")))
        // Sequence 1 at version 2 is new, so it is inserted.
        assertEquals(1, (engine.pullOnePage(config) as SyncPullRunResult.Applied).insertedCount)
        assertEquals("Awa", db.dao().customerNow("c1")!!.name)

        // Same version, other content; then an older version: both go to review, the page is rolled back.
        pages.add(page(customer(2, 2, "Binta")))
        assertEquals("SERVER_VERSION_COLLISION", (engine.pullOnePage(config) as SyncPullRunResult.ReviewRequired).code)
        pages.add(page(customer(3, 1, "Binta")))
        assertEquals("SERVER_VERSION_REGRESSION", (engine.pullOnePage(config) as SyncPullRunResult.ReviewRequired).code)
        // After the two refused pages, the cursor for the default scope still stands at sequence
        // 1.
        assertEquals(1L, db.dao().syncCursorNow(SyncPullEngine.DEFAULT_SCOPE_KEY)!!.lastServerSequence)
        assertEquals("Awa", db.dao().customerNow("c1")!!.name)

        // A replay of an applied sequence is a duplicate; an old sequence never received is refused.
        pages.add(page(customer(1, 2, "Awa")))
        // Sequence 1 again gives 0 inserted and 1 duplicate.
        assertEquals(listOf(0, 1), (engine.pullOnePage(config) as SyncPullRunResult.Applied).let { listOf(it.insertedCount, it.duplicateCount) })
        pages.add(page(customer(0, 3, "Awa")))
        // Sequence 0 was never received and lies below the cursor, so the engine throws
        // IllegalArgumentException instead of returning a result. assertThrows takes a plain
        // lambda, hence the inner runBlocking.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { engine.pullOnePage(config) } }
        db.close()
    }
}
