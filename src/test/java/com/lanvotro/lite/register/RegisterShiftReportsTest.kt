/*
 * Exercises the register reports in the repository without any screen: a shift closed by a Y
 * report, a day Z report, and an immutable day closure with adjustments, export and printing. Each
 * test gets a fresh in-memory database and a repository fixed to ORG-1 and SITE-1, and uses the
 * default register. Amounts are in minor units, so one standard service at 5.00 USD counts as 500.
 */
package com.lanvotro.lite.register

import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.ui.SaleDocumentsPrintingTest
import com.lanvotro.lite.ui.exportReceiptPdf
import com.lanvotro.lite.ui.printReceiptHybrid
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RegisterShiftReportsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: WoloDatabase
    private lateinit var repository: LocalSalesRepository

    @Before
    fun setUp() {
        // A new in-memory database for each test keeps shift numbers, reports and closures from
        // carrying over; tearDown closes it.
        db = Room.inMemoryDatabaseBuilder(context, WoloDatabase::class.java)
            .allowMainThreadQueries().build()
        repository = LocalSalesRepository(db, { LocalScope("ORG-1", "SITE-1") })
    }

    @After
    fun tearDown() = db.close()

    // Sells the standard service (5.00 USD) the given number of times in one sale.
    private suspend fun sell(quantity: Int) {
        repository.catalog(SalesProfile.STANDARD)
        repository.checkout(SalesProfile.STANDARD, List(quantity) { "STD-SVC" }, "USD", null, "", "OP1", null)
    }

    @Test
    fun shiftOpensThenYClosesItAndZCoversTheDaySplitByAllocationRules() = runBlocking {
        val register = repository.localRegistersNow().single { it.isDefault }.code
        val shift = repository.ensureOpenRegisterShift(register, "OP1")
        // The first shift on a fresh register gets sequence number 1.
        assertEquals(1, shift.sequenceNumber)
        // Shares of 6000 and 4000 split sales 60/40, so of 1500 minor, 900 goes to the first rule
        // and 600 to the second, in rule order.
        repository.saveSalesAllocationRule(null, "Associé 1", 6000, 1, "OP1")
        repository.saveSalesAllocationRule(null, "Épargne", 4000, 2, "OP1")
        sell(2)
        sell(1)

        val y = repository.closeCurrentShiftY(register, "OP1")
        assertEquals("Y", y.report.reportType)
        // Two sales (2 + 1 units) give saleCount 2 and 1500 minor, while the item totals count 3
        // units.
        val usd = y.currencyTotals.single()
        assertEquals("USD" to 2, usd.currency to usd.saleCount)
        assertEquals(1500L, usd.salesMinor)
        assertEquals(3, y.itemTotals.single { it.itemId == "STD-SVC" }.quantity)
        assertTrue(y.report.reportText.contains("PAIEMENTS"))
        assertEquals(listOf(900L, 600L), y.allocations.map { it.amountMinor })
        // Closing with Y leaves no open shift on the register.
        assertNull(repository.openRegisterShiftNow(register))
        // No open shift is left to close.
        assertTrue(runCatching { repository.closeCurrentShiftY(register, "OP1") }.isFailure)

        // Z covers the whole day, so it carries the same 1500 from the shift's sales.
        val z = repository.createCurrentDayZ(register, "OP1", "OP1")
        assertEquals("Z", z.report.reportType)
        assertEquals(1500L, z.currencyTotals.single().salesMinor)
        // A second Z is refused until a new sale follows the first.
        assertTrue(runCatching { repository.createCurrentDayZ(register, "OP1", "OP1") }.isFailure)
        // Both report kinds are stored for the register.
        assertEquals(setOf("Y", "Z"), repository.registerReportsNow().map { it.reportType }.toSet())
        // The next shift of the day is marked as reopened after Z.
        assertEquals("REOPEN_AFTER_Z", repository.ensureOpenRegisterShift(register, "OP1").note)
    }

    /**
     * Native graphics and the PDF shadow from SaleDocumentsPrintingTest are in force for this test
     * only, for the PDF export below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [SaleDocumentsPrintingTest.PdfDocumentStandIn::class])
    fun dayClosurePreviewsClosesOnceVerifiesAndRecordsAdjustments() = runBlocking {
        val register = repository.localRegistersNow().single { it.isDefault }.code
        sell(2)
        // The preview computes the day's totals without closing it: 2 × 500 = 1000.
        val preview = repository.previewCurrentImmutableDayClosure(register)
        assertEquals(1000L, preview.currencyTotals.single().salesMinor)

        val closed = repository.closeCurrentImmutableDay(register, "OP1", "Opérateur 1")
        val closureId = closed.closure.id
        assertEquals(1000L, closed.currencyTotals.single().salesMinor)
        // A second closure of the same day fails.
        assertTrue(runCatching { repository.closeCurrentImmutableDay(register, "OP1", "Opérateur 1") }.isFailure)
        // The stored hash matches the closure that was just written.
        assertTrue(repository.verifyImmutableDayClosureHash(closureId))

        // A negative adjustment of 200 minor in USD is recorded against the closure.
        repository.addImmutableDayClosureAdjustment(closureId, "USD", -200, "Erreur de caisse", "OP1")
        val snapshot = repository.immutableDayClosureSnapshot(closureId)
        assertEquals(listOf(-200L), snapshot.adjustments.map { it.amountMinor })
        // The adjustment stands beside the closure: its totals and hash are unchanged.
        assertEquals(1000L, snapshot.currencyTotals.single().salesMinor)
        assertTrue(repository.verifyImmutableDayClosureHash(closureId))
        // A zero adjustment is refused.
        assertFalse(runCatching { repository.addImmutableDayClosureAdjustment(closureId, "USD", 0, "Rien du tout", "OP1") }.isSuccess)
        // Its report exports as PDF (written where the document picker points) and prints; each
        // document action is recorded, and an unknown one is refused.
        val pdf = File(context.cacheDir, "closure.pdf")
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/closure.pdf")
        // Robolectric's content resolver shadow sends writes to this URI into the local file, so
        // the PDF output can be read back.
        shadowOf(context.contentResolver).registerOutputStream(uri, FileOutputStream(pdf))
        val text = repository.immutableDayClosureReportText(closureId)
        // The report text carries the closure hash.
        assertTrue(text.contains(closed.closure.closureHash))
        assertTrue(exportReceiptPdf(context, uri, "WOLO · Clôture journalière", text).isSuccess)
        assertEquals("%PDF-1.4 pages=1", pdf.readLines().first())
        assertTrue(printReceiptHybrid(context, repository, null, "CLOTURE", text, "REPORT").isSuccess)
        repository.recordDayClosureDocumentAction(closureId, "EXPORT_PDF", "OP1")
        // DELETE is not an accepted document action, so recording it fails.
        assertTrue(runCatching { repository.recordDayClosureDocumentAction(closureId, "DELETE", "OP1") }.isFailure)
    }
}
