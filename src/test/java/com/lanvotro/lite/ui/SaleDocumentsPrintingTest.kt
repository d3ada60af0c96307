/*
 * Drives three paths for sale documents against an in-memory Room database. The first path lists
 * two checked-out sales, previews and shares a receipt, and cancels one sale with a reason. The
 * second exports a receipt to a PDF through a shadowed PdfDocument. The third saves a LAN printer,
 * routes it to the BOUTIQUE profile, and checks the ESC/POS bytes it receives. configureReceipt
 * must run before sell, because it inserts the SOAP item being sold and the header and footer the
 * receipts are checked for.
 */
package com.lanvotro.lite.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.stubs.NetworkPrinterStandIn
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SaleDocumentsPrintingTest {
    /**
     * The application context; it is cast to Application so shadowOf can read the activities it
     * started.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0)
    val hostActivity = HostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * Each test instance gets a fresh in-memory database. Main-thread queries are allowed because
     * the test calls the repository from runBlocking on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, WoloDatabase::class.java).allowMainThreadQueries().build()
    /**
     * Every repository call is scoped to ORG and SITE, the same codes as the catalog row inserted
     * in configureReceipt.
     */
    private val repository = LocalSalesRepository(db, { LocalScope("ORG", "SITE") })

    /**
     * Checks out one SOAP on register CAISSE1 under BOUTIQUE in USD and returns the sale id. The
     * list labels a sale with the id's first 8 characters in upper case.
     */
    private fun sell(): String = runBlocking {
        repository.checkout(SalesProfile.BOUTIQUE, listOf("SOAP"), "USD", null, "", "CAISSE1", null)
    }

    /**
     * Inserts SOAP with price field 150 and stock not tracked. It then saves the business name,
     * header and footer over the stored receipt configuration, as user ADMIN.
     */
    private fun configureReceipt() = runBlocking {
        db.dao().insertCatalog(listOf(CatalogItemEntity("SOAP", "BOUTIQUE", "Savon", 150, "SERVICE", stockTracked = false, organizationCode = "ORG", siteCode = "SITE")))
        val config = repository.receiptConfigurationNow()
        repository.saveReceiptConfiguration(config.copy(businessName = "Boutique Test", headerText = "Bienvenue chez nous", footerText = "A bientot"), "ADMIN")
    }

    @Test
    fun documentsListSalesPreviewShareAndCancelWithReason() {
        configureReceipt()
        val first = sell()
        val second = sell()
        // Only SALE_DOCUMENT_VOID is granted, and it is enough for the cancel flow below.
        compose.setContent { SaleDocumentsScreen(repository, "CAISSE1", setOf("SALE_DOCUMENT_VOID")) }
        // Two Aperçu buttons mean both sales are listed. Index 0 is used for every action below.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Aperçu").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Ticket ${first.take(8).uppercase()}").assertExists()
        compose.onNodeWithText("Ticket ${second.take(8).uppercase()}").assertExists()

        // Preview: the receipt carries the configured header and footer.
        compose.onAllNodesWithText("Aperçu")[0].performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Bienvenue chez nous", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("A bientot", substring = true).assertExists()
        compose.onNodeWithText("Fermer").performClick()

        // Share: a chooser around a text/plain ACTION_SEND with the receipt.
        compose.onAllNodesWithText("Partager")[0].performClick()
        // Polls until Robolectric has recorded a started activity after the share click.
        compose.waitUntil(5_000) { shadowOf(context as Application).peekNextStartedActivity() != null }
        // nextStartedActivity removes the recorded intent as it returns it.
        val chooser = shadowOf(context as Application).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Comparing pairs checks the chooser's action and the wrapped intent's action in one
        // assertion.
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Bienvenue chez nous"))

        // Cancellation: a reason under three letters keeps the button off; a real one cancels.
        compose.onAllNodesWithText("Demander annulation")[0].performClick()
        // "ab" has two letters, fewer than the three the confirm button needs.
        compose.onNode(hasText("Motif obligatoire")).performTextReplacement("ab")
        compose.onNodeWithText("Confirmer l'annulation").assertIsNotEnabled()
        compose.onNode(hasText("Motif obligatoire")).performTextReplacement("Erreur de caisse")
        compose.onNodeWithText("Confirmer l'annulation").assertIsEnabled().performClick()
        // Exactly one row shows Annulé, the one for the first sale.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Annulé").fetchSemanticsNodes().size == 1 }
        runBlocking {
            assertEquals(1, repository.cancelledSaleIdsNow().size)
            // The repository refuses a short reason on its own too.
            val refused = runCatching { repository.cancelValidatedSale(second, " ab ", "CAISSE1", setOf("ALL")) }
            assertEquals("Motif d'annulation obligatoire", refused.exceptionOrNull()?.message)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [PdfDocumentStandIn::class])
    fun pdfExportWritesAFile() {
        val file = File(context.cacheDir, "ticket.pdf")
        // The document picker answers with a content Uri; here it writes into a file.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/ticket.pdf")
        // Bytes that the export writes to this content Uri land in the cache file.
        shadowOf(context.contentResolver).registerOutputStream(uri, FileOutputStream(file))
        val result = exportReceiptPdf(context, uri, "WOLO Ticket", "Boutique Test\nTOTAL : 1,50 USD\n")
        // The exception text, if any, is the assertion message, so a failure shows its cause.
        assertTrue(result.exceptionOrNull()?.toString() ?: "", result.isSuccess)
        // PdfDocumentStandIn.writeTo writes this line. pages=1 means the export called finishPage
        // exactly once.
        assertEquals("%PDF-1.4 pages=1", file.readLines().first())
    }

    /** Robolectric has no PDF writer (PdfDocument's natives are absent): pages draw on a bitmap. */
    @Implements(PdfDocument::class)
    class PdfDocumentStandIn {
        /**
         * Counts finishPage calls; writeTo reports the count.
         */
        private var pages = 0

        /**
         * Page's constructor is not public, so reflection builds a Page over a Canvas drawing on
         * an ARGB_8888 bitmap the size of the page. The test's NATIVE graphics mode gives that
         * bitmap real pixels.
         */
        @Implementation
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
            PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
                .apply { isAccessible = true }
                .newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)), info)

        @Implementation
        fun finishPage(page: PdfDocument.Page) { pages++ }

        /**
         * Writes a short marker header and %%EOF, not real PDF content.
         */
        @Implementation
        fun writeTo(out: OutputStream) = out.write("%PDF-1.4 pages=$pages\n%%EOF\n".toByteArray())

        @Implementation
        fun close() = Unit
    }

    @Test
    fun printerSavedAndRoutedByProfileReceivesEscPosAndClosedPortFails() {
        configureReceipt()
        val out = File(context.cacheDir, "printer.bin")
        // Bytes the printer receives are also written to out, which the length check below
        // compares against.
        val printer = NetworkPrinterStandIn(0, out.toPath())
        // A new user saves a LAN printer at the stand-in's address and routes it to the profile.
        compose.setContent { HardwareConfigurationScreen(repository, SalesProfile.BOUTIQUE, "ADMIN") }
        // The form is one scrollable list. field scrolls each label into view before replacing its
        // text.
        val list = compose.onNode(hasScrollAction())
        fun field(label: String, value: String) {
            list.performScrollToNode(hasText(label)); compose.onNode(hasText(label)).performTextReplacement(value)
        }
        field("Nom de l'imprimante *", "Ticket LAN")
        field("Code WOLO *", "lan-1")
        field("Adresse (hôte:port, bt://, usb://)", printer.endpoint())
        list.performScrollToNode(hasText("ENREGISTRER L'IMPRIMANTE")); compose.onNodeWithText("ENREGISTRER L'IMPRIMANTE").performClick()
        // The typed code lan-1 is stored as LAN-1.
        compose.waitUntil(5_000) { runBlocking { repository.hardwareDevicesNow().any { it.code == "LAN-1" } } }
        // The receipt printer role is the first one, already selected: pick the device and assign.
        list.performScrollToNode(hasText("AFFECTER AU PROFIL"))
        // Waits for a clickable node carrying the printer's name, meaning the device is offered
        // for the route.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Ticket LAN") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Ticket LAN") and hasClickAction()).performClick()
        compose.onNodeWithText("AFFECTER AU PROFIL").performClick()
        compose.waitUntil(5_000) { runBlocking { repository.hardwareRoutesNow(SalesProfile.BOUTIQUE).isNotEmpty() } }

        runBlocking {
            val routed = repository.receiptPrinterForProfile(SalesProfile.BOUTIQUE)!!
            // The routed printer keeps the saved code and is reached over the LAN transport.
            assertEquals("LAN-1" to "LAN", routed.code to routed.transport)
            // A sale's receipt printed for the profile reaches the stand-in as ESC/POS.
            val receipt = repository.saleReceiptText(sell())
            assertTrue(printReceiptHybrid(context, repository, SalesProfile.BOUTIQUE, "WOLO-1", receipt).isSuccess)
            repository.printTestPage(context, routed.id, "ADMIN")
            // Polls until both jobs arrive: the sale receipt first, then the test page.
            val jobs = waitForJobs(printer, 2)
            // 0x1B 0x40 is ESC @, the ESC/POS initialise command, and the receipt job starts with
            // it.
            assertEquals(listOf(0x1B, 0x40), jobs[0].take(2).map { it.toInt() })
            assertTrue(String(jobs[0], Charsets.US_ASCII).contains("Bienvenue chez nous"))
            assertTrue(String(jobs[1], Charsets.US_ASCII).contains("TICKET TEST"))
            // The sizes of both jobs add up to the file length, so the printer received nothing
            // else.
            assertEquals(jobs.sumOf { it.size }.toLong(), out.length())
            // The printer gone, printing reports a failure.
            printer.close()
            // Once the port is closed, the same print call returns a failed Result instead of
            // throwing.
            assertTrue(printReceiptHybrid(context, repository, SalesProfile.BOUTIQUE, "WOLO-2", receipt).isFailure)
        }
    }

    /**
     * Polls every 20 ms for up to 5 s. It returns whatever jobs arrived, even fewer than count, so
     * a short list shows up later as a failed index.
     */
    private fun waitForJobs(printer: NetworkPrinterStandIn, count: Int): List<ByteArray> {
        val until = System.currentTimeMillis() + 5_000
        while (printer.jobs().size < count && System.currentTimeMillis() < until) Thread.sleep(20)
        return printer.jobs()
    }
}
