/*
 * Exercises the local sales repository directly, without UI, on a fresh in-memory database for
 * each test. The tests cover catalog categories and items, variant and packaging references with
 * their barcodes, stock receipts, counts and transfers between locations, and a CSV import and
 * export through the UI-layer helpers. Each test builds its data through repository calls and
 * checks the result through the repository's own read methods. The fails helper asserts that a
 * call throws.
 */
package com.lanvotro.lite.catalog

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.data.InventoryImportParsed
import com.lanvotro.lite.data.InventoryImportResolvedRow
import com.lanvotro.lite.data.InventorySnapshotFileRow
import com.lanvotro.lite.data.inventorySnapshotCsv
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.ui.exportInventoryCsv
import com.lanvotro.lite.ui.importInventoryFile
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CatalogStockTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var db: WoloDatabase
    private lateinit var repository: LocalSalesRepository
    private val profile = SalesProfile.BOUTIQUE

    @Before
    fun setUp() {
        // A new in-memory database before each test keeps tests independent; tearDown closes it.
        db = Room.inMemoryDatabaseBuilder(ctx, WoloDatabase::class.java).allowMainThreadQueries().build()
        repository = LocalSalesRepository(db, { LocalScope("ORG1", "SITE1") })
    }

    @After
    fun tearDown() = db.close()

    /**
     * Passes only if the suspend block throws; the exception itself is not checked.
     */
    private fun fails(block: suspend () -> Unit) = assertTrue(runCatching { runBlocking { block() } }.isFailure)

    @Test
    fun categoriesAndItemsAreCreatedEditedAndDeactivated() = runBlocking {
        // A blank category name is refused.
        fails { repository.saveCatalogCategory(null, profile, "  ") }
        val categoryId = repository.saveCatalogCategory(null, profile, "Boissons")
        // Saving with an existing id renames the category instead of adding one, so only the new
        // name remains.
        repository.saveCatalogCategory(categoryId, profile, "Boissons fraîches")
        assertEquals(listOf("Boissons fraîches"), repository.catalogCategoriesNow(profile).map { it.name })

        // Prices are in cents. The last argument is the minimum stock quantity: 4 here and 6 after
        // the edit below.
        val itemId = repository.saveCatalogItem(null, profile, "Jus d'orange", 250, "PRODUCT", "5400001", categoryId, null, true, 4)
        repository.saveCatalogItem(itemId, profile, "Jus d'orange 1L", 300, "PRODUCT", "5400001", categoryId, null, true, 6)
        val item = repository.catalog(profile).single { it.id == itemId }
        assertEquals(listOf("Jus d'orange 1L", 300L, categoryId, 6, "5400001"), listOf(item.designation, item.baseUsdCents, item.categoryId, item.minimumStockQuantity, item.barcode))
        assertEquals(itemId, repository.resolveCatalogCode(profile, "5400001")?.id)

        // Deactivated items and categories drop out of both read lists.
        repository.deactivateCatalogItem(itemId)
        repository.deactivateCatalogCategory(categoryId)
        assertTrue(repository.catalog(profile).none { it.id == itemId })
        assertTrue(repository.catalogCategoriesNow(profile).isEmpty())
    }

    @Test
    fun variantValuesMakeSkusAndPackagingHasItsOwnBarcode() = runBlocking {
        val parent = repository.saveCatalogItem("TSHIRT", profile, "T-shirt", 1000, "PRODUCT", "", null, null, true, 0)
        val size = repository.saveVariantDimension(parent, "Taille")
        // Values within a dimension must be unique regardless of case, so "m" after "M" is
        // refused.
        val s = repository.saveVariantValue(size, "S")
        val m = repository.saveVariantValue(size, "M")
        fails { repository.saveVariantValue(size, "m") }

        // The SKU is stored upper-cased ("tshirt-s" becomes TSHIRT-S). A null price takes the
        // parent's 1000 cents, while TSHIRT-M keeps its own 1200.
        repository.createVariantSku(parent, "tshirt-s", "T-shirt S", listOf(s), null, "7700001")
        repository.createVariantSku(parent, "TSHIRT-M", "T-shirt M", listOf(m), 1200, "")
        // The same combination again is refused.
        fails { repository.createVariantSku(parent, "TSHIRT-S2", "T-shirt S bis", listOf(s), null, "") }
        val variants = repository.catalogChildrenNow(parent).associateBy { it.id }
        assertEquals(setOf("TSHIRT-S", "TSHIRT-M"), variants.keys)
        assertEquals(listOf(1000L, 1200L), listOf(variants.getValue("TSHIRT-S").baseUsdCents, variants.getValue("TSHIRT-M").baseUsdCents))
        assertEquals("TSHIRT-S", repository.resolveCatalogCode(profile, "7700001")?.id)

        // A pack of 6 EA units at 5500 cents gets its own id, and its barcode resolves to the
        // pack, not the parent.
        val pack = repository.createPackagingSku(parent, "tshirt-x6", "Pack x6", 6, "EA", 5500, "7700006")
        assertEquals(pack, repository.resolveCatalogCode(profile, "7700006")?.id)
        // One barcode belongs to one reference only.
        fails { repository.saveCatalogBarcodeAlias(parent, "7700006", "") }
    }

    @Test
    fun receiptReconciliationAndTransfersMoveStock() = runBlocking {
        val item = repository.saveCatalogItem("RIZ", profile, "Riz 5kg", 900, "PRODUCT", "", null, null, true, 0)
        val main = repository.ensureInventoryBootstrap().id
        val shop = repository.saveInventoryLocation("", "ORG1", "SITE1", "shop", "Boutique", "SHOP", false, "OP1")
        fun qty(location: String) = runBlocking { repository.inventoryQuantityNow(item, location) }

        // A receipt with an empty reference is refused and adds nothing, so the 10 below come from
        // the second call alone.
        fails { repository.receiveStock(item, main, 10, "", "", "OP1") }
        repository.receiveStock(item, main, 10, "BL-1", "", "OP1")
        assertEquals(10, qty(main))

        // Counting 7 where the system had 10 sets stock to 7 and records a delta of 7 − 10 = −3.
        repository.reconcileStock(item, main, 7, "Casse", "OP1")
        assertEquals(7, qty(main))
        val reconciliation = repository.inventoryReconciliationsNow().single()
        assertEquals(listOf(10, 7, -3), listOf(reconciliation.systemQuantityBefore, reconciliation.countedQuantity, reconciliation.deltaQuantity))

        // Dispatch takes the 4 units out of main (7 − 4 = 3), but the shop only gets them on
        // receipt, so in between they are in neither location.
        val transfer = repository.createInventoryTransfer(main, shop, item, 4, "", "OP1")
        repository.dispatchInventoryTransfer(transfer, "OP1")
        assertEquals(listOf(3, 0), listOf(qty(main), qty(shop)))
        repository.receiveInventoryTransfer(transfer, "OP1")
        assertEquals(listOf(3, 4), listOf(qty(main), qty(shop)))

        // A cancelled transfer can no longer be dispatched and moves no stock.
        val cancelled = repository.createInventoryTransfer(main, shop, item, 2, "", "OP1")
        repository.cancelInventoryTransfer(cancelled, "OP1")
        fails { repository.dispatchInventoryTransfer(cancelled, "OP1") }
        assertEquals(listOf(3, 4), listOf(qty(main), qty(shop)))
        assertEquals(mapOf(transfer to "RECEIVED", cancelled to "CANCELLED"), repository.inventoryTransfersNow().associate { it.id to it.status })
    }

    @Test
    fun csvFileImportsItsGoodRowsReportsTheBadOneAndStockExports() = runBlocking {
        val item = repository.saveCatalogItem("HUILE", profile, "Huile 1L", 400, "PRODUCT", "6100001", null, null, true, 0)
        val main = repository.ensureInventoryBootstrap().id
        val file = File(ctx.cacheDir, "stock.csv").apply {
            writeText("operation;sku;quantity;location_code;reference;note\nRECEIPT;HUILE;12;MAIN;BL-9;\nRECEIPT;6100001;deux;MAIN;BL-9;\nRECONCILE;INCONNU;1;MAIN;;Inventaire\n")
        }
        val parsed = mutableStateOf<InventoryImportParsed?>(null)
        val resolved = mutableStateOf<List<InventoryImportResolvedRow>>(emptyList())
        val errors = mutableStateOf<List<String>>(emptyList())
        val snackbar = SnackbarHostState()
        importInventoryFile(mutableStateOf(false), Uri.fromFile(file), ctx, mutableStateOf(""), parsed, repository.catalog(profile), repository.inventoryLocationsNow(), resolved, errors, snackbar)
        assertEquals(listOf("Ligne 3", "Ligne 4"), errors.value.map { it.substringBefore(" :") })
        assertEquals(1, resolved.value.size)

        repository.applyInventoryImport(resolved.value, "OP1")
        // The MAIN location code resolves to the bootstrap location, which now holds the 12
        // received units.
        assertEquals(12, repository.inventoryQuantityNow(item, main))

        val out = File(ctx.cacheDir, "export.csv")
        val pending = mutableStateOf(inventorySnapshotCsv(repository.inventoryBalancesNow().map {
            InventorySnapshotFileRow("ORG1", "SITE1", it.locationCode, it.locationName, it.itemId, "Huile 1L", "6100001", it.quantity)
        }))
        // The export waits on its snackbar: dismiss it as soon as it shows.
        val dismisser = launch { while (true) { snackbar.currentSnackbarData?.dismiss(); delay(10) } }
        exportInventoryCsv(ctx, Uri.fromFile(out), pending, snackbar)
        dismisser.cancel()
        assertEquals("HUILE;Huile 1L;6100001;12", out.readLines()[1].split(';').drop(4).joinToString(";"))
    }
}
