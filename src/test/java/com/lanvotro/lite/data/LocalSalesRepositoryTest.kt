/*
 * Exercises LocalSalesRepository against a fresh in-memory Room database for each test. The tests
 * rely only on data the repository provides itself, such as the catalog, the payment methods, a
 * register and a restaurant layout. They then check that the repository's writes land in the
 * matching DAO tables. They cover checkout, open orders, per-site seeding, register shifts,
 * first-admin bootstrap and the restaurant layout.
 */
package com.lanvotro.lite.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.domain.SalesProfile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalSalesRepositoryTest {
    private lateinit var db: WoloDatabase
    private lateinit var repository: LocalSalesRepository

    @Before
    fun setUp() {
        // An in-memory database starts empty for every test and disappears on close, so no test
        // sees another's sales or seeds.
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), WoloDatabase::class.java).build()
        // The lambda supplies the organization and site scope; other tests build a second
        // repository on the same database with another scope.
        repository = LocalSalesRepository(db, { LocalScope("ORG-T", "SITE-T") })
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun saleIsCommittedWithLinesPaymentAndStockMovements() = runBlocking {
        val item = repository.catalog(SalesProfile.STANDARD).first()
        val method = repository.paymentMethodsNow().first()
        // Passing the same item id twice makes one sale of quantity 2. allowOutOfStock lets the
        // sale through whatever stock the item has.
        val saleId = repository.checkout(
            SalesProfile.STANDARD, listOf(item.id, item.id), "USD", null, method.id, "CAISSE-1",
            CheckoutOptions(allowOutOfStock = true),
        )
        val sale = repository.recentSalesNow().single { it.id == saleId }
        // The two ids must add up to a quantity of 2 across the lines, however the repository
        // groups them.
        assertEquals(2, db.dao().saleLinesNow(saleId).sumOf { it.quantity })
        // The one payment must cover the sale's whole total.
        assertEquals(sale.totalMinor, db.dao().salePaymentNow(saleId)!!.amountMinor)
        // A sale draws stock down, so its movements sum to -2 for the two units sold.
        assertEquals(-2, repository.recentStockMovements().filter { it.saleId == saleId }.sumOf { it.signedQuantity })
        assertTrue(repository.recentOutboxEvents().any { it.sourceId == saleId })
    }

    @Test
    fun openOrderIsHeldAndResumed() = runBlocking {
        val item = repository.catalog(SalesProfile.STANDARD).first()
        // Positional draft for context TABLE-1, with empty strings in two fields and a single
        // item.
        val draft = OpenOrderDraft("TABLE-1", "STANDARD", "TABLE", "T1", "Table 1", "USD", "", "", listOf(item.id))
        repository.saveOpenOrderDraft(draft)
        // The second draft is saved straight away as HOLD. The first keeps the default status, so
        // it is the one reported as active on the next line.
        repository.saveOpenOrderDraft(draft.copy(contextKey = "TABLE-2", contextRef = "T2", contextLabel = "Table 2"), status = "HOLD")
        assertEquals("TABLE-1", repository.activeOpenOrderFlow(SalesProfile.STANDARD).first()?.contextKey)

        // Resuming TABLE-2 returns its item ids so the cart can be refilled, and it puts the
        // previously active order on hold.
        val resumed = repository.activateExistingOpenOrder(SalesProfile.STANDARD, "TABLE-2")
        assertEquals(listOf(item.id), resumed.repeatedItemIds)
        val statuses = repository.openOrders(SalesProfile.STANDARD).first().associate { it.contextKey to it.status }
        // Only one open order is ACTIVE at a time: the switch flips both statuses.
        assertEquals(mapOf("TABLE-1" to "HOLD", "TABLE-2" to "ACTIVE"), statuses)
    }

    @Test
    fun eachSiteGetsItsOwnSeededPaymentMethods() = runBlocking {
        val first = repository.paymentMethodsNow()
        // A repository for another organization and site gets its own four methods.
        assertEquals(4, LocalSalesRepository(db, { LocalScope("ORG-U", "SITE-U") }).paymentMethodsNow().size)
        // Seeding the second site leaves the first site's list unchanged.
        assertEquals(first, repository.paymentMethodsNow())
    }

    @Test
    fun registerShiftOpensOnceOnTheDefaultRegister() = runBlocking {
        val register = repository.localRegistersNow().single()
        // A leading space and lowercase code still reach the same register, because the next call
        // with the exact code returns this same shift.
        val shift = repository.ensureOpenRegisterShift(" ${register.code.lowercase()}", "CAISSE-1")
        // Asking again for an already open shift returns it rather than opening a second one.
        assertEquals(shift.id, repository.ensureOpenRegisterShift(register.code, "CAISSE-1").id)
        assertNotNull(repository.openRegisterShiftNow(register.code))
    }

    @Test
    fun firstSecureAdminIsBootstrappedOnceAndAuthenticates() = runBlocking {
        assertEquals(0, repository.credentialedLocalUserCount().first())
        val userId = repository.bootstrapFirstSecureAdmin("admin", "Admin", "secret42")
        // Bootstrapping is allowed only while no admin with credentials exists, so a second call
        // fails.
        assertTrue(runCatching { repository.bootstrapFirstSecureAdmin("other", "Other", "secret42") }.isFailure)
        assertTrue(repository.authenticateLocalUser(userId, "wrong-secret") is LocalAuthenticationResult.InvalidCredential)
        val success = repository.authenticateLocalUser(userId, "secret42") as LocalAuthenticationResult.Success
        // The bootstrapped admin receives the ALL permission.
        assertTrue("ALL" in success.context.permissions)
    }

    @Test
    fun restaurantLayoutIsBootstrappedWithOneZoneAndTwelveTables() = runBlocking {
        assertEquals(1, repository.restaurantZonesNow().size)
        assertEquals(12, repository.restaurantTablesNow().size)
        // Reading a second time still gives 12, so the bootstrap does not add tables on each read.
        assertEquals(12, repository.restaurantTablesNow().size)
    }
}
