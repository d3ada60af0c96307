/*
 * Defines the app's Room database: its entity list, its schema version and twenty-seven Migration
 * objects that step an existing file from version 1 up to 28, one version at a time. get() builds
 * one shared instance using double-checked locking. It registers every Migration so Room can chain
 * them by start and end version. It also adds an onCreate callback that reuses MIGRATION_21_22, so
 * fresh installs get the same change-tracking triggers as upgraded ones. Those triggers write rows
 * into transaction_outbox_markers inside SQLite whenever tracked transactional tables change,
 * without any Kotlin call.
 */
package com.lanvotro.lite.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * version must equal the end version of the last Migration passed to the builder in get(). When a
 * database is at a version with no migration path, Room throws on open, because this builder has
 * no destructive fallback. A fresh install runs no Migration chain: it creates tables from this
 * entity list, and the onCreate callback in get() then adds the 21→22 sync triggers. After an
 * upgrade, Room compares each listed entity's table (columns, types, NOT NULL,
 * primary key, indices) with the entity definition and fails on any mismatch, so migration SQL has
 * to reproduce the entity exactly.
 */
@Database(
    entities = [
        CatalogItemEntity::class,
        OpenOrderEntity::class,
        OpenOrderLineEntity::class,
        LocalCustomerEntity::class,
        LocalExpenseEntity::class,
        EndDayRecordEntity::class,
        NoticeboardNoteEntity::class,
        HotelLocalStayEntity::class,
        PharmacyLocalLotEntity::class,
        StationLocalReadingEntity::class,
        SchoolLocalFeeEntity::class,
        ClinicLocalActEntity::class,
        ActiveBusinessContextEntity::class,
        CatalogCategoryEntity::class,
        TaxDefinitionEntity::class,
        FinancialAccountEntity::class,
        LocalRoleEntity::class,
        LocalUserEntity::class,
        HotelRoomCategoryEntity::class,
        HotelRoomEntity::class,
        PaymentMethodEntity::class,
        InventoryLocationEntity::class,
        InventoryReconciliationEntity::class,
        InventoryTransferEntity::class,
        InventoryTransferLineEntity::class,
        CommercialWorkspaceConfigEntity::class,
        CommercialSalesScreenEntity::class,
        UnitOfMeasureEntity::class,
        VariantDimensionEntity::class,
        VariantValueEntity::class,
        VariantAssignmentEntity::class,
        CatalogBarcodeAliasEntity::class,
        HardwareDeviceEntity::class,
        HardwareRouteEntity::class,
        ReceiptConfigurationEntity::class,
        LocalRegisterEntity::class,
        ImmutableDayClosureEntity::class,
        DayClosureCurrencyTotalEntity::class,
        DayClosurePaymentTotalEntity::class,
        DayClosureTaxTotalEntity::class,
        DayClosureAdjustmentEntity::class,
        DeliveryDriverEntity::class,
        DeliveryMethodEntity::class,
        DeliveryPackagingEntity::class,
        RestaurantProductionConfigEntity::class,
        RestaurantProductionSectorEntity::class,
        RestaurantItemProductionRouteEntity::class,
        RestaurantKitchenTicketEntity::class,
        RestaurantKitchenTicketLineEntity::class,
        RegisterShiftEntity::class,
        RegisterReportEntity::class,
        RegisterReportCurrencyTotalEntity::class,
        RegisterReportItemTotalEntity::class,
        SalesAllocationRuleEntity::class,
        RegisterReportAllocationEntity::class,
        SyncOutboxOperationEntity::class,
        SyncInboxAppliedEntity::class,
        SyncCursorEntity::class,
        SyncEntityVersionEntity::class,
        TransactionOutboxMarkerEntity::class,
        SaleCancellationEntity::class,
        ControlReportingConfigEntity::class,
        CatalogItemMediaEntity::class,
        RestaurantZoneEntity::class,
        RestaurantTableEntity::class,
        SaleEntity::class,
        SaleLineEntity::class,
        PaymentEntity::class,
        StockMovementEntity::class,
        SpecializedContextEntity::class,
        FxRateSnapshotEntity::class,
        AuditEventEntity::class,
        OutboxEventEntity::class,
        SaleReceiptSnapshotEntity::class,
        CurrencyDefinitionEntity::class,
        SiteDefinitionEntity::class,
        PackagingDefinitionEntity::class,
    ],
    version = 28,
    exportSchema = true
)
/**
 * Room generates the concrete subclass at build time, and get() returns an instance of it. A new
 * entity added to the list without a Migration that creates its table still works on fresh
 * installs, because Room creates every table there. An upgraded database fails validation on first
 * open in that case, so both the fresh-install path and the upgrade path need exercising after any
 * schema change.
 */
abstract class WoloDatabase : RoomDatabase() {
    // This is the single DAO for every table in the entity list. Room implements this abstract
    // getter in the generated subclass, so callers reach it through the instance returned by
    // get().
    abstract fun dao(): WoloDao

    // Holds the shared instance and all Migration objects. The migrations are plain vals created
    // when the companion is initialised. Their order in this block has no effect: Room picks each
    // step by its start and end version, which is why MIGRATION_21_22 can appear before
    // MIGRATION_20_21 and MIGRATION_1_2.
    companion object {
        /**
         * The field is volatile so that threads reading it on the lock-free path in get() see a
         * fully published instance. It is written only inside the synchronized block, once, by the
         * thread that builds the database.
         */
        @Volatile
        private var instance: WoloDatabase? = null
        /**
         * Adds transaction_outbox_markers and the triggers that write to it. Inserts into
         * expenses, stock movements, reconciliations, register reports, day closures and end-day
         * records are marked as APPEND. Transfers and register shifts are marked as UPSERT on
         * insert and on updates that name listed columns. Inserts, updates and deletes on transfer
         * lines, and on report or closure total, allocation and adjustment rows, mark the parent
         * transfer, report or closure. Delete triggers read OLD because NEW does not exist there.
         */
        private val MIGRATION_21_22 = object : Migration(21, 22) {
            // Creates the marker table, then its two indexes, then the triggers. The onCreate
            // callback in get() also calls this method, on a freshly created schema where the
            // table and indexes already exist; there the IF NOT EXISTS guards turn those
            // statements into no-ops. Each trigger's ON table must exist when the trigger is
            // created, which holds on both paths. Triggers also use IF NOT EXISTS, so editing a
            // trigger body here only affects databases that lack that trigger. Databases already
            // past version 22 keep the old body.
            override fun migrate(db: SupportSQLiteDatabase) {
                // The table holds one row per tracked entity, keyed by (entityType, entityId), so
                // repeated changes to one entity overwrite a single marker instead of adding rows.
                // All eleven columns are NOT NULL with no default, so every trigger supplies every
                // value and wraps each looked-up value in COALESCE. A NULL reaching any column
                // makes REPLACE fall back to ABORT, which aborts the insert, update or delete that
                // fired the trigger.
                db.execSQL("CREATE TABLE IF NOT EXISTS `transaction_outbox_markers` (`entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `organizationId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `actorUserId` TEXT NOT NULL, `operationType` TEXT NOT NULL, `state` TEXT NOT NULL, `changedAtEpochMs` INTEGER NOT NULL, `lastOperationId` TEXT NOT NULL, `lastError` TEXT NOT NULL, PRIMARY KEY(`entityType`, `entityId`))")
                // This index serves lookups that filter markers by state and order or bound them
                // by changedAtEpochMs. The triggers set changedAtEpochMs to strftime('%s','now')
                // times 1000, so it has whole-second resolution: the value always ends in 000, and
                // two changes within the same second share it and cannot be ordered by this
                // column.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transaction_outbox_markers_state_changedAtEpochMs` ON `transaction_outbox_markers` (`state`, `changedAtEpochMs`)")
                // This index serves lookups scoped by organizationId, siteId and state. Scope
                // comes from the changed row's own organizationCode and siteCode where it has
                // them. Otherwise it is looked up: stock movements via inventory_locations and
                // then local_sales, transfers and reconciliations via their location, child rows
                // via their parent. When every lookup fails, __UNRESOLVED__ is stored. For shift
                // updates the actor is closedByOperatorCode, or openedByOperatorCode when that is
                // empty, so closedBy '' with openedBy 'OP1' gives 'OP1'.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transaction_outbox_markers_organizationId_siteId_state` ON `transaction_outbox_markers` (`organizationId`, `siteId`, `state`)")
                // Each string is one CREATE TRIGGER statement, and execSQL runs one statement per
                // call, so the semicolons inside BEGIN…END stay within a single call. Every
                // trigger does an INSERT OR REPLACE: generation becomes the existing marker's
                // generation plus one, or 1 when there is none, state resets to PENDING, and
                // lastOperationId and lastError reset to empty. Example: insert transfer T gives
                // generation 1, inserting a line of T gives 2, updating T's status gives 3. A
                // rolled-back write leaves no marker.
                listOf(
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_expense_ai\nAFTER INSERT ON local_expenses\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'EXPENSE',\nNEW.id,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='EXPENSE' AND entityId=NEW.id),1),\nCOALESCE(NEW.organizationCode,'__UNRESOLVED__'),\nCOALESCE(NEW.siteCode,'__UNRESOLVED__'),\nCOALESCE('',''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_stock_movement_ai\nAFTER INSERT ON stock_movements\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'STOCK_MOVEMENT',\nNEW.id,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='STOCK_MOVEMENT' AND entityId=NEW.id),1),\nCOALESCE(COALESCE((SELECT organizationCode FROM inventory_locations WHERE id=NEW.locationId LIMIT 1),(SELECT organizationCode FROM local_sales WHERE id=NEW.saleId LIMIT 1)),'__UNRESOLVED__'),\nCOALESCE(COALESCE((SELECT siteCode FROM inventory_locations WHERE id=NEW.locationId LIMIT 1),(SELECT siteCode FROM local_sales WHERE id=NEW.saleId LIMIT 1)),'__UNRESOLVED__'),\nCOALESCE('',''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_transfer_ai\nAFTER INSERT ON inventory_transfers\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'INVENTORY_TRANSFER',\nNEW.id,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='INVENTORY_TRANSFER' AND entityId=NEW.id),1),\nCOALESCE((SELECT organizationCode FROM inventory_locations WHERE id=NEW.fromLocationId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM inventory_locations WHERE id=NEW.fromLocationId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE(NEW.operatorCode,''),\n'UPSERT',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_transfer_au\nAFTER UPDATE OF status,note,operatorCode,updatedAtEpochMs ON inventory_transfers\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'INVENTORY_TRANSFER',\nNEW.id,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='INVENTORY_TRANSFER' AND entityId=NEW.id),1),\nCOALESCE((SELECT organizationCode FROM inventory_locations WHERE id=NEW.fromLocationId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM inventory_locations WHERE id=NEW.fromLocationId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE(NEW.operatorCode,''),\n'UPSERT',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_transfer_line_ai\nAFTER INSERT ON inventory_transfer_lines\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'INVENTORY_TRANSFER',\nNEW.transferId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='INVENTORY_TRANSFER' AND entityId=NEW.transferId),1),\nCOALESCE((SELECT l.organizationCode FROM inventory_transfers t JOIN inventory_locations l ON l.id=t.fromLocationId WHERE t.id=NEW.transferId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT l.siteCode FROM inventory_transfers t JOIN inventory_locations l ON l.id=t.fromLocationId WHERE t.id=NEW.transferId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM inventory_transfers WHERE id=NEW.transferId LIMIT 1),''),\n'UPSERT',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_transfer_line_au\nAFTER UPDATE ON inventory_transfer_lines\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'INVENTORY_TRANSFER',\nNEW.transferId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='INVENTORY_TRANSFER' AND entityId=NEW.transferId),1),\nCOALESCE((SELECT l.organizationCode FROM inventory_transfers t JOIN inventory_locations l ON l.id=t.fromLocationId WHERE t.id=NEW.transferId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT l.siteCode FROM inventory_transfers t JOIN inventory_locations l ON l.id=t.fromLocationId WHERE t.id=NEW.transferId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM inventory_transfers WHERE id=NEW.transferId LIMIT 1),''),\n'UPSERT',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_transfer_line_ad\nAFTER DELETE ON inventory_transfer_lines\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'INVENTORY_TRANSFER',\nOLD.transferId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='INVENTORY_TRANSFER' AND entityId=OLD.transferId),1),\nCOALESCE((SELECT l.organizationCode FROM inventory_transfers t JOIN inventory_locations l ON l.id=t.fromLocationId WHERE t.id=OLD.transferId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT l.siteCode FROM inventory_transfers t JOIN inventory_locations l ON l.id=t.fromLocationId WHERE t.id=OLD.transferId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM inventory_transfers WHERE id=OLD.transferId LIMIT 1),''),\n'UPSERT',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_reconciliation_ai\nAFTER INSERT ON inventory_reconciliations\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'INVENTORY_RECONCILIATION',\nNEW.id,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='INVENTORY_RECONCILIATION' AND entityId=NEW.id),1),\nCOALESCE((SELECT organizationCode FROM inventory_locations WHERE id=NEW.locationId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM inventory_locations WHERE id=NEW.locationId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE(NEW.operatorCode,''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_shift_ai\nAFTER INSERT ON register_shifts\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'REGISTER_SHIFT',\nNEW.id,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='REGISTER_SHIFT' AND entityId=NEW.id),1),\nCOALESCE(NEW.organizationCode,'__UNRESOLVED__'),\nCOALESCE(NEW.siteCode,'__UNRESOLVED__'),\nCOALESCE(NEW.openedByOperatorCode,''),\n'UPSERT',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_shift_au\nAFTER UPDATE OF status,closedAtEpochMs,closedByOperatorCode,closedByOperatorNameSnapshot,note ON register_shifts\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'REGISTER_SHIFT',\nNEW.id,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='REGISTER_SHIFT' AND entityId=NEW.id),1),\nCOALESCE(NEW.organizationCode,'__UNRESOLVED__'),\nCOALESCE(NEW.siteCode,'__UNRESOLVED__'),\nCOALESCE(COALESCE(NULLIF(NEW.closedByOperatorCode,''),NEW.openedByOperatorCode),''),\n'UPSERT',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_report_ai\nAFTER INSERT ON register_reports\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'REGISTER_REPORT',\nNEW.id,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='REGISTER_REPORT' AND entityId=NEW.id),1),\nCOALESCE(NEW.organizationCode,'__UNRESOLVED__'),\nCOALESCE(NEW.siteCode,'__UNRESOLVED__'),\nCOALESCE(NEW.operatorCode,''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_register_report_currency_totals_ai\nAFTER INSERT ON register_report_currency_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'REGISTER_REPORT',\nNEW.reportId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='REGISTER_REPORT' AND entityId=NEW.reportId),1),\nCOALESCE((SELECT organizationCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_register_report_currency_totals_au\nAFTER UPDATE ON register_report_currency_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'REGISTER_REPORT',\nNEW.reportId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='REGISTER_REPORT' AND entityId=NEW.reportId),1),\nCOALESCE((SELECT organizationCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_register_report_currency_totals_ad\nAFTER DELETE ON register_report_currency_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'REGISTER_REPORT',\nOLD.reportId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='REGISTER_REPORT' AND entityId=OLD.reportId),1),\nCOALESCE((SELECT organizationCode FROM register_reports WHERE id=OLD.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM register_reports WHERE id=OLD.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM register_reports WHERE id=OLD.reportId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_register_report_item_totals_ai\nAFTER INSERT ON register_report_item_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'REGISTER_REPORT',\nNEW.reportId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='REGISTER_REPORT' AND entityId=NEW.reportId),1),\nCOALESCE((SELECT organizationCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_register_report_item_totals_au\nAFTER UPDATE ON register_report_item_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'REGISTER_REPORT',\nNEW.reportId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='REGISTER_REPORT' AND entityId=NEW.reportId),1),\nCOALESCE((SELECT organizationCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_register_report_item_totals_ad\nAFTER DELETE ON register_report_item_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'REGISTER_REPORT',\nOLD.reportId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='REGISTER_REPORT' AND entityId=OLD.reportId),1),\nCOALESCE((SELECT organizationCode FROM register_reports WHERE id=OLD.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM register_reports WHERE id=OLD.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM register_reports WHERE id=OLD.reportId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_register_report_allocations_ai\nAFTER INSERT ON register_report_allocations\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'REGISTER_REPORT',\nNEW.reportId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='REGISTER_REPORT' AND entityId=NEW.reportId),1),\nCOALESCE((SELECT organizationCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_register_report_allocations_au\nAFTER UPDATE ON register_report_allocations\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'REGISTER_REPORT',\nNEW.reportId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='REGISTER_REPORT' AND entityId=NEW.reportId),1),\nCOALESCE((SELECT organizationCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM register_reports WHERE id=NEW.reportId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_register_report_allocations_ad\nAFTER DELETE ON register_report_allocations\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'REGISTER_REPORT',\nOLD.reportId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='REGISTER_REPORT' AND entityId=OLD.reportId),1),\nCOALESCE((SELECT organizationCode FROM register_reports WHERE id=OLD.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM register_reports WHERE id=OLD.reportId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM register_reports WHERE id=OLD.reportId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_closure_ai\nAFTER INSERT ON immutable_day_closures\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nNEW.id,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=NEW.id),1),\nCOALESCE(NEW.organizationCode,'__UNRESOLVED__'),\nCOALESCE(NEW.siteCode,'__UNRESOLVED__'),\nCOALESCE(NEW.operatorCode,''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_day_closure_currency_totals_ai\nAFTER INSERT ON day_closure_currency_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nNEW.closureId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=NEW.closureId),1),\nCOALESCE((SELECT organizationCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_day_closure_currency_totals_au\nAFTER UPDATE ON day_closure_currency_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nNEW.closureId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=NEW.closureId),1),\nCOALESCE((SELECT organizationCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_day_closure_currency_totals_ad\nAFTER DELETE ON day_closure_currency_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nOLD.closureId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=OLD.closureId),1),\nCOALESCE((SELECT organizationCode FROM immutable_day_closures WHERE id=OLD.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM immutable_day_closures WHERE id=OLD.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM immutable_day_closures WHERE id=OLD.closureId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_day_closure_payment_totals_ai\nAFTER INSERT ON day_closure_payment_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nNEW.closureId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=NEW.closureId),1),\nCOALESCE((SELECT organizationCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_day_closure_payment_totals_au\nAFTER UPDATE ON day_closure_payment_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nNEW.closureId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=NEW.closureId),1),\nCOALESCE((SELECT organizationCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_day_closure_payment_totals_ad\nAFTER DELETE ON day_closure_payment_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nOLD.closureId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=OLD.closureId),1),\nCOALESCE((SELECT organizationCode FROM immutable_day_closures WHERE id=OLD.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM immutable_day_closures WHERE id=OLD.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM immutable_day_closures WHERE id=OLD.closureId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_day_closure_tax_totals_ai\nAFTER INSERT ON day_closure_tax_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nNEW.closureId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=NEW.closureId),1),\nCOALESCE((SELECT organizationCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_day_closure_tax_totals_au\nAFTER UPDATE ON day_closure_tax_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nNEW.closureId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=NEW.closureId),1),\nCOALESCE((SELECT organizationCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_day_closure_tax_totals_ad\nAFTER DELETE ON day_closure_tax_totals\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nOLD.closureId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=OLD.closureId),1),\nCOALESCE((SELECT organizationCode FROM immutable_day_closures WHERE id=OLD.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM immutable_day_closures WHERE id=OLD.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM immutable_day_closures WHERE id=OLD.closureId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_day_closure_adjustments_ai\nAFTER INSERT ON day_closure_adjustments\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nNEW.closureId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=NEW.closureId),1),\nCOALESCE((SELECT organizationCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_day_closure_adjustments_au\nAFTER UPDATE ON day_closure_adjustments\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nNEW.closureId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=NEW.closureId),1),\nCOALESCE((SELECT organizationCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM immutable_day_closures WHERE id=NEW.closureId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_day_closure_adjustments_ad\nAFTER DELETE ON day_closure_adjustments\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'DAY_CLOSURE',\nOLD.closureId,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='DAY_CLOSURE' AND entityId=OLD.closureId),1),\nCOALESCE((SELECT organizationCode FROM immutable_day_closures WHERE id=OLD.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT siteCode FROM immutable_day_closures WHERE id=OLD.closureId LIMIT 1),'__UNRESOLVED__'),\nCOALESCE((SELECT operatorCode FROM immutable_day_closures WHERE id=OLD.closureId LIMIT 1),''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                    "CREATE TRIGGER IF NOT EXISTS trg_tx_end_day_ai\nAFTER INSERT ON end_day_records\nBEGIN\nINSERT OR REPLACE INTO transaction_outbox_markers\n(entityType,entityId,generation,organizationId,siteId,actorUserId,operationType,state,changedAtEpochMs,lastOperationId,lastError)\nVALUES(\n'END_DAY_RECORD',\nNEW.id,\nCOALESCE((SELECT generation+1 FROM transaction_outbox_markers WHERE entityType='END_DAY_RECORD' AND entityId=NEW.id),1),\nCOALESCE(NEW.organizationCode,'__UNRESOLVED__'),\nCOALESCE(NEW.siteCode,'__UNRESOLVED__'),\nCOALESCE('',''),\n'APPEND',\n'PENDING',\n(CAST(strftime('%s','now') AS INTEGER) * 1000),\n'',\n''\n);\nEND;",
                ).forEach(db::execSQL)
            }
        }
        /**
         * Adds three definition tables and seeds none of them, so they are empty after this step.
         * currency_definitions is unique on code across the whole table. Sites and packagings are
         * unique only within an organizationCode, so the same code may repeat under different
         * organizations.
         */
        private val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // minorUnit and active are INTEGER NOT NULL. active holds a Kotlin Boolean as 0 or
                // 1, which is how Room stores Boolean fields.
                db.execSQL("CREATE TABLE IF NOT EXISTS `currency_definitions` (`id` TEXT NOT NULL, `code` TEXT NOT NULL, `name` TEXT NOT NULL, `symbol` TEXT NOT NULL, `minorUnit` INTEGER NOT NULL, `active` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // Unique on code alone. A second currency with an existing code fails under the
                // default ABORT conflict rule, or is skipped or replaced when the insert uses
                // IGNORE or REPLACE.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_currency_definitions_code` ON `currency_definitions` (`code`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `site_definitions` (`id` TEXT NOT NULL, `organizationCode` TEXT NOT NULL, `code` TEXT NOT NULL, `name` TEXT NOT NULL, `active` INTEGER NOT NULL, `isDefault` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // A second site with the same organizationCode and code is rejected. isDefault has
                // no index or constraint here, so any one-default-site-per-organization rule has
                // to be kept by whatever writes this table.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_site_definitions_organizationCode_code` ON `site_definitions` (`organizationCode`, `code`)")
                // quantityInBaseUnits is REAL, so a packaging can hold a fractional count of its
                // base unit, such as 0.5 of a KG. The per-item baseQuantityPerSaleUnit on
                // catalog_items is INTEGER instead.
                db.execSQL("CREATE TABLE IF NOT EXISTS `packaging_definitions` (`id` TEXT NOT NULL, `organizationCode` TEXT NOT NULL, `code` TEXT NOT NULL, `name` TEXT NOT NULL, `baseUomCode` TEXT NOT NULL, `quantityInBaseUnits` REAL NOT NULL, `active` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_packaging_definitions_organizationCode_code` ON `packaging_definitions` (`organizationCode`, `code`)")
            }
        }


        /**
         * barcode is added without NOT NULL, so it is nullable and every existing item gets NULL.
         * MIGRATION_10_11 later copies barcodes into catalog_barcode_aliases and skips both NULL
         * and whitespace-only values.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN barcode TEXT")
            }
        }

        /**
         * Creates open_orders keyed by contextKey rather than a generated id, so there is at most
         * one open order per context key, and writing another with the same key conflicts with it.
         * Lines live in open_order_lines with an indexed orderId but no FOREIGN KEY clause. SQLite
         * therefore neither cascades order deletes to lines nor rejects lines whose orderId
         * matches nothing.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // totalMinor and itemCount are stored on the order row itself. They are whatever
                // the writer last set; SQLite does not compute them from open_order_lines.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `open_orders` (
                        `contextKey` TEXT NOT NULL,
                        `profileCode` TEXT NOT NULL,
                        `contextType` TEXT NOT NULL,
                        `contextRef` TEXT NOT NULL,
                        `contextLabel` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `currency` TEXT NOT NULL,
                        `totalMinor` INTEGER NOT NULL,
                        `itemCount` INTEGER NOT NULL,
                        `specializedPayloadJson` TEXT NOT NULL,
                        `note` TEXT NOT NULL,
                        `checkoutIdempotencyKey` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`contextKey`)
                    )
                    """.trimIndent()
                )
                // This index serves listing a profile's orders by status. Because profileCode is
                // its leading column, it also serves queries that filter on profileCode alone.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_open_orders_profileCode_status` ON `open_orders` (`profileCode`, `status`)")
                // Lets one profile's orders be read in updatedAtEpochMs order straight from the
                // index, with no separate sort step.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_open_orders_profileCode_updatedAtEpochMs` ON `open_orders` (`profileCode`, `updatedAtEpochMs`)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `open_order_lines` (
                        `id` TEXT NOT NULL,
                        `orderId` TEXT NOT NULL,
                        `itemId` TEXT NOT NULL,
                        `quantity` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Indexes orderId, so reading or deleting all lines of one order touches only that
                // order's entries instead of scanning the table.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_open_order_lines_orderId` ON `open_order_lines` (`orderId`)")
            }
        }

        /**
         * Creates four per-site tables: customers, expenses, end-day records and noticeboard
         * notes. Each has a TEXT id primary key and a non-unique index led by organizationCode and
         * siteCode, so queries that fix both codes can use it. Later steps extend two of them:
         * local_expenses gains accountId and registerCode, and local_customers gains customerCode
         * with more indexes.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `local_customers` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `phone` TEXT NOT NULL,
                        `email` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `active` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // The index is non-unique, so two customers with the same name at one site are
                // allowed. MIGRATION_15_16 later adds a customerCode that is unique per
                // organization and site.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_customers_organizationCode_siteCode_name` ON `local_customers` (`organizationCode`, `siteCode`, `name`)")

                // Money is an INTEGER count of minor units next to a currency code, so no REAL
                // rounding enters amounts. For a two-decimal currency, amountMinor 1500 is 15.00.
                // Inserts here are marked by trg_tx_expense_ai from MIGRATION_21_22.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `local_expenses` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `label` TEXT NOT NULL,
                        `category` TEXT NOT NULL,
                        `amountMinor` INTEGER NOT NULL,
                        `currency` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // The index ends in createdAtEpochMs, so a time-range query for one site reads one
                // contiguous stretch of it.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_expenses_organizationCode_siteCode_createdAtEpochMs` ON `local_expenses` (`organizationCode`, `siteCode`, `createdAtEpochMs`)")

                // salesMinor, expenseMinor and expectedCashMinor are stored as written. Nothing in
                // this schema derives them from sales or expenses. Inserts here are marked by
                // trg_tx_end_day_ai from MIGRATION_21_22.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `end_day_records` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `currency` TEXT NOT NULL,
                        `salesMinor` INTEGER NOT NULL,
                        `expenseMinor` INTEGER NOT NULL,
                        `expectedCashMinor` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Same layout as the expense index: site first, then createdAtEpochMs, for
                // per-site time ranges.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_end_day_records_organizationCode_siteCode_createdAtEpochMs` ON `end_day_records` (`organizationCode`, `siteCode`, `createdAtEpochMs`)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `noticeboard_notes` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `title` TEXT NOT NULL,
                        `body` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Notes are read per site by creation time through this non-unique index.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_noticeboard_notes_organizationCode_siteCode_createdAtEpochMs` ON `noticeboard_notes` (`organizationCode`, `siteCode`, `createdAtEpochMs`)")
            }
        }

        /**
         * Adds five tables for specialised activities, all scoped by organizationCode and siteCode
         * and none seeded. Each index continues past the two scope columns with that table's own
         * lookup fields. Room, lot, pump, student and patient values are plain TEXT with no link
         * to any other table.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // status is free TEXT with no CHECK constraint, so SQLite accepts any value.
                // folioMinor is an INTEGER minor-unit amount tied to the row's own currency
                // column.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `hotel_local_stays` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `roomCode` TEXT NOT NULL,
                        `guestName` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `folioMinor` INTEGER NOT NULL,
                        `currency` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // With organizationCode, siteCode, roomCode and status as leading columns, finding
                // one room's stays in a given status uses the whole index.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_hotel_local_stays_organizationCode_siteCode_roomCode_status` ON `hotel_local_stays` (`organizationCode`, `siteCode`, `roomCode`, `status`)")

                // expiryEpochMs is an INTEGER of epoch milliseconds, so an expiry check is a plain
                // numeric comparison in SQL.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `pharmacy_local_lots` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `productName` TEXT NOT NULL,
                        `lotCode` TEXT NOT NULL,
                        `expiryEpochMs` INTEGER NOT NULL,
                        `quantity` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Non-unique, so the same lot code may appear on several rows for one product at
                // one site.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_pharmacy_local_lots_organizationCode_siteCode_productName_lotCode` ON `pharmacy_local_lots` (`organizationCode`, `siteCode`, `productName`, `lotCode`)")

                // openingIndex, closingIndex and liters are all REAL and stored independently. SQL
                // does not tie liters to the difference of the two index values, so each row holds
                // whatever the writer computed.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `station_local_readings` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `pumpCode` TEXT NOT NULL,
                        `productLabel` TEXT NOT NULL,
                        `openingIndex` REAL NOT NULL,
                        `closingIndex` REAL NOT NULL,
                        `liters` REAL NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_station_local_readings_organizationCode_siteCode_pumpCode_createdAtEpochMs` ON `station_local_readings` (`organizationCode`, `siteCode`, `pumpCode`, `createdAtEpochMs`)")

                // paid is a 0/1 INTEGER. period is free TEXT, so matching a period in queries is
                // an exact string comparison.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `school_local_fees` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `studentName` TEXT NOT NULL,
                        `className` TEXT NOT NULL,
                        `period` TEXT NOT NULL,
                        `amountMinor` INTEGER NOT NULL,
                        `currency` TEXT NOT NULL,
                        `paid` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Index order lets one student's fees at a site be filtered by period.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_school_local_fees_organizationCode_siteCode_studentName_period` ON `school_local_fees` (`organizationCode`, `siteCode`, `studentName`, `period`)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `clinic_local_acts` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `patientName` TEXT NOT NULL,
                        `actLabel` TEXT NOT NULL,
                        `payer` TEXT NOT NULL,
                        `amountMinor` INTEGER NOT NULL,
                        `currency` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Lets one patient's acts at a site be listed by creation time.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_clinic_local_acts_organizationCode_siteCode_patientName_createdAtEpochMs` ON `clinic_local_acts` (`organizationCode`, `siteCode`, `patientName`, `createdAtEpochMs`)")
            }
        }

        /**
         * Adds active_business_contexts. The unique index on (organizationCode, siteCode,
         * profileCode) allows one row per profile per site. Storing a new context for the same
         * profile has to update or replace the existing row; a plain insert under a different id
         * fails with a constraint error.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `active_business_contexts` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `profileCode` TEXT NOT NULL,
                        `contextType` TEXT NOT NULL,
                        `contextRef` TEXT NOT NULL,
                        `contextLabel` TEXT NOT NULL,
                        `payloadJson` TEXT NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_active_business_contexts_organizationCode_siteCode_profileCode` ON `active_business_contexts` (`organizationCode`, `siteCode`, `profileCode`)")
            }
        }

        /**
         * Adds scope and financial columns to existing tables, then six new reference tables.
         * SQLite rejects ADD COLUMN with NOT NULL unless a non-null DEFAULT is given, which is why
         * every added column carries one. Existing rows take those defaults, so every catalog item
         * present before this step lands under ORG-DEMO and SITE-DEMO.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Scope + financial columns on existing trade tables.
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN organizationCode TEXT NOT NULL DEFAULT 'ORG-DEMO'")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN siteCode TEXT NOT NULL DEFAULT 'SITE-DEMO'")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN categoryId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN taxId TEXT NOT NULL DEFAULT ''")
                // stockTracked defaults to 1, so every item that existed before this step is
                // flagged as stock-tracked.
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN stockTracked INTEGER NOT NULL DEFAULT 1")

                // The four tax columns start empty or 0 on existing lines. Old lines therefore
                // carry no tax id, a 0 rate and 0 tax, and net is filled from the line amount just
                // below.
                db.execSQL("ALTER TABLE local_sale_lines ADD COLUMN taxId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE local_sale_lines ADD COLUMN taxRateBps INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_sale_lines ADD COLUMN taxAmountMinor INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_sale_lines ADD COLUMN netAmountMinor INTEGER NOT NULL DEFAULT 0")
                // Every pre-existing line still holds the default 0 just added, so all of them
                // match and take lineAmountMinor. For example, a line of 2400 gets netAmountMinor
                // 2400 with taxAmountMinor 0. A line whose amount is itself 0 stays 0 either way.
                db.execSQL("UPDATE local_sale_lines SET netAmountMinor = lineAmountMinor WHERE netAmountMinor = 0")

                // Existing payments get an empty accountId. This column has no link to
                // financial_accounts at the SQL level.
                db.execSQL("ALTER TABLE local_payments ADD COLUMN accountId TEXT NOT NULL DEFAULT ''")

                // Every existing movement is labelled with the default sourceType SALE, whatever
                // actually created it.
                db.execSQL("ALTER TABLE stock_movements ADD COLUMN sourceType TEXT NOT NULL DEFAULT 'SALE'")
                db.execSQL("ALTER TABLE stock_movements ADD COLUMN sourceRef TEXT NOT NULL DEFAULT ''")
                // The column was just added, so every row still holds its default and takes saleId
                // as sourceRef: a movement of sale S1 gets sourceRef S1. Run before any other
                // writes, this touches all existing movements.
                db.execSQL("UPDATE stock_movements SET sourceRef = saleId WHERE sourceRef = ''")

                // Expenses get the same accountId column as payments, empty for old rows.
                db.execSQL("ALTER TABLE local_expenses ADD COLUMN accountId TEXT NOT NULL DEFAULT ''")

                // Catalog categories (per profile).
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `catalog_categories` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `profileCode` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Category names are unique within one organization, site and profile, so the same
                // name can exist once under each profile.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_catalog_categories_organizationCode_siteCode_profileCode_name` ON `catalog_categories` (`organizationCode`, `siteCode`, `profileCode`, `name`)")

                // Tax definitions.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `tax_definitions` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `rateBps` INTEGER NOT NULL,
                        `priceMode` TEXT NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Tax names are unique per site. rateBps is an INTEGER and priceMode free TEXT,
                // with no constraint on either.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tax_definitions_organizationCode_siteCode_name` ON `tax_definitions` (`organizationCode`, `siteCode`, `name`)")

                // Financial accounts.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `financial_accounts` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `accountType` TEXT NOT NULL,
                        `currencyScope` TEXT NOT NULL,
                        `isDefault` INTEGER NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Account codes are unique per site. The seeds in MIGRATION_7_8 and
                // MIGRATION_13_14 use INSERT OR IGNORE, which also skips a seed whose code already
                // exists under ORG-DEMO/SITE-DEMO, because a unique-index conflict counts as a
                // conflict for IGNORE.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_financial_accounts_organizationCode_siteCode_code` ON `financial_accounts` (`organizationCode`, `siteCode`, `code`)")

                // Rôles locaux.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `local_roles` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `permissionsCsv` TEXT NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Role names are unique per site. Permissions are held in the single TEXT column
                // permissionsCsv, so SQL cannot index or join on one permission.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_roles_organizationCode_siteCode_name` ON `local_roles` (`organizationCode`, `siteCode`, `name`)")

                // Utilisateurs locaux.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `local_users` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `username` TEXT NOT NULL,
                        `displayName` TEXT NOT NULL,
                        `roleId` TEXT NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Usernames are unique per organization and site, so one username may exist at two
                // sites of the same organization. roleId is plain TEXT with no FOREIGN KEY to
                // local_roles.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_users_organizationCode_siteCode_username` ON `local_users` (`organizationCode`, `siteCode`, `username`)")

                // Hôtel : catégories + chambres structurées.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `hotel_room_categories` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `defaultRateMinor` INTEGER NOT NULL,
                        `currency` TEXT NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Category names are unique per site. defaultRateMinor is an INTEGER minor-unit
                // amount in the row's own currency.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_hotel_room_categories_organizationCode_siteCode_name` ON `hotel_room_categories` (`organizationCode`, `siteCode`, `name`)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `hotel_rooms` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `roomCategoryId` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Room codes are unique per site. roomCategoryId matches hotel_room_categories
                // only by value; there is no FOREIGN KEY, so removing a category does not touch
                // its rooms.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_hotel_rooms_organizationCode_siteCode_code` ON `hotel_rooms` (`organizationCode`, `siteCode`, `code`)")
            }
        }

        /**
         * Adds payment-breakdown columns to sales, lines and payments, creates payment_methods,
         * and seeds two accounts and two methods for ORG-DEMO/SITE-DEMO. The seeds use fixed ids
         * with INSERT OR IGNORE. A row already present under the same id keeps its own values, and
         * running the inserts again adds nothing.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // netTotalMinor and taxTotalMinor start at 0 on every existing sale. The final
                // UPDATE in this migration then copies totalMinor into the net column.
                db.execSQL("ALTER TABLE local_sales ADD COLUMN netTotalMinor INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_sales ADD COLUMN taxTotalMinor INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_sales ADD COLUMN paymentMethodCode TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE local_sales ADD COLUMN paymentAccountId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE local_sale_lines ADD COLUMN taxNameSnapshot TEXT NOT NULL DEFAULT ''")
                // Existing payments get an empty paymentMethodId. The value is not linked to
                // payment_methods by any constraint.
                db.execSQL("ALTER TABLE local_payments ADD COLUMN paymentMethodId TEXT NOT NULL DEFAULT ''")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `payment_methods` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `methodType` TEXT NOT NULL,
                        `accountId` TEXT NOT NULL,
                        `isDefault` INTEGER NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Method codes are unique per site. Each method names its account through
                // accountId, with no FOREIGN KEY.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_payment_methods_organizationCode_siteCode_code` ON `payment_methods` (`organizationCode`, `siteCode`, `code`)")

                // The accounts are inserted before the methods that name them, so after this step
                // each seeded method's accountId matches an account row. Both seeded accounts use
                // currencyScope MULTI.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO financial_accounts
                    (id, organizationCode, siteCode, code, name, accountType, currencyScope, isDefault, active, createdAtEpochMs)
                    VALUES
                    ('ACC-CASH-LOCAL', 'ORG-DEMO', 'SITE-DEMO', 'CAISSE', 'Caisse locale', 'RECEIPT', 'MULTI', 1, 1, 0)
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO financial_accounts
                    (id, organizationCode, siteCode, code, name, accountType, currencyScope, isDefault, active, createdAtEpochMs)
                    VALUES
                    ('ACC-MOBILE-LOCAL', 'ORG-DEMO', 'SITE-DEMO', 'MOBILE', 'Mobile Money local', 'MOBILE', 'MULTI', 0, 1, 0)
                    """.trimIndent()
                )
                // The cash method is seeded with isDefault 1 and the mobile method below with 0.
                // Among these seeds only one method is default, but other rows could exist.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO payment_methods
                    (id, organizationCode, siteCode, code, name, methodType, accountId, isDefault, active, createdAtEpochMs)
                    VALUES
                    ('PM-CASH-LOCAL', 'ORG-DEMO', 'SITE-DEMO', 'CASH', 'Espèces', 'CASH', 'ACC-CASH-LOCAL', 1, 1, 0)
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO payment_methods
                    (id, organizationCode, siteCode, code, name, methodType, accountId, isDefault, active, createdAtEpochMs)
                    VALUES
                    ('PM-MOBILE-LOCAL', 'ORG-DEMO', 'SITE-DEMO', 'MOBILE', 'Mobile Money', 'MOBILE', 'ACC-MOBILE-LOCAL', 0, 1, 0)
                    """.trimIndent()
                )

                // Only sales where both new columns are still 0 are touched, which right after the
                // ALTERs above is every existing sale. A sale with totalMinor 3000 ends with
                // netTotalMinor 3000 and taxTotalMinor 0, so old sales carry no tax.
                db.execSQL(
                    "UPDATE local_sales SET netTotalMinor = totalMinor WHERE netTotalMinor = 0 AND taxTotalMinor = 0"
                )
            }
        }

        /**
         * Adds credential and lockout columns to local_users. Existing users end with an empty
         * salt and hash, credentialIterations 0, failedLoginCount 0, lockedUntilEpochMs 0 and
         * credentialChangedAtEpochMs 0.
         */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_users ADD COLUMN credentialSaltB64 TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE local_users ADD COLUMN credentialHashB64 TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE local_users ADD COLUMN credentialIterations INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_users ADD COLUMN failedLoginCount INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_users ADD COLUMN lockedUntilEpochMs INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE local_users ADD COLUMN credentialChangedAtEpochMs INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Adds location-aware stock. Existing movements are assigned location id
         * ORG-DEMO::SITE-DEMO::MAIN, and the same id is seeded into inventory_locations at the
         * end, so every old movement points at a real location row. signedQuantity stores each
         * movement as a signed delta, so a stock level at a location is the SUM of that column.
         */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE stock_movements ADD COLUMN locationId TEXT NOT NULL DEFAULT 'ORG-DEMO::SITE-DEMO::MAIN'")
                db.execSQL("ALTER TABLE stock_movements ADD COLUMN signedQuantity INTEGER NOT NULL DEFAULT 0")
                // The sign depends on movementType: quantity is negated for the five listed values
                // and kept as is for any other type. For example, a VENTE row with quantity 3 gets
                // -3, and a row whose type is not in the list with quantity 3 gets 3. The match is
                // an exact string comparison, so a type spelled differently keeps a positive sign.
                db.execSQL(
                    """
                    UPDATE stock_movements
                    SET signedQuantity = CASE
                        WHEN movementType IN (
                            'VENTE','SORTIE','LIVRAISON_CLIENT','AJUSTEMENT_SORTIE','TRANSFER_OUT'
                        ) THEN -quantity
                        ELSE quantity
                    END
                    """.trimIndent()
                )

                // The primary key is a free TEXT id. The seeded row's id joins organization, site
                // and code with ::, but the enforced uniqueness is (organizationCode, siteCode,
                // code) from the index below.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `inventory_locations` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `locationType` TEXT NOT NULL,
                        `isDefault` INTEGER NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // A second location with the same code at one site is rejected under ABORT and
                // skipped under IGNORE.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_inventory_locations_organizationCode_siteCode_code` ON `inventory_locations` (`organizationCode`,`siteCode`,`code`)")
                // Serves listing one site's active or inactive locations.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_inventory_locations_organizationCode_siteCode_active` ON `inventory_locations` (`organizationCode`,`siteCode`,`active`)")

                // systemQuantityBefore, countedQuantity and deltaQuantity are separate INTEGER
                // columns. With before 10 and counted 7, the writer supplies the delta of -3
                // itself, because SQL stores whatever it is given. Inserts are marked by
                // trg_tx_reconciliation_ai, which resolves scope through locationId.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `inventory_reconciliations` (
                        `id` TEXT NOT NULL,
                        `locationId` TEXT NOT NULL,
                        `itemId` TEXT NOT NULL,
                        `systemQuantityBefore` INTEGER NOT NULL,
                        `countedQuantity` INTEGER NOT NULL,
                        `deltaQuantity` INTEGER NOT NULL,
                        `reason` TEXT NOT NULL,
                        `operatorCode` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Index order lets one item's reconciliations at one location be read by time.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_inventory_reconciliations_locationId_itemId_createdAtEpochMs` ON `inventory_reconciliations` (`locationId`,`itemId`,`createdAtEpochMs`)")

                // Transfers have no organization or site columns. The MIGRATION_21_22 triggers
                // derive scope from fromLocationId through inventory_locations, so a transfer
                // whose source location is missing is marked __UNRESOLVED__. status is free TEXT.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `inventory_transfers` (
                        `id` TEXT NOT NULL,
                        `fromLocationId` TEXT NOT NULL,
                        `toLocationId` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `note` TEXT NOT NULL,
                        `operatorCode` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Serves listing transfers by status, newest or oldest first.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_inventory_transfers_status_updatedAtEpochMs` ON `inventory_transfers` (`status`,`updatedAtEpochMs`)")
                // Serves finding transfers between a given pair of locations, or from one location
                // alone.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_inventory_transfers_fromLocationId_toLocationId` ON `inventory_transfers` (`fromLocationId`,`toLocationId`)")

                // A line belongs to a transfer only through transferId. Inserting, updating or
                // deleting a line marks its parent transfer, not the line, in
                // transaction_outbox_markers.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `inventory_transfer_lines` (
                        `id` TEXT NOT NULL,
                        `transferId` TEXT NOT NULL,
                        `itemId` TEXT NOT NULL,
                        `quantity` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // The index is non-unique, so one item may appear on several lines of the same
                // transfer.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_inventory_transfer_lines_transferId_itemId` ON `inventory_transfer_lines` (`transferId`,`itemId`)")

                // Seeds the default location with isDefault 1. INSERT OR IGNORE leaves untouched
                // an existing row with this id or with the same organization, site and code.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO inventory_locations
                    (id, organizationCode, siteCode, code, name, locationType, isDefault, active, createdAtEpochMs)
                    VALUES
                    ('ORG-DEMO::SITE-DEMO::MAIN','ORG-DEMO','SITE-DEMO','MAIN','Dépôt principal','WAREHOUSE',1,1,0)
                    """.trimIndent()
                )
            }
        }

        /**
         * Adds variant, unit and barcode support: new columns on catalog items and sale lines,
         * four new tables plus a unit table seeded with eight units. Backfills make each existing
         * item its own stock item and copy its barcode into an alias row. Column changes and
         * backfills come first, then the tables, then the data copies that read catalog_items.
         */
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These defaults make every existing item a plain SKU-role item with no parent and
                // no variant signature, sold and stocked in EA, with 1 base unit per sale unit.
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN parentItemId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN catalogRole TEXT NOT NULL DEFAULT 'SKU'")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN variantSignature TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN baseUomCode TEXT NOT NULL DEFAULT 'EA'")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN sellUomCode TEXT NOT NULL DEFAULT 'EA'")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN stockItemId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN baseQuantityPerSaleUnit INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE catalog_items ADD COLUMN packagingLabel TEXT NOT NULL DEFAULT ''")
                // Sale lines get their own copies of role, variant signature, sale unit and
                // conversion factor. They live on the line row, apart from the catalog row, and
                // old lines default to SKU, EA and 1.
                db.execSQL("ALTER TABLE local_sale_lines ADD COLUMN catalogRoleSnapshot TEXT NOT NULL DEFAULT 'SKU'")
                db.execSQL("ALTER TABLE local_sale_lines ADD COLUMN variantSignatureSnapshot TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE local_sale_lines ADD COLUMN sellUomCode TEXT NOT NULL DEFAULT 'EA'")
                db.execSQL("ALTER TABLE local_sale_lines ADD COLUMN baseQuantityPerSaleUnit INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE local_sale_lines ADD COLUMN stockItemId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE local_sale_lines ADD COLUMN baseStockQuantity INTEGER NOT NULL DEFAULT 0")
                // Every existing item becomes its own stock item: item X gets stockItemId X. The
                // WHERE matches all rows, since the column was just added with its default.
                db.execSQL("UPDATE catalog_items SET stockItemId = id WHERE stockItemId = ''")
                // Old sale lines point stock at the sold item itself, matching the backfill on
                // catalog_items just above.
                db.execSQL("UPDATE local_sale_lines SET stockItemId = itemId WHERE stockItemId = ''")
                // For old lines the base quantity equals the sold quantity, consistent with a
                // factor of 1: 4 sold × 1 = 4. Lines with quantity 0 stay 0.
                db.execSQL("UPDATE local_sale_lines SET baseStockQuantity = quantity WHERE baseStockQuantity = 0")

                // Dimensions hang off a parent item through parentItemId. Both indexes are
                // non-unique, so two dimensions of one parent may share a name or a position.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `variant_dimensions` (
                        `id` TEXT NOT NULL,
                        `parentItemId` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `position` INTEGER NOT NULL,
                        `active` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_variant_dimensions_parentItemId_position` ON `variant_dimensions` (`parentItemId`,`position`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_variant_dimensions_parentItemId_name` ON `variant_dimensions` (`parentItemId`,`name`)")
                // Values are unique within a dimension: a second identical value under the same
                // dimension is rejected.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `variant_values` (
                        `id` TEXT NOT NULL,
                        `dimensionId` TEXT NOT NULL,
                        `value` TEXT NOT NULL,
                        `sortOrder` INTEGER NOT NULL,
                        `active` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_variant_values_dimensionId_value` ON `variant_values` (`dimensionId`,`value`)")
                // The unique (variantItemId, dimensionId) pair lets a variant take at most one
                // value per dimension. The valueId index serves finding the variants that use a
                // given value.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `variant_assignments` (
                        `id` TEXT NOT NULL,
                        `variantItemId` TEXT NOT NULL,
                        `dimensionId` TEXT NOT NULL,
                        `valueId` TEXT NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_variant_assignments_variantItemId_dimensionId` ON `variant_assignments` (`variantItemId`,`dimensionId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_variant_assignments_valueId` ON `variant_assignments` (`valueId`)")
                // Holds extra barcodes per item; a barcode is unique across the whole table, as
                // the index below enforces.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `catalog_barcode_aliases` (
                        `id` TEXT NOT NULL,
                        `itemId` TEXT NOT NULL,
                        `barcode` TEXT NOT NULL,
                        `label` TEXT NOT NULL,
                        `active` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // A barcode can belong to one alias row only, and so resolves to at most one item
                // across every organization.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_catalog_barcode_aliases_barcode` ON `catalog_barcode_aliases` (`barcode`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_catalog_barcode_aliases_itemId` ON `catalog_barcode_aliases` (`itemId`)")
                // Copies each non-blank legacy barcode into an alias with id 'LEGACY-' plus the
                // item id and a fixed label. Item X with barcode 42 gives ('LEGACY-X','X','42').
                // TRIM is used only in the test, so stored values keep their spaces. Under the
                // unique barcode index, when two items share a barcode only the first row inserted
                // survives, and IGNORE drops the rest.
                db.execSQL("INSERT OR IGNORE INTO catalog_barcode_aliases(id,itemId,barcode,label,active)\nSELECT 'LEGACY-' || id, id, barcode, 'Code principal', 1\nFROM catalog_items\nWHERE barcode IS NOT NULL AND TRIM(barcode) != ''")

                // Units are identified by a unique code, and catalog and sale-line columns refer
                // to units by that code, not by id.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `uom_definitions` (
                        `id` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `family` TEXT NOT NULL,
                        `active` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_uom_definitions_code` ON `uom_definitions` (`code`)")
                // Each array binds id, code, name and family, with active fixed at 1. Ids are the
                // code with a UOM- prefix except UOM-H, whose code is HOUR. The seeded EA matches
                // the default baseUomCode and sellUomCode given above, so existing items name a
                // seeded unit.
                listOf(
                    arrayOf("UOM-EA", "EA", "Unité", "COUNT"),
                    arrayOf("UOM-G", "G", "Gramme", "MASS"),
                    arrayOf("UOM-KG", "KG", "Kilogramme", "MASS"),
                    arrayOf("UOM-ML", "ML", "Millilitre", "VOLUME"),
                    arrayOf("UOM-L", "L", "Litre", "VOLUME"),
                    arrayOf("UOM-M", "M", "Mètre", "LENGTH"),
                    arrayOf("UOM-H", "HOUR", "Heure", "TIME"),
                    arrayOf("UOM-PORTION", "PORTION", "Portion", "CUSTOM")
                ).forEach { db.execSQL("INSERT OR IGNORE INTO uom_definitions(id,code,name,family,active) VALUES(?,?,?,?,1)", it) }
            }
        }

        /**
         * Adds a workspace configuration (one row per organization and site through its unique
         * index) and commercial_sales_screens (one row per workspace and profile). Neither table
         * is seeded here.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `commercial_workspace_config` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `businessName` TEXT NOT NULL,
                        `onboardingVersion` INTEGER NOT NULL,
                        `completedAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // A second configuration for the same organization and site fails under ABORT, so
                // updates go through the existing row.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_commercial_workspace_config_organizationCode_siteCode` " +
                        "ON `commercial_workspace_config` (`organizationCode`,`siteCode`)"
                )
                // workspaceId matches commercial_workspace_config only by value. enabled and
                // isDefault are 0/1 integers. MIGRATION_26_27 later adds two display-mode columns
                // to this table.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `commercial_sales_screens` (
                        `id` TEXT NOT NULL,
                        `workspaceId` TEXT NOT NULL,
                        `profileCode` TEXT NOT NULL,
                        `enabled` INTEGER NOT NULL,
                        `isDefault` INTEGER NOT NULL,
                        `sortOrder` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Each profile appears at most once per workspace.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_commercial_sales_screens_workspaceId_profileCode` " +
                        "ON `commercial_sales_screens` (`workspaceId`,`profileCode`)"
                )
                // Serves reading a workspace's screens in sortOrder.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_commercial_sales_screens_workspaceId_sortOrder` " +
                        "ON `commercial_sales_screens` (`workspaceId`,`sortOrder`)"
                )
            }
        }

        /**
         * Adds the device registry, role-to-device routing and receipt settings, and seeds one
         * built-in camera scanner for ORG-DEMO/SITE-DEMO.
         */
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `hardware_devices` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `deviceType` TEXT NOT NULL,
                        `transport` TEXT NOT NULL,
                        `endpoint` TEXT NOT NULL,
                        `capabilityCsv` TEXT NOT NULL,
                        `driverMode` TEXT NOT NULL,
                        `enabled` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Device codes are unique per site.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_hardware_devices_organizationCode_siteCode_code` " +
                        "ON `hardware_devices` (`organizationCode`,`siteCode`,`code`)"
                )
                // Serves finding a site's enabled devices of one type.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_hardware_devices_organizationCode_siteCode_deviceType_enabled` " +
                        "ON `hardware_devices` (`organizationCode`,`siteCode`,`deviceType`,`enabled`)"
                )

                // A route maps one roleCode within a profile at a site to one deviceId, and
                // deviceId matches hardware_devices only by value.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `hardware_routes` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `profileCode` TEXT NOT NULL,
                        `roleCode` TEXT NOT NULL,
                        `deviceId` TEXT NOT NULL,
                        `enabled` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // There is one route per (organization, site, profile, role), so reassigning a
                // role replaces or updates that row instead of adding one.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_hardware_routes_organizationCode_siteCode_profileCode_roleCode` " +
                        "ON `hardware_routes` (`organizationCode`,`siteCode`,`profileCode`,`roleCode`)"
                )
                // A device may serve many routes. This non-unique index serves finding every route
                // that uses a device.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_hardware_routes_deviceId` " +
                        "ON `hardware_routes` (`deviceId`)"
                )

                // Holds one receipt configuration per site. All print and show flags are 0/1
                // INTEGER columns, and defaultPrinterDeviceId matches hardware_devices only by
                // value. MIGRATION_23_24 later adds reportFontMode.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `receipt_configuration` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `businessName` TEXT NOT NULL,
                        `addressLine` TEXT NOT NULL,
                        `phone` TEXT NOT NULL,
                        `email` TEXT NOT NULL,
                        `taxIdLabel` TEXT NOT NULL,
                        `headerText` TEXT NOT NULL,
                        `footerText` TEXT NOT NULL,
                        `paperWidthMm` INTEGER NOT NULL,
                        `copies` INTEGER NOT NULL,
                        `autoPrintQuickSale` INTEGER NOT NULL,
                        `printLogo` INTEGER NOT NULL,
                        `showTax` INTEGER NOT NULL,
                        `showOperator` INTEGER NOT NULL,
                        `showCustomer` INTEGER NOT NULL,
                        `showVariantUom` INTEGER NOT NULL,
                        `showPayment` INTEGER NOT NULL,
                        `defaultPrinterDeviceId` TEXT NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // A second configuration for the same organization and site is rejected.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_receipt_configuration_organizationCode_siteCode` " +
                        "ON `receipt_configuration` (`organizationCode`,`siteCode`)"
                )

                // Seeds the built-in scanner as enabled. If ORG-DEMO/SITE-DEMO already has a
                // CAMERA code or this id, the unique index or primary key makes the insert a no-op
                // under IGNORE.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO hardware_devices
                    (
                        id, organizationCode, siteCode, code, name, deviceType,
                        transport, endpoint, capabilityCsv, driverMode, enabled,
                        createdAtEpochMs, updatedAtEpochMs
                    )
                    VALUES
                    (
                        'BUILTIN-CAMERA-SCANNER',
                        'ORG-DEMO',
                        'SITE-DEMO',
                        'CAMERA',
                        'Scanner caméra intégré',
                        'SCANNER',
                        'INTERNAL',
                        'CAMERA',
                        'BARCODE',
                        'BUILTIN_ACTIVE',
                        1,
                        0,
                        0
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Adds discount, checkout-mode and customer-snapshot columns to sales, discount and
         * promotion columns to lines, a per-sale receipt snapshot table, and card and credit
         * accounts with matching payment methods.
         */
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Starts at 0 on every existing sale and is filled from totalMinor after all
                // column changes.
                db.execSQL(
                    "ALTER TABLE local_sales ADD COLUMN subtotalMinor INTEGER NOT NULL DEFAULT 0"
                )
                db.execSQL(
                    "ALTER TABLE local_sales ADD COLUMN discountTotalMinor INTEGER NOT NULL DEFAULT 0"
                )
                // Existing sales default to checkoutMode QUICK. Together with discountType NONE
                // and discountValue 0, they record no discount.
                db.execSQL(
                    "ALTER TABLE local_sales ADD COLUMN checkoutMode TEXT NOT NULL DEFAULT 'QUICK'"
                )
                db.execSQL(
                    "ALTER TABLE local_sales ADD COLUMN discountType TEXT NOT NULL DEFAULT 'NONE'"
                )
                db.execSQL(
                    "ALTER TABLE local_sales ADD COLUMN discountValue INTEGER NOT NULL DEFAULT 0"
                )
                db.execSQL(
                    "ALTER TABLE local_sales ADD COLUMN promotionCode TEXT NOT NULL DEFAULT ''"
                )
                // customerId and the three snapshot columns are empty on old sales. The snapshots
                // sit on the sale row, apart from local_customers.
                db.execSQL(
                    "ALTER TABLE local_sales ADD COLUMN customerId TEXT NOT NULL DEFAULT ''"
                )
                db.execSQL(
                    "ALTER TABLE local_sales ADD COLUMN customerNameSnapshot TEXT NOT NULL DEFAULT ''"
                )
                db.execSQL(
                    "ALTER TABLE local_sales ADD COLUMN customerPhoneSnapshot TEXT NOT NULL DEFAULT ''"
                )
                db.execSQL(
                    "ALTER TABLE local_sales ADD COLUMN customerEmailSnapshot TEXT NOT NULL DEFAULT ''"
                )
                // Line discounts, complimentary quantities and promotion snapshots all start at 0
                // or empty on old lines.
                db.execSQL(
                    "ALTER TABLE local_sale_lines ADD COLUMN discountMinor INTEGER NOT NULL DEFAULT 0"
                )
                db.execSQL(
                    "ALTER TABLE local_sale_lines ADD COLUMN complimentaryQuantity INTEGER NOT NULL DEFAULT 0"
                )
                db.execSQL(
                    "ALTER TABLE local_sale_lines ADD COLUMN promotionCodeSnapshot TEXT NOT NULL DEFAULT ''"
                )
                // Old sales had no discount columns, so the subtotal is set equal to the total. A
                // sale of 5000 gets subtotalMinor 5000 and discountTotalMinor 0. Sales with total
                // 0 stay 0.
                db.execSQL(
                    "UPDATE local_sales SET subtotalMinor = totalMinor WHERE subtotalMinor = 0"
                )

                // Holds the rendered receipt text of a sale.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sale_receipt_snapshots` (
                        `id` TEXT NOT NULL,
                        `saleId` TEXT NOT NULL,
                        `receiptText` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // The unique saleId index allows at most one snapshot per sale, so a second one
                // for the same sale is rejected unless it replaces the first.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_sale_receipt_snapshots_saleId` " +
                        "ON `sale_receipt_snapshots` (`saleId`)"
                )

                // Both accounts are seeded with isDefault 0, so the cash account from
                // MIGRATION_7_8 stays the only seeded default.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO financial_accounts
                    (
                        id, organizationCode, siteCode, code, name, accountType,
                        currencyScope, isDefault, active, createdAtEpochMs
                    )
                    VALUES
                    (
                        'ACC-CARD-LOCAL','ORG-DEMO','SITE-DEMO','CARTE',
                        'Encaissements carte','BANK','MULTI',0,1,0
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO financial_accounts
                    (
                        id, organizationCode, siteCode, code, name, accountType,
                        currencyScope, isDefault, active, createdAtEpochMs
                    )
                    VALUES
                    (
                        'ACC-CREDIT-LOCAL','ORG-DEMO','SITE-DEMO','CLIENTS',
                        'Créances clients','RECEIVABLE','MULTI',0,1,0
                    )
                    """.trimIndent()
                )

                // Each seeded method's accountId names an account inserted just above in this
                // migration, and both methods are seeded with isDefault 0.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO payment_methods
                    (
                        id, organizationCode, siteCode, code, name, methodType,
                        accountId, isDefault, active, createdAtEpochMs
                    )
                    VALUES
                    (
                        'PM-CARD-LOCAL','ORG-DEMO','SITE-DEMO','CARD',
                        'Carte','CARD','ACC-CARD-LOCAL',0,1,0
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO payment_methods
                    (
                        id, organizationCode, siteCode, code, name, methodType,
                        accountId, isDefault, active, createdAtEpochMs
                    )
                    VALUES
                    (
                        'PM-CREDIT-LOCAL','ORG-DEMO','SITE-DEMO','CREDIT',
                        'Crédit client','CREDIT','ACC-CREDIT-LOCAL',0,1,0
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Adds cash registers and immutable day closures. Existing sales and expenses are all
         * assigned register REG-01, and a register with that code is seeded below, so old rows
         * point at a real register.
         */
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // registerCode matches local_registers.code by value only, with no FOREIGN KEY.
                db.execSQL("ALTER TABLE local_sales ADD COLUMN registerCode TEXT NOT NULL DEFAULT 'REG-01'")
                db.execSQL("ALTER TABLE local_expenses ADD COLUMN registerCode TEXT NOT NULL DEFAULT 'REG-01'")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `local_registers` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `isDefault` INTEGER NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Register codes are unique per site.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_registers_organizationCode_siteCode_code` ON `local_registers` (`organizationCode`,`siteCode`,`code`)")
                // Serves finding a site's default active register.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_registers_organizationCode_siteCode_isDefault_active` ON `local_registers` (`organizationCode`,`siteCode`,`isDefault`,`active`)")
                // Seeds REG-01 as the default active register. INSERT OR IGNORE leaves an existing
                // row with this id or code untouched.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO local_registers
                    (
                        id, organizationCode, siteCode, code, name,
                        isDefault, active, createdAtEpochMs
                    )
                    VALUES
                    (
                        'REGISTER-REG-01','ORG-DEMO','SITE-DEMO',
                        'REG-01','Caisse principale',1,1,0
                    )
                    """.trimIndent()
                )

                // Each closure row stores previousClosureHash and closureHash as plain TEXT, with
                // no SQL check between rows. Inserts are marked by trg_tx_closure_ai as APPEND,
                // and writes to the four closure child tables mark the same closure.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `immutable_day_closures` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `registerCode` TEXT NOT NULL,
                        `registerNameSnapshot` TEXT NOT NULL,
                        `businessDate` TEXT NOT NULL,
                        `fromEpochMs` INTEGER NOT NULL,
                        `toEpochMs` INTEGER NOT NULL,
                        `status` TEXT NOT NULL,
                        `operatorCode` TEXT NOT NULL,
                        `operatorNameSnapshot` TEXT NOT NULL,
                        `previousClosureHash` TEXT NOT NULL,
                        `closureHash` TEXT NOT NULL,
                        `reportText` TEXT NOT NULL,
                        `closedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Allows one closure per register per businessDate: a second closure for REG-01 on
                // the same date at the same organization and site fails under ABORT.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_immutable_day_closures_organizationCode_siteCode_registerCode_businessDate` ON `immutable_day_closures` (`organizationCode`,`siteCode`,`registerCode`,`businessDate`)")
                // Serves listing a site's closures by closing time.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_immutable_day_closures_organizationCode_siteCode_closedAtEpochMs` ON `immutable_day_closures` (`organizationCode`,`siteCode`,`closedAtEpochMs`)")

                // Holds one row of per-currency totals for a closure. All amounts are INTEGER
                // minor units, and each closure can have several rows, one per currency.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `day_closure_currency_totals` (
                        `id` TEXT NOT NULL,
                        `closureId` TEXT NOT NULL,
                        `currency` TEXT NOT NULL,
                        `saleCount` INTEGER NOT NULL,
                        `subtotalMinor` INTEGER NOT NULL,
                        `discountMinor` INTEGER NOT NULL,
                        `netMinor` INTEGER NOT NULL,
                        `taxMinor` INTEGER NOT NULL,
                        `salesMinor` INTEGER NOT NULL,
                        `expensesMinor` INTEGER NOT NULL,
                        `cashExpensesMinor` INTEGER NOT NULL,
                        `cashPaymentsMinor` INTEGER NOT NULL,
                        `expectedCashMinor` INTEGER NOT NULL,
                        `netPositionMinor` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // The unique index enforces one totals row per closure and currency.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_day_closure_currency_totals_closureId_currency` ON `day_closure_currency_totals` (`closureId`,`currency`)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `day_closure_payment_totals` (
                        `id` TEXT NOT NULL,
                        `closureId` TEXT NOT NULL,
                        `currency` TEXT NOT NULL,
                        `paymentMethodCode` TEXT NOT NULL,
                        `amountMinor` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // One row per closure, currency and payment method code.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_day_closure_payment_totals_closureId_currency_paymentMethodCode` ON `day_closure_payment_totals` (`closureId`,`currency`,`paymentMethodCode`)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `day_closure_tax_totals` (
                        `id` TEXT NOT NULL,
                        `closureId` TEXT NOT NULL,
                        `currency` TEXT NOT NULL,
                        `taxId` TEXT NOT NULL,
                        `taxNameSnapshot` TEXT NOT NULL,
                        `taxRateBps` INTEGER NOT NULL,
                        `netMinor` INTEGER NOT NULL,
                        `taxMinor` INTEGER NOT NULL,
                        `grossMinor` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // The key includes taxRateBps, so the same tax at two rates produces two rows for
                // one closure and currency.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_day_closure_tax_totals_closureId_currency_taxId_taxRateBps` ON `day_closure_tax_totals` (`closureId`,`currency`,`taxId`,`taxRateBps`)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `day_closure_adjustments` (
                        `id` TEXT NOT NULL,
                        `closureId` TEXT NOT NULL,
                        `currency` TEXT NOT NULL,
                        `amountMinor` INTEGER NOT NULL,
                        `reason` TEXT NOT NULL,
                        `operatorCode` TEXT NOT NULL,
                        `operatorNameSnapshot` TEXT NOT NULL,
                        `previousAdjustmentHash` TEXT NOT NULL,
                        `adjustmentHash` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Adjustments are non-unique and ordered by creation time within a closure. Each
                // row keeps previousAdjustmentHash and adjustmentHash as plain TEXT.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_day_closure_adjustments_closureId_createdAtEpochMs` ON `day_closure_adjustments` (`closureId`,`createdAtEpochMs`)")
            }
        }

        /**
         * Gives customers a per-site code plus phone and email indexes, and adds delivery drivers,
         * methods and packagings. One standard method and one included packaging are seeded for
         * ORG-DEMO/SITE-DEMO.
         */
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_customers ADD COLUMN customerCode TEXT NOT NULL DEFAULT ''")
                // Derives a code from the id by removing hyphens, taking the first eight
                // characters and upper-casing them: id ab12cd34-ef56-… gives CLI-AB12CD34. An id
                // shorter than eight characters after removing hyphens gives a shorter code.
                db.execSQL(
                    """
                    UPDATE local_customers
                    SET customerCode =
                        'CLI-' || UPPER(SUBSTR(REPLACE(id, '-', ''), 1, 8))
                    WHERE customerCode = ''
                    """.trimIndent()
                )
                // This index is created after the backfill; before it, every existing customer
                // would share the same default code. If two customers of one site still end with
                // the same derived code, the index cannot be built and the migration throws.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_local_customers_organizationCode_siteCode_customerCode` " +
                        "ON `local_customers` " +
                        "(`organizationCode`,`siteCode`,`customerCode`)"
                )
                // Non-unique, so several customers at one site may share a phone number.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_local_customers_organizationCode_siteCode_phone` " +
                        "ON `local_customers` " +
                        "(`organizationCode`,`siteCode`,`phone`)"
                )
                // Non-unique, so several customers at one site may share an email.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_local_customers_organizationCode_siteCode_email` " +
                        "ON `local_customers` " +
                        "(`organizationCode`,`siteCode`,`email`)"
                )

                // Drivers are identified per site by a unique code, and the name index below
                // serves alphabetical listing.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `delivery_drivers` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `phone` TEXT NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_delivery_drivers_organizationCode_siteCode_code` " +
                        "ON `delivery_drivers` " +
                        "(`organizationCode`,`siteCode`,`code`)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_delivery_drivers_organizationCode_siteCode_name` " +
                        "ON `delivery_drivers` " +
                        "(`organizationCode`,`siteCode`,`name`)"
                )

                // Prices are stored as baseUsdCents INTEGER, an amount in that fixed unit,
                // independent of any sale currency column.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `delivery_methods` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `baseUsdCents` INTEGER NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_delivery_methods_organizationCode_siteCode_code` " +
                        "ON `delivery_methods` " +
                        "(`organizationCode`,`siteCode`,`code`)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_delivery_methods_organizationCode_siteCode_name` " +
                        "ON `delivery_methods` " +
                        "(`organizationCode`,`siteCode`,`name`)"
                )

                // Same layout as delivery_methods, including baseUsdCents, with code unique per
                // site.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `delivery_packaging` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `baseUsdCents` INTEGER NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_delivery_packaging_organizationCode_siteCode_code` " +
                        "ON `delivery_packaging` " +
                        "(`organizationCode`,`siteCode`,`code`)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_delivery_packaging_organizationCode_siteCode_name` " +
                        "ON `delivery_packaging` " +
                        "(`organizationCode`,`siteCode`,`name`)"
                )

                // Seeds STANDARD with baseUsdCents 0, and INSERT OR IGNORE skips it if the id or
                // site code already exists.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO delivery_methods
                    (
                        id, organizationCode, siteCode, code, name,
                        baseUsdCents, active, createdAtEpochMs, updatedAtEpochMs
                    )
                    VALUES
                    (
                        'DELIVERY-METHOD-STANDARD','ORG-DEMO','SITE-DEMO',
                        'STANDARD','Livraison standard',0,1,0,0
                    )
                    """.trimIndent()
                )

                // Seeds INCLUS with baseUsdCents 0 under the same IGNORE rule.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO delivery_packaging
                    (
                        id, organizationCode, siteCode, code, name,
                        baseUsdCents, active, createdAtEpochMs, updatedAtEpochMs
                    )
                    VALUES
                    (
                        'DELIVERY-PACKAGING-INCLUDED','ORG-DEMO','SITE-DEMO',
                        'INCLUS','Emballage inclus / gratuit',0,1,0,0
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Adds restaurant production: one configuration row per site, production sectors, a route
         * from each item to a sector, and kitchen tickets with their lines. It seeds an enabled
         * configuration and four sectors for ORG-DEMO/SITE-DEMO.
         */
        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `restaurant_production_config` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `productionEnabled` INTEGER NOT NULL,
                        `productionTicketEnabled` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // One production configuration per site.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_restaurant_production_config_organizationCode_siteCode` " +
                        "ON `restaurant_production_config` " +
                        "(`organizationCode`,`siteCode`)"
                )

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `restaurant_production_sectors` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `printerDeviceId` TEXT NOT NULL,
                        `kdsDeviceId` TEXT NOT NULL,
                        `active` INTEGER NOT NULL,
                        `sortOrder` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Sector codes are unique per site.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_restaurant_production_sectors_organizationCode_siteCode_code` " +
                        "ON `restaurant_production_sectors` " +
                        "(`organizationCode`,`siteCode`,`code`)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_restaurant_production_sectors_organizationCode_siteCode_active` " +
                        "ON `restaurant_production_sectors` " +
                        "(`organizationCode`,`siteCode`,`active`)"
                )

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `restaurant_item_production_route` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `itemId` TEXT NOT NULL,
                        `sectorId` TEXT NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // The index is unique on itemId alone, across every organization and site, so an
                // item can be routed to only one sector.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_restaurant_item_production_route_itemId` " +
                        "ON `restaurant_item_production_route` (`itemId`)"
                )
                // Serves listing the items routed to a sector.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_restaurant_item_production_route_sectorId` " +
                        "ON `restaurant_item_production_route` (`sectorId`)"
                )

                // Tickets copy sector code, name and device ids into their own snapshot columns,
                // apart from restaurant_production_sectors. sequenceNumber is an INTEGER with no
                // unique index here.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `restaurant_kitchen_tickets` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `orderContextKey` TEXT NOT NULL,
                        `orderContextLabel` TEXT NOT NULL,
                        `sectorId` TEXT NOT NULL,
                        `sectorCodeSnapshot` TEXT NOT NULL,
                        `sectorNameSnapshot` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `sequenceNumber` INTEGER NOT NULL,
                        `productionTicketEnabled` INTEGER NOT NULL,
                        `printerDeviceIdSnapshot` TEXT NOT NULL,
                        `kdsDeviceIdSnapshot` TEXT NOT NULL,
                        `note` TEXT NOT NULL,
                        `operatorCode` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        `deliveredAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Serves listing a site's tickets by status.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_restaurant_kitchen_tickets_organizationCode_siteCode_status` " +
                        "ON `restaurant_kitchen_tickets` " +
                        "(`organizationCode`,`siteCode`,`status`)"
                )
                // Serves finding every ticket raised for one order context.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_restaurant_kitchen_tickets_orderContextKey` " +
                        "ON `restaurant_kitchen_tickets` (`orderContextKey`)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_restaurant_kitchen_tickets_sectorId` " +
                        "ON `restaurant_kitchen_tickets` (`sectorId`)"
                )

                // Each line stores its own orderContextKey as well as ticketId, so the lines of an
                // order can be found without joining tickets.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `restaurant_kitchen_ticket_lines` (
                        `id` TEXT NOT NULL,
                        `ticketId` TEXT NOT NULL,
                        `orderContextKey` TEXT NOT NULL,
                        `itemId` TEXT NOT NULL,
                        `designationSnapshot` TEXT NOT NULL,
                        `quantity` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_restaurant_kitchen_ticket_lines_ticketId` " +
                        "ON `restaurant_kitchen_ticket_lines` (`ticketId`)"
                )
                // Serves finding how much of an item has been sent for one order context.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_restaurant_kitchen_ticket_lines_orderContextKey_itemId` " +
                        "ON `restaurant_kitchen_ticket_lines` " +
                        "(`orderContextKey`,`itemId`)"
                )

                // Seeds the site's production configuration with both production and tickets
                // enabled, under a fixed id built from organization, site and a suffix.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO restaurant_production_config
                    (id, organizationCode, siteCode, productionEnabled,
                     productionTicketEnabled, updatedAtEpochMs)
                    VALUES
                    ('ORG-DEMO::SITE-DEMO::RESTAURANT-PRODUCTION',
                     'ORG-DEMO','SITE-DEMO',1,1,0)
                    """.trimIndent()
                )

                // Each array gives code, name and sortOrder. The id becomes
                // ORG-DEMO::SITE-DEMO::SECTOR:: plus the code, and the sortOrder string is bound
                // into an INTEGER column, where SQLite's type affinity stores '10' as 10. GENERAL
                // becomes id ORG-DEMO::SITE-DEMO::SECTOR::GENERAL with sortOrder 10. Device ids
                // are seeded empty.
                listOf(
                    arrayOf("GENERAL", "Général", "10"),
                    arrayOf("CUISINE", "Cuisine", "20"),
                    arrayOf("BAR", "Bar", "30"),
                    arrayOf("PIZZERIA", "Pizzeria", "40")
                ).forEach { sector ->
                    db.execSQL(
                        "INSERT OR IGNORE INTO restaurant_production_sectors " +
                            "(id,organizationCode,siteCode,code,name,printerDeviceId," +
                            "kdsDeviceId,active,sortOrder,createdAtEpochMs,updatedAtEpochMs) " +
                            "VALUES (?,?,?,?,?,'','',1,?,0,0)",
                        arrayOf(
                            "ORG-DEMO::SITE-DEMO::SECTOR::" + sector[0],
                            "ORG-DEMO",
                            "SITE-DEMO",
                            sector[0],
                            sector[1],
                            sector[2]
                        )
                    )
                }
            }
        }

        /**
         * Adds register shifts, register reports with three child total tables, and sales
         * allocation rules. Inserts, updates and deletes on the report child tables later mark the
         * parent report through the MIGRATION_21_22 triggers.
         */
        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `register_shifts` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `registerCode` TEXT NOT NULL,
                        `registerNameSnapshot` TEXT NOT NULL,
                        `businessDate` TEXT NOT NULL,
                        `sequenceNumber` INTEGER NOT NULL,
                        `status` TEXT NOT NULL,
                        `openedAtEpochMs` INTEGER NOT NULL,
                        `openedByOperatorCode` TEXT NOT NULL,
                        `openedByOperatorNameSnapshot` TEXT NOT NULL,
                        `closedAtEpochMs` INTEGER NOT NULL,
                        `closedByOperatorCode` TEXT NOT NULL,
                        `closedByOperatorNameSnapshot` TEXT NOT NULL,
                        `note` TEXT NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // Shifts are numbered by sequenceNumber within a register and businessDate. The
                // unique index rejects a duplicate, for example two shifts numbered 1 for REG-01
                // on the same date.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_register_shifts_organizationCode_siteCode_registerCode_businessDate_sequenceNumber` ON `register_shifts` (`organizationCode`,`siteCode`,`registerCode`,`businessDate`,`sequenceNumber`)")
                // Serves finding a register's shifts in a given status.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_register_shifts_organizationCode_siteCode_registerCode_status` ON `register_shifts` (`organizationCode`,`siteCode`,`registerCode`,`status`)")

                // Each report stores previousReportHash and reportHash as plain TEXT. Its
                // reportKey and its position (site, register, date, type, sequence) are each
                // unique through the indexes below.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `register_reports` (
                        `id` TEXT NOT NULL,
                        `reportKey` TEXT NOT NULL,
                        `reportType` TEXT NOT NULL,
                        `reportSequence` INTEGER NOT NULL,
                        `shiftId` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `registerCode` TEXT NOT NULL,
                        `registerNameSnapshot` TEXT NOT NULL,
                        `businessDate` TEXT NOT NULL,
                        `fromEpochMs` INTEGER NOT NULL,
                        `toEpochMs` INTEGER NOT NULL,
                        `operatorCode` TEXT NOT NULL,
                        `operatorNameSnapshot` TEXT NOT NULL,
                        `previousReportHash` TEXT NOT NULL,
                        `reportHash` TEXT NOT NULL,
                        `reportText` TEXT NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // The unique index on reportKey lets a second report with the same key be rejected
                // or ignored instead of stored twice.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_register_reports_reportKey` ON `register_reports` (`reportKey`)")
                // Within one register and business date, each reportType numbers its reports with
                // reportSequence, and a repeated number is rejected.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_register_reports_organizationCode_siteCode_registerCode_businessDate_reportType_reportSequence` ON `register_reports` (`organizationCode`,`siteCode`,`registerCode`,`businessDate`,`reportType`,`reportSequence`)")
                // Serves listing a site's reports by creation time.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_register_reports_organizationCode_siteCode_createdAtEpochMs` ON `register_reports` (`organizationCode`,`siteCode`,`createdAtEpochMs`)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `register_report_currency_totals` (
                        `id` TEXT NOT NULL,
                        `reportId` TEXT NOT NULL,
                        `currency` TEXT NOT NULL,
                        `saleCount` INTEGER NOT NULL,
                        `subtotalMinor` INTEGER NOT NULL,
                        `discountMinor` INTEGER NOT NULL,
                        `netMinor` INTEGER NOT NULL,
                        `taxMinor` INTEGER NOT NULL,
                        `salesMinor` INTEGER NOT NULL,
                        `expensesMinor` INTEGER NOT NULL,
                        `cashPaymentsMinor` INTEGER NOT NULL,
                        `cashExpensesMinor` INTEGER NOT NULL,
                        `expectedCashMinor` INTEGER NOT NULL,
                        `netPositionMinor` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // One currency totals row per report and currency.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_register_report_currency_totals_reportId_currency` ON `register_report_currency_totals` (`reportId`,`currency`)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `register_report_item_totals` (
                        `id` TEXT NOT NULL,
                        `reportId` TEXT NOT NULL,
                        `currency` TEXT NOT NULL,
                        `itemId` TEXT NOT NULL,
                        `designationSnapshot` TEXT NOT NULL,
                        `itemTypeSnapshot` TEXT NOT NULL,
                        `quantity` INTEGER NOT NULL,
                        `grossMinor` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // One item row per report, currency and item.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_register_report_item_totals_reportId_currency_itemId` ON `register_report_item_totals` (`reportId`,`currency`,`itemId`)")

                // Allocation rule names are unique per site. The second index serves reading a
                // site's active rules in sortOrder.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sales_allocation_rules` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `percentageBps` INTEGER NOT NULL,
                        `sortOrder` INTEGER NOT NULL,
                        `active` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sales_allocation_rules_organizationCode_siteCode_name` ON `sales_allocation_rules` (`organizationCode`,`siteCode`,`name`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sales_allocation_rules_organizationCode_siteCode_active_sortOrder` ON `sales_allocation_rules` (`organizationCode`,`siteCode`,`active`,`sortOrder`)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `register_report_allocations` (
                        `id` TEXT NOT NULL,
                        `reportId` TEXT NOT NULL,
                        `currency` TEXT NOT NULL,
                        `ruleId` TEXT NOT NULL,
                        `ruleNameSnapshot` TEXT NOT NULL,
                        `percentageBps` INTEGER NOT NULL,
                        `amountMinor` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // One allocation row per report, currency and rule. The rule's name and percentage
                // are copied into the row.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_register_report_allocations_reportId_currency_ruleId` ON `register_report_allocations` (`reportId`,`currency`,`ruleId`)")
            }
        }

        /**
         * Adds the sync outbox, the log of applied inbox changes and per-scope cursors. None are
         * seeded, and none have triggers; the triggers from MIGRATION_21_22 write only to
         * transaction_outbox_markers.
         */
        private val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // baseVersion is the only column here without NOT NULL, so the matching entity
                // field must be nullable, while every other column needs a value on insert.
                // operationId is the primary key, so the same operation cannot be queued twice.
                db.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox_operations` (`operationId` TEXT NOT NULL, `entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `operationType` TEXT NOT NULL, `organizationId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `actorUserId` TEXT NOT NULL, `baseVersion` INTEGER, `occurredAtClientEpochMs` INTEGER NOT NULL, `schemaVersion` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, `payloadSha256` TEXT NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAtEpochMs` INTEGER NOT NULL, `leaseToken` TEXT NOT NULL, `leaseUntilEpochMs` INTEGER NOT NULL, `lastOutcome` TEXT NOT NULL, `lastErrorCode` TEXT NOT NULL, `lastErrorMessage` TEXT NOT NULL, `serverResultJson` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`operationId`))")
                // Serves picking operations by state whose next attempt time has come.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_operations_state_nextAttemptAtEpochMs` ON `sync_outbox_operations` (`state`,`nextAttemptAtEpochMs`)")
                // Serves finding every queued operation for one entity.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_operations_entityType_entityId` ON `sync_outbox_operations` (`entityType`,`entityId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_operations_organizationId_siteId_state` ON `sync_outbox_operations` (`organizationId`,`siteId`,`state`)")
                // The table is keyed by serverSequence, so recording the same server change twice
                // conflicts on the primary key.
                db.execSQL("CREATE TABLE IF NOT EXISTS `sync_inbox_applied` (`serverSequence` INTEGER NOT NULL, `entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `organizationId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `serverVersion` INTEGER NOT NULL, `changeType` TEXT NOT NULL, `payloadSha256` TEXT NOT NULL, `appliedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`serverSequence`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_inbox_applied_entityType_entityId` ON `sync_inbox_applied` (`entityType`,`entityId`)")
                // Holds one cursor row per scopeKey.
                db.execSQL("CREATE TABLE IF NOT EXISTS `sync_cursors` (`scopeKey` TEXT NOT NULL, `opaqueCursor` TEXT NOT NULL, `lastServerSequence` INTEGER NOT NULL, `resetRequired` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`scopeKey`))")
            }
        }

        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The primary key spans entity type, id, organization and site, so the same entity
                // id may carry separate versions in different scopes.
                db.execSQL("CREATE TABLE IF NOT EXISTS `sync_entity_versions` (`entityType` TEXT NOT NULL, `entityId` TEXT NOT NULL, `organizationId` TEXT NOT NULL, `siteId` TEXT NOT NULL, `serverVersion` INTEGER NOT NULL, `tombstone` INTEGER NOT NULL, `payloadSha256` TEXT NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`entityType`,`entityId`,`organizationId`,`siteId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_entity_versions_organizationId_siteId_entityType` ON `sync_entity_versions` (`organizationId`,`siteId`,`entityType`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_entity_versions_serverVersion` ON `sync_entity_versions` (`serverVersion`)")
            }
        }

        /**
         * Adds sale cancellations and a per-site control-reporting configuration table.
         */
        private val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `sale_cancellations` (`id` TEXT NOT NULL, `saleId` TEXT NOT NULL, `organizationCode` TEXT NOT NULL, `siteCode` TEXT NOT NULL, `cancelledByOperatorCode` TEXT NOT NULL, `cancelledAtEpochMs` INTEGER NOT NULL, `reason` TEXT NOT NULL, `permissionUsed` TEXT NOT NULL, `correlationId` TEXT NOT NULL, `syncState` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // Unique on saleId: a sale can be cancelled at most once, and a second
                // cancellation row for it is rejected.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sale_cancellations_saleId` ON `sale_cancellations` (`saleId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_sale_cancellations_organizationCode_siteCode_cancelledAtEpochMs` ON `sale_cancellations` (`organizationCode`,`siteCode`,`cancelledAtEpochMs`)")
                // Has no index besides its id primary key, so nothing here limits it to one row
                // per site.
                db.execSQL("CREATE TABLE IF NOT EXISTS `control_reporting_config` (`id` TEXT NOT NULL, `organizationCode` TEXT NOT NULL, `siteCode` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `controlEmail` TEXT NOT NULL, `cancellationNotificationEnabled` INTEGER NOT NULL, `dailyReportEnabled` INTEGER NOT NULL, `dailyReportLocalTime` TEXT NOT NULL, `timezoneId` TEXT NOT NULL, `updatedByOperatorCode` TEXT NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, `syncState` TEXT NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        /**
         * Existing receipt configurations get reportFontMode AUTO.
         */
        private val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `receipt_configuration` ADD COLUMN " +
                        "`reportFontMode` TEXT NOT NULL DEFAULT 'AUTO'"
                )
            }
        }

        /**
         * Adds catalog_item_media keyed by itemId, so each item has at most one image URI and
         * storing another replaces or conflicts with it.
         */
        private val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `catalog_item_media` (
                        `itemId` TEXT NOT NULL,
                        `imageUri` TEXT NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`itemId`)
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Adds restaurant zones and tables with site-unique codes. Tables refer to their zone
         * through zoneId by value only.
         */
        private val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `restaurant_zones` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `zoneType` TEXT NOT NULL,
                        `active` INTEGER NOT NULL,
                        `sortOrder` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent())
                // Zone codes are unique per site.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_restaurant_zones_organizationCode_siteCode_code` ON `restaurant_zones` (`organizationCode`,`siteCode`,`code`)")
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `restaurant_tables` (
                        `id` TEXT NOT NULL,
                        `organizationCode` TEXT NOT NULL,
                        `siteCode` TEXT NOT NULL,
                        `zoneId` TEXT NOT NULL,
                        `code` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `furnitureType` TEXT NOT NULL,
                        `capacity` INTEGER NOT NULL,
                        `availabilityStatus` TEXT NOT NULL,
                        `positionX` INTEGER NOT NULL,
                        `positionY` INTEGER NOT NULL,
                        `active` INTEGER NOT NULL,
                        `sortOrder` INTEGER NOT NULL,
                        `createdAtEpochMs` INTEGER NOT NULL,
                        `updatedAtEpochMs` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                """.trimIndent())
                // Table codes are unique per site, not per zone, so two zones cannot reuse a table
                // code.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_restaurant_tables_organizationCode_siteCode_code` ON `restaurant_tables` (`organizationCode`,`siteCode`,`code`)")
                // Serves listing the tables in one zone.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_restaurant_tables_zoneId` ON `restaurant_tables` (`zoneId`)")
            }
        }

        /**
         * Existing sales screens get layoutMode TOP_MENU and productDisplayMode GRID_WITH_IMAGE.
         */
        private val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `commercial_sales_screens` ADD COLUMN `layoutMode` TEXT NOT NULL DEFAULT 'TOP_MENU'")
                db.execSQL("ALTER TABLE `commercial_sales_screens` ADD COLUMN `productDisplayMode` TEXT NOT NULL DEFAULT 'GRID_WITH_IMAGE'")
            }
        }


        /**
         * Existing catalog items get minimumStockQuantity 0.
         */
        private val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `catalog_items` ADD COLUMN " +
                        "`minimumStockQuantity` INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /**
         * Returns the one database instance for the process and builds it on first call. Any
         * Context works, since only its applicationContext is kept. The first open at a new
         * version runs the needed migrations; Android's SQLiteOpenHelper wraps the upgrade in a
         * transaction, so a migration that throws leaves the file at its old version.
         */
        fun get(context: Context): WoloDatabase {
            // The fast path reads the volatile field without locking. Only callers that see null
            // enter the block synchronized on the companion object.
            return instance ?: synchronized(this) {
                // Checks again inside the lock, so two threads that both saw null build only one
                // database. The file is named wolo_lite_android.db. From version 5, for example,
                // Room runs 5→6 and each later step through 27→28 in order, and .also stores the
                // instance before the lock is released.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    WoloDatabase::class.java,
                    "wolo_lite_android.db"
                ).addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                    MIGRATION_9_10,
                    MIGRATION_10_11,
                    MIGRATION_11_12,
                    MIGRATION_12_13,
                    MIGRATION_13_14,
                    MIGRATION_14_15,
                    MIGRATION_15_16,
                    MIGRATION_16_17,
                    MIGRATION_17_18,
                    MIGRATION_18_19,
                    MIGRATION_19_20,
                    MIGRATION_20_21,
                    MIGRATION_21_22,
                    MIGRATION_22_23,
                    MIGRATION_23_24,
                    MIGRATION_24_25,
                    MIGRATION_25_26,
                    MIGRATION_26_27,
                    MIGRATION_27_28
                ).addCallback(object : RoomDatabase.Callback() {
                    // Room calls this only when the database file is first created, after all
                    // entity tables exist, and not on later opens or upgrades. Running
                    // MIGRATION_21_22 here re-issues its CREATE TABLE and CREATE INDEX statements,
                    // which are no-ops because those objects already exist, and then installs the
                    // triggers.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        // Tables created directly from the entities get no triggers, so add them here.
                        MIGRATION_21_22.migrate(db)
                    }
                }).build().also { instance = it }
            }
        }
    }
}
