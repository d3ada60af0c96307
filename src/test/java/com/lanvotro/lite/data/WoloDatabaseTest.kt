/*
 * Tests WoloDatabase itself, without the repository. The first test builds a new database and
 * drives the DAO directly through the catalog, stock, sale, integrity and sync-outbox queries. The
 * second test creates a version-1 file by hand and lets Room migrate and validate it. Both tests
 * go through WoloDatabase.get, so the cached instance is cleared before each test.
 */
package com.lanvotro.lite.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WoloDatabaseTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    // get() keeps one instance per process; each test has its own data directory.
    @Before
    fun forgetSharedInstance() {
        // The field is private and static, so reflection sets it to null. If the field is renamed,
        // this line throws and every test fails in setup.
        WoloDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun newDatabaseOpensAndDaoWritesAndReadsBack() = runBlocking {
        val dao = WoloDatabase.get(ctx).dao()
        // Barcode "123" lets the item be found by legacy code within the BOUTIQUE profile.
        dao.insertCatalog(listOf(CatalogItemEntity("ITEM-1", "BOUTIQUE", "Savon", 150, "PRODUCT", barcode = "123")))
        assertEquals("Savon", dao.catalogItemByLegacyCode("BOUTIQUE", "123")?.designation)

        // Stock: movements without a sale (saleId "") are accepted; balances sum signedQuantity.
        dao.upsertInventoryLocation(InventoryLocationEntity("LOC-1", "ORG", "SITE", "MAIN", "Depot", "WAREHOUSE", true, true, 1))
        dao.insertStock(listOf(
            StockMovementEntity("M1", "", "ITEM-1", "RECEIPT", 5, 1, "RECEIPT", "R1", "LOC-1", 5),
            StockMovementEntity("M2", "", "ITEM-1", "SORTIE", 2, 2, "ADJUSTMENT", "A1", "LOC-1", -2),
        ))
        // The receipt of +5 and the exit of -2 leave 5 - 2 = 3 at LOC-1.
        assertEquals(3, dao.inventoryQuantityNow("ITEM-1", "LOC-1"))
        assertEquals(listOf(InventoryBalanceRow("ITEM-1", "LOC-1", "MAIN", "Depot", "WAREHOUSE", 3)), dao.inventoryBalancesNow())

        // A sale with its line and payment feeds the day-closure aggregates and holds the integrity rules.
        dao.insertSale(SaleEntity("S1", "K1", "BOUTIQUE", "ORG", "SITE", "OP", "CDF", totalMinor = 300, netTotalMinor = 300, fxSnapshot = "{}", createdAtEpochMs = 10))
        dao.insertLines(listOf(SaleLineEntity("L1", "S1", "ITEM-1", "Savon", 2, 150, 300, "CDF", "PRODUCT")))
        dao.insertPayment(PaymentEntity("P1", "S1", "CASH", 300, "CDF"))
        // The time window 0 to 100 includes the sale's createdAtEpochMs of 10, and its single CASH
        // payment is grouped by currency and mode.
        assertEquals(listOf(DayClosurePaymentAggregateRow("CDF", "CASH", 300)), dao.dayClosurePaymentAggregateNow("ORG", "SITE", "REG-01", 0, 100))
        assertEquals(0, dao.grossTotalMismatchCount() + dao.paymentTotalMismatchCount())
        // Stock movements of no sale are not orphans of one.
        assertEquals(0, dao.orphanSaleStockMovementCount())

        // Sync outbox: a live lease blocks a second one; ack clears the lease without NULLs.
        dao.insertSyncOutbox(SyncOutboxOperationEntity("OP-1", "SALE", "S1", "APPEND", "ORG", "SITE", "OP", null, 10, 1, "{}", "h", "PENDING", 0, 0, "", 0, "", "", "", "", 10, 10))
        assertEquals(listOf("OP-1"), dao.eligibleSyncOutbox(1000, 10).map { it.operationId })
        // The lease call returns how many rows it changed: 1 when the lease is taken.
        assertEquals(1, dao.leaseSyncOperation("OP-1", null, 2000, 1000))
        // Returns 0 because the lease taken above still holds at 1500.
        assertEquals(0, dao.leaseSyncOperation("OP-1", "other", 3000, 1500))
        assertEquals(1, dao.ackSyncOperation("OP-1", "OK", "{}", 1600))
        val acked = dao.syncOutboxById("OP-1")!!
        // After the ack, the lease fields are reset to an empty token and 0, and the state becomes
        // ACKED.
        assertEquals(listOf("ACKED", "", "0"), listOf(acked.state, acked.leaseToken, acked.leaseUntilEpochMs.toString()))
    }

    @Test
    fun version1DatabaseUpgradesTo28AndValidates() = runBlocking {
        // The file must carry the name WoloDatabase.get opens. Otherwise Room would create a new
        // database and no migration would run.
        val file = ctx.getDatabasePath("wolo_lite_android.db")
        file.parentFile?.mkdirs()
        // The raw SQLite API writes the version-1 schema without Room, so Room sees an old file to
        // upgrade.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            V1_TABLES.forEach(db::execSQL)
            // Values follow the V1 column order: id, profile, designation, base cents, type and
            // active.
            db.execSQL("INSERT INTO catalog_items VALUES ('ITEM-1', 'BOUTIQUE', 'Savon', 150, 'PRODUCT', 1)")
            // A sale movement with an unsigned quantity of 3, in the version-1 shape that has no
            // location or signed quantity.
            db.execSQL("INSERT INTO stock_movements VALUES ('M1', 'S1', 'ITEM-1', 'VENTE', 3, 5)")
            // Stamping user_version 1 makes Room apply every migration from 1 up to the current
            // version when the database opens.
            db.version = 1
        }
        // Room runs MIGRATION_1_2 .. MIGRATION_27_28, then validates every table against the entities.
        val dao = WoloDatabase.get(ctx).dao()
        val item = dao.catalogItemNow("ITEM-1")!!
        // The migration fills the new organization column with ORG-DEMO and copies the item id
        // into stockItemId.
        assertEquals(listOf("ORG-DEMO", "ITEM-1"), listOf(item.organizationCode, item.stockItemId))
        // The old VENTE movement of 3 becomes -3 at the default demo location, so the migrated
        // balance is negative.
        assertEquals(-3, dao.inventoryQuantityNow("ITEM-1", "ORG-DEMO::SITE-DEMO::MAIN"))
        // The migration also seeds the local cash payment method, linked to its cash account.
        assertEquals("ACC-CASH-LOCAL", dao.paymentMethodNow("PM-CASH-LOCAL")?.accountId)
    }

    /**
     * Each statement must match the version-1 schema exactly, indexes included. Room compares the
     * migrated result with the entities and fails on any difference.
     */
    private companion object {
        // The tables MIGRATION_1_2 and later migrations expect to exist at version 1.
        val V1_TABLES = listOf(
            "CREATE TABLE `catalog_items` (`id` TEXT NOT NULL, `profileCode` TEXT NOT NULL, `designation` TEXT NOT NULL, `baseUsdCents` INTEGER NOT NULL, `itemType` TEXT NOT NULL, `active` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `local_sales` (`id` TEXT NOT NULL, `idempotencyKey` TEXT NOT NULL, `profileCode` TEXT NOT NULL, `organizationCode` TEXT NOT NULL, `siteCode` TEXT NOT NULL, `operatorCode` TEXT NOT NULL, `currency` TEXT NOT NULL, `totalMinor` INTEGER NOT NULL, `fxSnapshot` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `syncState` TEXT NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `local_sale_lines` (`id` TEXT NOT NULL, `saleId` TEXT NOT NULL, `itemId` TEXT NOT NULL, `designation` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `unitAmountMinor` INTEGER NOT NULL, `lineAmountMinor` INTEGER NOT NULL, `currency` TEXT NOT NULL, `itemType` TEXT NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `local_payments` (`id` TEXT NOT NULL, `saleId` TEXT NOT NULL, `mode` TEXT NOT NULL, `amountMinor` INTEGER NOT NULL, `currency` TEXT NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `stock_movements` (`id` TEXT NOT NULL, `saleId` TEXT NOT NULL, `itemId` TEXT NOT NULL, `movementType` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE INDEX `index_stock_movements_saleId` ON `stock_movements` (`saleId`)",
            "CREATE INDEX `index_stock_movements_itemId` ON `stock_movements` (`itemId`)",
            "CREATE TABLE `specialized_context` (`id` TEXT NOT NULL, `saleId` TEXT NOT NULL, `profileCode` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `fx_rate_snapshots` (`id` TEXT NOT NULL, `saleId` TEXT NOT NULL, `currency` TEXT NOT NULL, `snapshot` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE INDEX `index_fx_rate_snapshots_saleId` ON `fx_rate_snapshots` (`saleId`)",
            "CREATE INDEX `index_fx_rate_snapshots_currency` ON `fx_rate_snapshots` (`currency`)",
            "CREATE TABLE `audit_events` (`id` TEXT NOT NULL, `eventType` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `message` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `outbox_events` (`id` TEXT NOT NULL, `eventType` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `idempotencyKey` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `state` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        )
    }
}
