/*
 * Checks that one checkout through LocalSalesRepository queues its sale for sync. It asserts a
 * pending outbox operation keyed "SALE::" plus the sale id, carrying the scope's organization and
 * site and a SHA-256 that matches its payload. That operation must be due at once, and the
 * repository's third argument must be called exactly once.
 */
package com.lanvotro.lite.sync

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SaleReachesSyncOutboxTest {
    @Test
    fun checkoutQueuesTheSaleForSyncAndAsksForARun() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), WoloDatabase::class.java)
            .allowMainThreadQueries().build()
        var kicks = 0
        // The third constructor argument is the run request; kicks counts its calls.
        val repository = LocalSalesRepository(db, { LocalScope("ORG1", "SITE1") }, { kicks++ })
        repository.catalog(SalesProfile.STANDARD)
        val saleId = repository.checkout(SalesProfile.STANDARD, listOf("STD-SVC"), "XOF", null, "", "op1", null)

        val op = db.dao().syncOutboxById("SALE::$saleId")!!
        assertEquals(listOf("SALE", "ORG1", "SITE1", SyncState.PENDING), listOf(op.entityType, op.organizationId, op.siteId, op.state))
        assertEquals(SyncPayload.sha256Hex(op.payloadJson), op.payloadSha256)
        // With the current time and a limit of 50, the eligible query must already include the new
        // operation, so it is not held back for a later time.
        assertTrue(db.dao().eligibleSyncOutbox(System.currentTimeMillis(), 50).any { it.operationId == op.operationId })
        assertEquals(1, kicks)
        db.close()
    }
}
