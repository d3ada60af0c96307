package com.lanvotro.lite.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Room data access for the whole local store. Most removals are soft: they set active = 0, and
 * readers filter on active = 1. The count queries near the end are consistency checks that return
 * 0 when the data holds their rule.
 */
@Dao
interface WoloDao {
    /**
     * Returns only top-level items, meaning rows whose parent_item_id equals the empty string.
     * Rows with a NULL parent do not match '' and are left out too. Sorting is case-insensitive,
     * so "apple" and "Apple" sort together.
     */
    @Query("SELECT * FROM catalog_items WHERE profile = :profile AND active = 1 AND parent_item_id = '' ORDER BY name COLLATE NOCASE")
    suspend fun catalog(profile: String): List<CatalogItemEntity>

    /**
     * Counts active items across every profile and includes child rows. It is not the size of
     * catalog().
     */
    @Query("SELECT COUNT(*) FROM catalog_items WHERE active = 1")
    suspend fun catalogCountNow(): Int

    /**
     * Top-level active items for every profile. Ordering by platform_code, profile, then
     * lookup_code gives a stable sequence across calls.
     */
    @Query("SELECT * FROM catalog_items WHERE active = 1 AND parent_item_id = '' ORDER BY platform_code, profile, lookup_code")
    suspend fun allCatalog(): List<CatalogItemEntity>

    /**
     * Matches lookup_code exactly, and only for the sources ITEM, BARCODE and SKU. There is no
     * ORDER BY, so if several rows match, which one LIMIT 1 returns is not fixed.
     */
    @Query("SELECT * FROM catalog_items WHERE profile = :profile AND lookup_code = :raw AND source IN ('ITEM','BARCODE','SKU') AND active = 1 LIMIT 1")
    suspend fun catalogItemByLegacyCode(profile: String, raw: String): CatalogItemEntity?

    @Query("SELECT * FROM catalog_items WHERE id = :id AND active = 1 LIMIT 1")
    suspend fun catalogItemNow(id: String): CatalogItemEntity?

    @Query("SELECT * FROM catalog_items WHERE id IN (:ids) AND active = 1")
    suspend fun itemsByIds(ids: List<String>): List<CatalogItemEntity>

    /**
     * There is no ORDER BY. With more than one active media row for an item, the row returned is
     * not fixed.
     */
    @Query("SELECT * FROM catalog_item_media WHERE item_id = :itemId AND active = 1 LIMIT 1")
    suspend fun catalogItemMediaNow(itemId: String): CatalogItemMediaEntity?

    @Query("SELECT * FROM catalog_item_media WHERE item_id IN (:itemIds) AND active = 1")
    suspend fun catalogItemMediaForItems(itemIds: List<String>): List<CatalogItemMediaEntity>

    /**
     * SQLite REPLACE deletes the conflicting row and inserts the new one. Any ON DELETE actions
     * tied to that row therefore run, and every column takes the value from the entity passed in.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCatalog(items: List<CatalogItemEntity>)

    /**
     * Same REPLACE semantics as insertCatalog. Passing an inactive entity overwrites an active
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCatalogItem(item: CatalogItemEntity)

    /**
     * Replaces the whole media row on a key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCatalogItemMedia(media: CatalogItemMediaEntity)

    /**
     * Soft delete. updated_at receives SQLite's CURRENT_TIMESTAMP, a UTC text value, not epoch
     * millis from the caller.
     */
    @Query("UPDATE catalog_items SET active = 0, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivateCatalogItem(id: String)

    /**
     * Soft-deactivates every media row of the item; nothing is physically deleted.
     */
    @Query("UPDATE catalog_item_media SET active = 0, updated_at = CURRENT_TIMESTAMP WHERE item_id = :itemId")
    suspend fun deleteCatalogItemMedia(itemId: String)

    /**
     * Writes only when the stored barcode is NULL or empty, so an existing barcode is never
     * overwritten. The call returns nothing, so the caller cannot tell whether a row changed.
     * Passing null leaves an empty barcode as NULL.
     */
    @Query("UPDATE catalog_items SET barcode = :barcode, updated_at = CURRENT_TIMESTAMP WHERE id = :id AND (barcode IS NULL OR barcode = '')")
    suspend fun backfillBarcode(id: String, barcode: String?)

    /**
     * Direct children of one parent, i.e. rows whose parent_item_id equals the given id.
     */
    @Query("SELECT * FROM catalog_items WHERE parent_item_id = :parentItemId AND active = 1 ORDER BY name COLLATE NOCASE")
    suspend fun catalogChildrenNow(parentItemId: String): List<CatalogItemEntity>

    /**
     * Replaces units on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUoms(values: List<UnitOfMeasureEntity>)

    /**
     * Active units, sorted by label without regard to case.
     */
    @Query("SELECT * FROM unit_of_measures WHERE active = 1 ORDER BY label COLLATE NOCASE")
    suspend fun uomsNow(): List<UnitOfMeasureEntity>

    /**
     * Scoped by organization, site and profile together. A category saved under another profile is
     * not returned.
     */
    @Query("SELECT * FROM catalog_categories WHERE organization_id = :org AND site_id = :site AND profile = :profile AND active = 1")
    suspend fun catalogCategoriesNow(org: String, site: String, profile: String): List<CatalogCategoryEntity>

    /**
     * Full-row replace on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCatalogCategory(value: CatalogCategoryEntity)

    /**
     * Soft delete with a SQLite text timestamp.
     */
    @Query("UPDATE catalog_categories SET active = 0, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivateCatalogCategory(id: String)

    /**
     * Matches 'STOCK' exactly and case-sensitively. Items with any other inventory_behavior are
     * excluded.
     */
    @Query("SELECT * FROM catalog_items WHERE active = 1 AND inventory_behavior = 'STOCK'")
    suspend fun activeStockTrackedCatalogNow(): List<CatalogItemEntity>

    /**
     * One config per organization and site. LIMIT 1 hides any extra rows.
     */
    @Query("SELECT * FROM control_reporting_config WHERE organization_id = :org AND site_id = :site LIMIT 1")
    suspend fun controlReportingConfigNow(org: String, site: String): ControlReportingConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertControlReportingConfig(value: ControlReportingConfigEntity)

    /**
     * Looked up by organization and site only.
     */
    @Query("SELECT * FROM commercial_workspace_config WHERE organization_id = :org AND site_id = :site LIMIT 1")
    suspend fun commercialWorkspaceNow(org: String, site: String): CommercialWorkspaceConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCommercialWorkspace(value: CommercialWorkspaceConfigEntity)

    /**
     * Returned in sort_order ascending. Rows with equal sort_order come back in no fixed order.
     */
    @Query("SELECT * FROM commercial_sales_screens WHERE workspace_id = :workspaceId ORDER BY sort_order")
    suspend fun commercialSalesScreensNow(workspaceId: String): List<CommercialSalesScreenEntity>

    /**
     * Replaces by key. Screens missing from the list are kept, so replacing a full set needs
     * deleteCommercialSalesScreens first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCommercialSalesScreens(values: List<CommercialSalesScreenEntity>)

    /**
     * Physical delete, unlike most removals here. Running it and the following upsert in one
     * transaction avoids an empty screen set in between.
     */
    @Query("DELETE FROM commercial_sales_screens WHERE workspace_id = :workspaceId")
    suspend fun deleteCommercialSalesScreens(workspaceId: String)

    /**
     * Number of screens flagged default for the workspace. The caller compares this count to the
     * expected value.
     */
    @Query("SELECT COUNT(*) FROM commercial_sales_screens WHERE workspace_id = :workspaceId AND is_default = 1")
    suspend fun defaultCommercialSalesScreenCount(workspaceId: String): Int

    /**
     * Number of enabled screens. It is 0 when the workspace has none.
     */
    @Query("SELECT COUNT(*) FROM commercial_sales_screens WHERE workspace_id = :workspaceId AND enabled = 1")
    suspend fun enabledCommercialSalesScreenCount(workspaceId: String): Int

    /**
     * Sorted by sort_order, then by name ignoring case.
     */
    @Query("SELECT * FROM restaurant_zones WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY sort_order, name COLLATE NOCASE")
    suspend fun restaurantZonesNow(org: String, site: String): List<RestaurantZoneEntity>

    @Query("SELECT * FROM restaurant_zones WHERE id = :id AND active = 1 LIMIT 1")
    suspend fun restaurantZoneNow(id: String): RestaurantZoneEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRestaurantZone(value: RestaurantZoneEntity)

    /**
     * The active = 1 guard makes a repeated call a no-op. updated_at takes caller-supplied epoch
     * millis.
     */
    @Query("UPDATE restaurant_zones SET active = 0, updated_at = :now WHERE id = :id AND active = 1")
    suspend fun deactivateRestaurantZone(id: String, now: Long)

    /**
     * Counts active zones only.
     */
    @Query("SELECT COUNT(*) FROM restaurant_zones WHERE organization_id = :org AND site_id = :site AND active = 1")
    suspend fun restaurantZoneCountAll(org: String, site: String): Int

    /**
     * Filters on status, not on the active flag. deactivateRestaurantTable sets status to
     * 'INACTIVE', so tables removed through it are not counted.
     */
    @Query("SELECT COUNT(*) FROM restaurant_tables WHERE zone_id = :zoneId AND status != 'INACTIVE'")
    suspend fun activeRestaurantTableCountForZone(zoneId: String): Int

    @Query("SELECT * FROM restaurant_tables WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY code COLLATE NOCASE")
    suspend fun restaurantTablesNow(org: String, site: String): List<RestaurantTableEntity>

    @Query("SELECT * FROM restaurant_tables WHERE id = :id AND active = 1 LIMIT 1")
    suspend fun restaurantTableNow(id: String): RestaurantTableEntity?

    @Query("SELECT * FROM restaurant_tables WHERE organization_id = :org AND site_id = :site AND active = 1 AND code = :code LIMIT 1")
    suspend fun restaurantTableByCode(org: String, site: String, code: String): RestaurantTableEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRestaurantTable(value: RestaurantTableEntity)

    /**
     * Sets status = 'INACTIVE' together with active = 0, so status-based counts such as
     * activeRestaurantTableCountForZone also drop the table. A second call matches nothing.
     */
    @Query("UPDATE restaurant_tables SET active = 0, status = 'INACTIVE', updated_at = :now WHERE id = :id AND active = 1")
    suspend fun deactivateRestaurantTable(id: String, now: Long)

    /**
     * Counts by the active flag, not by status.
     */
    @Query("SELECT COUNT(*) FROM restaurant_tables WHERE organization_id = :org AND site_id = :site AND active = 1")
    suspend fun restaurantTableCountAll(org: String, site: String): Int

    /**
     * Only an active config is returned.
     */
    @Query("SELECT * FROM restaurant_production_config WHERE organization_id = :org AND site_id = :site AND active = 1 LIMIT 1")
    suspend fun restaurantProductionConfigNow(org: String, site: String): RestaurantProductionConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRestaurantProductionConfig(value: RestaurantProductionConfigEntity)

    /**
     * Sorted by sort_order, then by name ignoring case.
     */
    @Query("SELECT * FROM restaurant_production_sectors WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY sort_order, name COLLATE NOCASE")
    suspend fun restaurantProductionSectorsNow(org: String, site: String): List<RestaurantProductionSectorEntity>

    /**
     * Returns null for inactive or unknown ids.
     */
    @Query("SELECT * FROM restaurant_production_sectors WHERE id = :id AND active = 1 LIMIT 1")
    suspend fun restaurantProductionSectorNow(id: String): RestaurantProductionSectorEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRestaurantProductionSector(value: RestaurantProductionSectorEntity)

    /**
     * A repeated call is a no-op because of the active = 1 guard.
     */
    @Query("UPDATE restaurant_production_sectors SET active = 0, updated_at = :now WHERE id = :id AND active = 1")
    suspend fun deactivateRestaurantProductionSector(id: String, now: Long)

    /**
     * All active routes for the site, in no fixed order.
     */
    @Query("SELECT * FROM restaurant_item_production_routes WHERE organization_id = :org AND site_id = :site AND active = 1")
    suspend fun restaurantItemProductionRoutesNow(
        org: String,
        site: String
    ): List<RestaurantItemProductionRouteEntity>

    /**
     * There is no ORDER BY; with more than one active route for an item, the row returned is not
     * fixed.
     */
    @Query("SELECT * FROM restaurant_item_production_routes WHERE item_id = :itemId AND active = 1 LIMIT 1")
    suspend fun restaurantItemProductionRouteNow(itemId: String): RestaurantItemProductionRouteEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRestaurantItemProductionRoute(value: RestaurantItemProductionRouteEntity)

    /**
     * Highest display_sequence over every ticket, regardless of organization or site. COALESCE
     * makes it 0 when the table is empty; with tickets up to 41 it returns 41.
     */
    @Query("SELECT COALESCE(MAX(display_sequence), 0) FROM restaurant_kitchen_tickets")
    suspend fun restaurantKitchenMaxSequenceNow(): Long

    /**
     * The Flow re-emits whenever the table changes and holds at most the 50 newest tickets by
     * created_at.
     */
    @Query("SELECT * FROM restaurant_kitchen_tickets WHERE organization_id = :org AND site_id = :site ORDER BY created_at DESC LIMIT 50")
    fun restaurantKitchenTicketHistory(org: String, site: String): Flow<List<RestaurantKitchenTicketEntity>>

    /**
     * Only NEW and ACKED tickets, oldest first. Other statuses leave this list on the next
     * emission.
     */
    @Query("SELECT * FROM restaurant_kitchen_tickets WHERE organization_id = :org AND site_id = :site AND status IN ('NEW','ACKED') ORDER BY created_at ASC")
    fun activeRestaurantKitchenTickets(org: String, site: String): Flow<List<RestaurantKitchenTicketEntity>>

    @Query("SELECT * FROM restaurant_kitchen_tickets WHERE id = :id LIMIT 1")
    suspend fun restaurantKitchenTicketNow(id: String): RestaurantKitchenTicketEntity?

    @Query("SELECT * FROM restaurant_kitchen_ticket_lines WHERE ticket_id = :ticketId")
    suspend fun restaurantKitchenTicketLinesNow(ticketId: String): List<RestaurantKitchenTicketLineEntity>

    /**
     * Total quantity already sent for one item in one order context, ignoring CANCELLED lines.
     * Lines of 2 and 3 plus a cancelled 1 give 5; no lines gives 0.
     */
    @Query("SELECT COALESCE(SUM(quantity), 0) FROM restaurant_kitchen_ticket_lines WHERE order_context_key = :orderContextKey AND item_id = :itemId AND status != 'CANCELLED'")
    suspend fun restaurantDispatchedQuantityNow(orderContextKey: String, itemId: String): Int

    /**
     * Replaces the ticket by key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRestaurantKitchenTicket(value: RestaurantKitchenTicketEntity)

    /**
     * Replaces lines by key. Lines left out of the list are not removed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRestaurantKitchenTicketLines(values: List<RestaurantKitchenTicketLineEntity>)

    /**
     * delivered_at is overwritten on every call with the value passed, whatever the new status is.
     */
    @Query("UPDATE restaurant_kitchen_tickets SET status = :status, updated_at = :now, delivered_at = :deliveredAt WHERE id = :id")
    suspend fun updateRestaurantKitchenTicketStatus(id: String, status: String, now: Long, deliveredAt: Long)

    /**
     * Compares against barcode_normalized exactly, so the argument must be normalized the same way
     * as the stored value.
     */
    @Query("SELECT * FROM catalog_barcode_aliases WHERE barcode_normalized = :barcode AND active = 1 LIMIT 1")
    suspend fun catalogBarcodeAliasNow(barcode: String): CatalogBarcodeAliasEntity?

    @Query("SELECT * FROM catalog_barcode_aliases WHERE item_id = :itemId AND active = 1")
    suspend fun catalogBarcodesNow(itemId: String): List<CatalogBarcodeAliasEntity>

    /**
     * Full-row replace on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCatalogBarcodeAlias(value: CatalogBarcodeAliasEntity)

    /**
     * Soft delete with a SQLite text timestamp.
     */
    @Query("UPDATE catalog_barcode_aliases SET active = 0, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivateCatalogBarcodeAlias(id: String)

    /**
     * Sorted by sort_order, then by name ignoring case.
     */
    @Query("SELECT * FROM variant_dimensions WHERE parent_item_id = :parentItemId AND active = 1 ORDER BY sort_order, name COLLATE NOCASE")
    suspend fun variantDimensionsNow(parentItemId: String): List<VariantDimensionEntity>

    /**
     * Full-row replace on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVariantDimension(value: VariantDimensionEntity)

    /**
     * Soft delete. Values under the dimension keep their own active flag.
     */
    @Query("UPDATE variant_dimensions SET active = 0, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivateVariantDimension(id: String)

    /**
     * Counts active dimensions of one parent.
     */
    @Query("SELECT COUNT(*) FROM variant_dimensions WHERE parent_item_id = :parentItemId AND active = 1")
    suspend fun activeVariantDimensionCount(parentItemId: String): Int

    /**
     * Sorted by sort_order, then by name ignoring case.
     */
    @Query("SELECT * FROM variant_values WHERE dimension_id = :dimensionId AND active = 1 ORDER BY sort_order, name COLLATE NOCASE")
    suspend fun variantValuesNow(dimensionId: String): List<VariantValueEntity>

    /**
     * An empty id list returns an empty list. Each id becomes one bound variable, so very long
     * lists can exceed SQLite's variable limit.
     */
    @Query("SELECT * FROM variant_values WHERE id IN (:ids) AND active = 1")
    suspend fun variantValuesByIds(ids: List<String>): List<VariantValueEntity>

    /**
     * Full-row replace on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVariantValue(value: VariantValueEntity)

    /**
     * Soft delete of one value.
     */
    @Query("UPDATE variant_values SET active = 0, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivateVariantValue(id: String)

    /**
     * Active assignments of one variant item.
     */
    @Query("SELECT * FROM variant_assignments WHERE variant_item_id = :variantItemId AND active = 1")
    suspend fun variantAssignmentsNow(variantItemId: String): List<VariantAssignmentEntity>

    /**
     * Finds a sibling variant with the same signature under the parent. The match is on exact
     * text.
     */
    @Query("SELECT * FROM catalog_items WHERE parent_item_id = :parentItemId AND variant_signature = :signature AND active = 1 LIMIT 1")
    suspend fun catalogVariantBySignature(parentItemId: String, signature: String): CatalogItemEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVariantAssignments(values: List<VariantAssignmentEntity>)

    /**
     * Soft-deactivates all assignments of the variant. Nothing is deleted.
     */
    @Query("UPDATE variant_assignments SET active = 0, updated_at = CURRENT_TIMESTAMP WHERE variant_item_id = :variantItemId")
    suspend fun deleteVariantAssignments(variantItemId: String)

    /**
     * Sorted by code, ignoring case.
     */
    @Query("SELECT * FROM clinic_local_acts WHERE organization_id = :org AND site_id = :site ORDER BY code COLLATE NOCASE")
    suspend fun clinicActsNow(org: String, site: String): List<ClinicLocalActEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClinicAct(value: ClinicLocalActEntity)

    /**
     * Ordered by item name ignoring case, then by the expiresAt column, whose name is camelCase
     * unlike the rest of the schema.
     */
    @Query("SELECT * FROM pharmacy_local_lots WHERE organization_id = :org AND site_id = :site ORDER BY item_name COLLATE NOCASE, expiresAt")
    suspend fun pharmacyLotsNow(org: String, site: String): List<PharmacyLocalLotEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPharmacyLot(value: PharmacyLocalLotEntity)

    /**
     * Earliest due_on first, then by student ignoring case.
     */
    @Query("SELECT * FROM school_local_fees WHERE organization_id = :org AND site_id = :site ORDER BY due_on, student COLLATE NOCASE")
    suspend fun schoolFeesNow(org: String, site: String): List<SchoolLocalFeeEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSchoolFee(value: SchoolLocalFeeEntity)

    /**
     * No active filter, so every stay of the site is returned.
     */
    @Query("SELECT * FROM hotel_local_stays WHERE organization_id = :org AND site_id = :site ORDER BY room COLLATE NOCASE")
    suspend fun hotelStaysNow(org: String, site: String): List<HotelLocalStayEntity>

    /**
     * Active categories in no fixed order.
     */
    @Query("SELECT * FROM hotel_room_categories WHERE organization_id = :org AND site_id = :site AND active = 1")
    suspend fun hotelRoomCategoriesNow(org: String, site: String): List<HotelRoomCategoryEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHotelRoomCategory(value: HotelRoomCategoryEntity)

    /**
     * Soft delete. Rooms keep their own active flag.
     */
    @Query("UPDATE hotel_room_categories SET active = 0, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivateHotelRoomCategory(id: String)

    /**
     * Sorted by room_number as text, ignoring case, so "10" sorts before "9".
     */
    @Query("SELECT * FROM hotel_rooms WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY room_number COLLATE NOCASE")
    suspend fun hotelRoomsNow(org: String, site: String): List<HotelRoomEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHotelRoom(value: HotelRoomEntity)

    /**
     * Also sets status = 'INACTIVE' alongside active = 0.
     */
    @Query("UPDATE hotel_rooms SET active = 0, status = 'INACTIVE', updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivateHotelRoom(id: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHotelStay(value: HotelLocalStayEntity)

    /**
     * Grouped by pump, then in capture order.
     */
    @Query("SELECT * FROM station_local_readings WHERE organization_id = :org AND site_id = :site ORDER BY pump, capturedAt")
    suspend fun stationReadingsNow(org: String, site: String): List<StationLocalReadingEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStationReading(value: StationLocalReadingEntity)

    /**
     * Replacing a sale by key rewrites the whole header row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSale(value: SaleEntity)

    /**
     * Replaces lines by key. Lines not passed are kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLines(values: List<SaleLineEntity>)

    /**
     * Replaces stock movements by key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStock(values: List<StockMovementEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPayment(value: PaymentEntity)

    /**
     * Replaces the rate snapshot by key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFx(value: FxRateSnapshotEntity)

    /**
     * Replaces the outbox event by key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOutbox(value: OutboxEventEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSaleCancellation(value: SaleCancellationEntity)

    /**
     * One cancellation per sale is returned; LIMIT 1 hides any extras.
     */
    @Query("SELECT * FROM sale_cancellations WHERE sale_id = :saleId LIMIT 1")
    suspend fun saleCancellationNow(saleId: String): SaleCancellationEntity?

    @Query("SELECT sale_id FROM sale_cancellations")
    suspend fun cancelledSaleIdsNow(): List<String>

    /**
     * The 50 newest cancellations.
     */
    @Query("SELECT * FROM sale_cancellations ORDER BY created_at DESC LIMIT 50")
    suspend fun recentSaleCancellationsNow(): List<SaleCancellationEntity>

    /**
     * Movements of one sale in creation order.
     */
    @Query("SELECT * FROM sale_stock_movements WHERE sale_id = :saleId ORDER BY created_at")
    suspend fun originalSaleStockMovementsNow(saleId: String): List<StockMovementEntity>

    /**
     * Rows with NULL status are counted explicitly, because `status != 'SYNCED'` is NULL, not
     * true, for them. The Flow re-emits on every table change.
     */
    @Query("SELECT COUNT(*) FROM outbox_events WHERE status != 'SYNCED' OR status IS NULL")
    fun pendingOutbox(): Flow<Int>

    /**
     * IGNORE keeps the existing row on a key conflict. Room then returns -1 instead of a row id,
     * which signals a duplicate.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSyncOutbox(value: SyncOutboxOperationEntity): Long

    /**
     * A return of -1 means this inbox entry was already recorded and nothing was written.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSyncInboxApplied(value: SyncInboxAppliedEntity): Long

    /**
     * Greater than 0 means the server sequence was already applied.
     */
    @Query("SELECT COUNT(*) FROM sync_inbox_applied WHERE server_sequence = :serverSequence")
    suspend fun syncInboxSequenceExists(serverSequence: Long): Int

    @Query("SELECT * FROM sync_outbox_operations WHERE operation_id = :operationId LIMIT 1")
    suspend fun syncOutboxById(operationId: String): SyncOutboxOperationEntity?

    @Query("SELECT * FROM sync_cursors WHERE scope_key = :scopeKey LIMIT 1")
    suspend fun syncCursorNow(scopeKey: String): SyncCursorEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSyncCursor(value: SyncCursorEntity)

    /**
     * An entity version is keyed by type, id, organization and site together.
     */
    @Query("SELECT * FROM sync_entity_versions WHERE entity_type = :entityType AND entity_id = :entityId AND organization_id = :organizationId AND site_id = :siteId LIMIT 1")
    suspend fun syncEntityVersionNow(entityType: String, entityId: String, organizationId: String, siteId: String): SyncEntityVersionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSyncEntityVersion(value: SyncEntityVersionEntity)

    /**
     * Eligible operations are PENDING, REJECTED or NULL status with no live lease. Lowest
     * sequence_number comes first, up to the limit.
     */
    @Query("""
        SELECT * FROM sync_outbox_operations
        WHERE (status IN ('PENDING','REJECTED') OR status IS NULL)
          AND (lease_until IS NULL OR lease_until < :now)
        ORDER BY sequence_number ASC
        LIMIT :limit
    """)
    /**
     * A lease ending exactly at now still blocks, because the check is strictly less than now.
     */
    suspend fun eligibleSyncOutbox(now: Long, limit: Int): List<SyncOutboxOperationEntity>

    // Only takes the lease when no other worker holds an unexpired one.
    @Query("""
        UPDATE sync_outbox_operations
        SET lease_token = :leaseToken, lease_until = :leaseUntil, updated_at = :now
        WHERE operation_id = :operationId AND (status IN ('PENDING','REJECTED') OR status IS NULL)
          AND (lease_until IS NULL OR lease_until < :now)
    """)
    /**
     * Returns the number of rows updated. 1 means the lease was taken; 0 means the id is unknown,
     * the status is not eligible, or a lease is still live. Example: lease_until 1000 with now
     * 1000 gives 0, and with now 1001 gives 1.
     */
    suspend fun leaseSyncOperation(operationId: String, leaseToken: String?, leaseUntil: Long, now: Long): Int

    /**
     * Moves an operation to a final state and clears the lease, so eligibleSyncOutbox no longer
     * returns it while its status is outside PENDING and REJECTED.
     */
    @Query("""
        UPDATE sync_outbox_operations
        SET status = :terminalState, retry_eligibility_state = 'TERMINAL_NONE', result_type = :outcome,
            error_code = :errorCode, error_message = :errorMessage, lease_token = NULL,
            lease_until = NULL, updated_at = :now
        WHERE operation_id = :operationId
    """)
    /**
     * Matches on operation_id alone. Returns 0 when the id is unknown.
     */
    suspend fun terminalSyncOperation(
        operationId: String,
        terminalState: String,
        outcome: String,
        errorCode: String?,
        errorMessage: String?,
        now: Long
    ): Int

    /**
     * Sets status 'REJECTED', which eligibleSyncOutbox still selects, so the operation can be
     * picked up again once the lease is cleared.
     */
    @Query("""
        UPDATE sync_outbox_operations
        SET status = 'REJECTED', result_type = :outcome, retry_eligibility_state = 'RETRY_PENDING',
            attempt_count = :nextAttempt, error_code = :errorCode, error_message = :errorMessage,
            lease_token = NULL, lease_until = NULL, updated_at = :now
        WHERE operation_id = :operationId
    """)
    /**
     * attempt_count is set to nextAttempt as given, not incremented in SQL, so the caller computes
     * the next value.
     */
    suspend fun retrySyncOperation(operationId: String, nextAttempt: Long, outcome: String, errorCode: String?, errorMessage: String?, now: Long): Int

    /**
     * Acknowledgement also clears error fields and the lease, and stores the server result.
     */
    @Query("""
        UPDATE sync_outbox_operations
        SET status = 'ACKED', result_type = :outcome, result_envelope_json = :serverResultJson,
            retry_eligibility_state = 'TERMINAL_NONE', error_code = NULL, error_message = NULL,
            lease_token = NULL, lease_until = NULL, updated_at = :now
        WHERE operation_id = :operationId
    """)
    /**
     * Returns 0 when the id is unknown.
     */
    suspend fun ackSyncOperation(operationId: String, outcome: String, serverResultJson: String, now: Long): Int

    /**
     * Frees only leases already past their end, strictly before now, and returns how many rows
     * were freed.
     */
    @Query("UPDATE sync_outbox_operations SET lease_token = NULL, lease_until = NULL, updated_at = :now WHERE lease_until IS NOT NULL AND lease_until < :now")
    suspend fun releaseExpiredSyncLeases(now: Long): Int

    /**
     * Physically deletes ACKED rows whose updated_at is before the cutoff. Acknowledgement sets
     * updated_at, so an operation acked at 5000 survives a cutoff of 5000 and is deleted at 5001.
     */
    @Query("DELETE FROM sync_outbox_operations WHERE status = 'ACKED' AND updated_at < :beforeEpochMs")
    suspend fun compactAckedSyncBefore(beforeEpochMs: Long): Int

    /**
     * Counts PENDING, REJECTED and NULL-status operations. ACKED and other final states are
     * excluded.
     */
    @Query("SELECT COUNT(*) FROM sync_outbox_operations WHERE status IN ('PENDING','REJECTED') OR status IS NULL")
    fun unsentSyncCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM outbox_events")
    suspend fun outboxCountNow(): Int

    /**
     * Counts rows, not keys. Two events sharing one key add 2. Rows with a NULL key never equal
     * another key and are not counted.
     */
    @Query("SELECT COUNT(*) FROM outbox_events outer_outbox WHERE (SELECT COUNT(*) FROM outbox_events inner_outbox WHERE inner_outbox.idempotency_key = outer_outbox.idempotency_key) > 1")
    suspend fun duplicateSaleOutboxIdempotencyCount(): Int

    @Query("SELECT COUNT(*) FROM outbox_events WHERE payload_hash IS NULL OR payload_hash = ''")
    suspend fun emptyOutboxPayloadCount(): Int

    /**
     * Sale-type events whose aggregate_id has no matching sale row.
     */
    @Query("SELECT COUNT(*) FROM outbox_events outbox LEFT JOIN sales sale ON sale.id = outbox.aggregate_id WHERE outbox.aggregate_type = 'Sale' AND sale.id IS NULL")
    suspend fun orphanSaleOutboxCount(): Int

    /**
     * A line discount must lie from 0 to the line subtotal. For example, a discount of 120 on a
     * subtotal of 100 is counted.
     */
    @Query("SELECT COUNT(*) FROM sale_lines line WHERE line.line_discount_amount_minor < 0 OR line.line_discount_amount_minor > line.line_subtotal_amount_minor")
    suspend fun invalidLineDiscountCount(): Int

    /**
     * A sale is counted when its subtotal, tax, gross or discount differs from the sum of its
     * lines, or when gross differs from net. A sale with no lines must hold zeros; lines of 300
     * and 200 need a subtotal of 500.
     */
    @Query("SELECT COUNT(*) FROM sales sale WHERE sale.subtotal_amount_minor != (SELECT COALESCE(SUM(line_subtotal_amount_minor),0) FROM sale_lines line WHERE line.sale_id = sale.id) OR sale.tax_amount_minor != (SELECT COALESCE(SUM(line_tax_amount_minor),0) FROM sale_lines line WHERE line.sale_id = sale.id) OR sale.gross_total_amount_minor != (SELECT COALESCE(SUM(line_gross_total_amount_minor),0) FROM sale_lines line WHERE line.sale_id = sale.id) OR sale.discount_amount_minor != (SELECT COALESCE(SUM(line_discount_amount_minor),0) FROM sale_lines line WHERE line.sale_id = sale.id) OR sale.gross_total_amount_minor != sale.net_total_amount_minor")
    suspend fun grossTotalMismatchCount(): Int

    /**
     * Counts sales that have no sale_lines row at all.
     */
    @Query("SELECT COUNT(*) FROM sales sale LEFT JOIN sale_lines line ON line.sale_id = sale.id WHERE line.sale_id IS NULL")
    suspend fun netTotalMismatchCount(): Int

    @Query("SELECT COUNT(*) FROM sales sale LEFT JOIN sale_payments payment ON payment.sale_id = sale.id WHERE payment.sale_id IS NULL OR sale.currency_amount_minor != (SELECT COALESCE(SUM(currency_amount_minor),0) FROM sale_payments payment WHERE payment.sale_id = sale.id) OR sale.usd_amount_minor != (SELECT COALESCE(SUM(usd_amount_minor),0) FROM sale_payments payment WHERE payment.sale_id = sale.id) OR sale.paid_total_amount_minor != sale.net_total_amount_minor")
    suspend fun paymentTotalMismatchCount(): Int

    @Query("SELECT COUNT(*) FROM sales sale LEFT JOIN sale_tax_breakdowns tax ON tax.sale_id = sale.id WHERE tax.sale_id IS NULL OR sale.tax_amount_minor != (SELECT COALESCE(SUM(tax_amount_minor),0) FROM sale_tax_breakdowns tax WHERE tax.sale_id = sale.id) OR sale.currency_code != (SELECT currency_code FROM sale_tax_breakdowns tax WHERE tax.sale_id = sale.id)")
    suspend fun taxTotalMismatchCount(): Int

    /**
     * Lines whose sale_id has no sale row.
     */
    @Query("SELECT COUNT(*) FROM sale_lines sale_lines LEFT JOIN sales sales ON sales.id = sale_lines.sale_id WHERE sales.id IS NULL")
    suspend fun orphanSaleLineCount(): Int

    /**
     * A sale discount must lie from 0 to the sale subtotal.
     */
    @Query("SELECT COUNT(*) FROM sales sale WHERE sale.discount_amount_minor < 0 OR sale.discount_amount_minor > sale.subtotal_amount_minor")
    suspend fun invalidSaleDiscountMathCount(): Int

    /**
     * A payment is counted when it has no sale, or when amount_minor is NULL or negative.
     */
    @Query("SELECT COUNT(*) FROM sale_payments payment LEFT JOIN sales sales ON sales.id = payment.sale_id WHERE sales.id IS NULL OR payment.amount_minor IS NULL OR payment.amount_minor < 0")
    suspend fun orphanPaymentCount(): Int

    /**
     * Movements whose sale_id has no sale row.
     */
    @Query("SELECT COUNT(*) FROM sale_stock_movements movement LEFT JOIN sales sales ON sales.id = movement.sale_id WHERE sales.id IS NULL")
    suspend fun orphanSaleStockMovementCount(): Int

    /**
     * A movement is counted when quantity_delta is 0 or more, because sale movements must reduce
     * stock. It is also counted when a SERVICE line meets a non-SERVICE item, or when a SERVICE
     * line's movement type is not SALE_SERVICE_NON_INVENTORY.
     */
    @Query("SELECT COUNT(*) FROM sale_stock_movements movement LEFT JOIN sale_lines line ON line.sale_id = movement.sale_id AND line.item_id = movement.item_id LEFT JOIN catalog_items item ON item.id = movement.item_id WHERE movement.quantity_delta >= 0 OR (line.inventory_behavior = 'SERVICE' AND item.inventory_behavior != 'SERVICE') OR (line.inventory_behavior = 'SERVICE' AND movement.movement_type != 'SALE_SERVICE_NON_INVENTORY')")
    suspend fun serviceSaleStockMovementCount(): Int

    /**
     * NULL, empty and RETAIL_POS context types are exempt. Any other type needs a
     * commercial_context_domain.
     */
    @Query("""
        SELECT COUNT(*) FROM sales
        WHERE commercial_context_type IS NOT NULL
          AND commercial_context_type != ''
          AND commercial_context_type != 'RETAIL_POS'
          AND commercial_context_domain IS NULL
    """)
    /**
     * Returns 0 when every non-retail sale carries a domain.
     */
    suspend fun nonStandardSaleMissingContextCount(): Int

    /**
     * Movements with a zero delta are exempt from the location rule.
     */
    @Query("SELECT COUNT(*) FROM sale_stock_movements movement WHERE movement.quantity_delta != 0 AND (movement.inventory_location_id IS NULL OR movement.inventory_location_id = '')")
    suspend fun stockMovementUnknownLocationCount(): Int

    /**
     * A sale is counted when it has no receipt snapshot or when the snapshot's payload is NULL or
     * empty.
     */
    @Query("SELECT COUNT(*) FROM sales sale LEFT JOIN sale_receipt_snapshots snapshot ON snapshot.sale_id = sale.id WHERE snapshot.sale_id IS NULL OR snapshot.payload_json IS NULL OR snapshot.payload_json = ''")
    suspend fun saleMissingReceiptSnapshotCount(): Int

    /**
     * A sale is counted when it has no payment, or when a payment's fx_snapshot_id matches no rate
     * snapshot.
     */
    @Query("SELECT COUNT(*) FROM sales sale LEFT JOIN sale_payments payment ON payment.sale_id = sale.id LEFT JOIN fx_rate_snapshots fx ON fx.id = payment.fx_snapshot_id WHERE payment.sale_id IS NULL OR fx.id IS NULL")
    suspend fun saleMissingFxSnapshotCount(): Int

    @Query("SELECT COUNT(*) FROM sale_payments payment LEFT JOIN sales sale ON sale.id = payment.sale_id WHERE sale.id IS NULL")
    suspend fun orphanFxSnapshotCount(): Int

    /**
     * Picks the most recently updated ACTIVE order. profileWithMultipleActiveOrdersCount reports
     * whether more than one exists.
     */
    @Query("SELECT * FROM open_orders WHERE profile = :profile AND status = 'ACTIVE' ORDER BY updated_at DESC LIMIT 1")
    suspend fun activeOpenOrder(profile: String): OpenOrderEntity?

    @Query("SELECT * FROM open_orders WHERE profile = :profile AND status = 'ACTIVE' ORDER BY updated_at DESC LIMIT 1")
    fun activeOpenOrderFlow(profile: String): Flow<OpenOrderEntity?>

    /**
     * context_key identifies an order independently of its profile.
     */
    @Query("SELECT * FROM open_orders WHERE context_key = :contextKey LIMIT 1")
    suspend fun openOrder(contextKey: String): OpenOrderEntity?

    @Query("SELECT * FROM open_orders WHERE profile = :profile ORDER BY updated_at DESC")
    fun openOrders(profile: String): Flow<List<OpenOrderEntity>>

    /**
     * Every order of the profile regardless of status, newest update first.
     */
    @Query("SELECT * FROM open_orders WHERE profile = :profile ORDER BY updated_at DESC")
    suspend fun openOrdersNow(profile: String): List<OpenOrderEntity>

    /**
     * Lines are keyed by the order id, not by context_key.
     */
    @Query("SELECT * FROM open_order_lines WHERE open_order_id = :orderId")
    suspend fun openOrderLines(orderId: String): List<OpenOrderLineEntity>

    /**
     * Full-row replace on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOpenOrder(value: OpenOrderEntity)

    /**
     * Replaces lines by key. Lines not passed are kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOpenOrderLines(values: List<OpenOrderLineEntity>)

    /**
     * Deletes only the header. Lines are removed separately through deleteOpenOrderLines with the
     * order id.
     */
    @Query("DELETE FROM open_orders WHERE context_key = :contextKey")
    suspend fun deleteOpenOrder(contextKey: String)

    /**
     * Physical delete of every line of the order.
     */
    @Query("DELETE FROM open_order_lines WHERE open_order_id = :orderId")
    suspend fun deleteOpenOrderLines(orderId: String)

    /**
     * Removes HELD orders that have no lines. Empty ACTIVE orders are kept.
     */
    @Query("DELETE FROM open_orders WHERE profile = :profile AND status = 'HELD' AND NOT EXISTS (SELECT 1 FROM open_order_lines line WHERE line.open_order_id = open_orders.id)")
    suspend fun deleteEmptyHeldOrders(profile: String)

    /**
     * The order matching exceptKey is left untouched, so this call and markOpenOrderActive
     * together leave at most one ACTIVE order per profile.
     */
    @Query("UPDATE open_orders SET status = 'HELD', updated_at = :now WHERE profile = :profile AND context_key != :exceptKey AND status = 'ACTIVE'")
    suspend fun holdOtherOpenOrders(profile: String, exceptKey: String, now: Long)

    /**
     * Not limited by profile or current status; any order with this key becomes ACTIVE.
     */
    @Query("UPDATE open_orders SET status = 'ACTIVE', updated_at = :now WHERE context_key = :contextKey")
    suspend fun markOpenOrderActive(contextKey: String, now: Long)

    @Query("SELECT COUNT(*) FROM open_orders")
    suspend fun openOrderCountNow(): Int

    /**
     * A line is counted when its order is missing, or when it has a NULL or empty
     * inventory_source_location_id.
     */
    @Query("SELECT COUNT(*) FROM open_order_lines line LEFT JOIN open_orders open_order ON open_order.id = line.open_order_id WHERE open_order.id IS NULL OR line.inventory_source_location_id IS NULL OR line.inventory_source_location_id = ''")
    suspend fun orphanOpenOrderLineCount(): Int

    /**
     * Only ACTIVE and HELD are valid statuses here. A NULL status is not counted, because NOT IN
     * yields NULL for it.
     */
    @Query("SELECT COUNT(*) FROM open_orders WHERE status NOT IN ('ACTIVE','HELD')")
    suspend fun invalidOpenOrderStatusCount(): Int

    /**
     * Number of profiles holding more than one ACTIVE order. It should stay 0.
     */
    @Query("SELECT COUNT(*) FROM (SELECT profile FROM open_orders WHERE status = 'ACTIVE' GROUP BY profile HAVING COUNT(*) > 1)")
    suspend fun profileWithMultipleActiveOrdersCount(): Int

    /**
     * Orders with at least one line.
     */
    @Query("SELECT COUNT(*) FROM open_orders open_order WHERE EXISTS (SELECT 1 FROM open_order_lines line WHERE line.open_order_id = open_order.id)")
    suspend fun nonEmptyOpenOrderCountNow(): Int

    @Query("SELECT * FROM outbox_events ORDER BY created_at DESC LIMIT 50")
    suspend fun recentOutboxEvents(): List<OutboxEventEntity>

    @Query("SELECT * FROM sales ORDER BY created_at DESC LIMIT 50")
    fun recentSales(): Flow<List<SaleEntity>>

    @Query("SELECT * FROM sales ORDER BY created_at DESC LIMIT 50")
    suspend fun recentSalesNow(): List<SaleEntity>

    @Query("SELECT * FROM sale_lines WHERE sale_id = :saleId")
    suspend fun saleLinesNow(saleId: String): List<SaleLineEntity>

    @Query("SELECT * FROM sales WHERE id = :saleId LIMIT 1")
    suspend fun saleNow(saleId: String): SaleEntity?

    @Query("SELECT * FROM sale_receipt_snapshots WHERE sale_id = :saleId LIMIT 1")
    suspend fun saleReceiptSnapshotNow(saleId: String): SaleReceiptSnapshotEntity?

    @Query("SELECT * FROM receipt_configurations WHERE organization_id = :org AND site_id = :site AND active = 1 LIMIT 1")
    suspend fun receiptConfigurationNow(org: String, site: String): ReceiptConfigurationEntity?

    @Query("SELECT * FROM sale_payments WHERE sale_id = :saleId LIMIT 1")
    suspend fun salePaymentNow(saleId: String): PaymentEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSaleReceiptSnapshot(value: SaleReceiptSnapshotEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReceiptConfiguration(value: ReceiptConfigurationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAudit(value: AuditEventEntity)

    @Query("SELECT * FROM audit_events ORDER BY created_at DESC LIMIT 20")
    suspend fun recentAuditEvents(): List<AuditEventEntity>

    @Query("SELECT * FROM sale_stock_movements ORDER BY created_at DESC LIMIT 100")
    suspend fun recentStockMovements(): List<StockMovementEntity>

    /**
     * The inner join drops balances whose location is missing. Inactive locations are filtered out
     * as well.
     */
    @Query("SELECT balance.item_id AS itemId, balance.inventory_location_id AS locationId, location.code AS locationCode, location.name AS locationName, location.type AS locationType, balance.quantity FROM stock_balances balance JOIN inventory_locations location ON location.id = balance.inventory_location_id WHERE location.active = 1 ORDER BY balance.item_id COLLATE NOCASE, location.name COLLATE NOCASE")
    suspend fun inventoryBalancesNow(): List<InventoryBalanceRow>

    /**
     * Counts only sale movements, not the separate stock_movements table.
     */
    @Query("SELECT COUNT(*) FROM sale_stock_movements WHERE item_id = :itemId")
    suspend fun stockMovementCountForItem(itemId: String): Int

    @Query("SELECT * FROM sale_payments ORDER BY created_at DESC LIMIT 10")
    suspend fun recentPayments(): List<PaymentEntity>

    @Query("SELECT COUNT(*) FROM sales")
    suspend fun saleCountNow(): Int

    /**
     * Number of idempotency keys used by more than one sale. SQLite groups NULLs together, so two
     * sales with NULL keys count as one duplicate group.
     */
    @Query("SELECT COUNT(*) FROM (SELECT idempotency_key FROM sales GROUP BY idempotency_key HAVING COUNT(*) > 1)")
    suspend fun duplicateSaleIdempotencyCount(): Int

    /**
     * Contexts whose sale_id has no sale row.
     */
    @Query("SELECT COUNT(*) FROM specialized_contexts context LEFT JOIN sales sale ON sale.id = context.sale_id WHERE sale.id IS NULL")
    suspend fun orphanSpecializedContextCount(): Int

    /**
     * Counts payment methods whose code is exactly 'INVALID'.
     */
    @Query("SELECT COUNT(*) FROM payment_methods WHERE code = 'INVALID'")
    suspend fun invalidCheckoutModeCount(): Int

    /**
     * FINAL and CONSOLIDATED are the only valid closure statuses. A NULL status is not counted.
     */
    @Query("SELECT COUNT(*) FROM immutable_day_closures WHERE status NOT IN ('FINAL','CONSOLIDATED')")
    suspend fun invalidImmutableDayClosureStatusCount(): Int

    /**
     * Adjustments whose closure row is missing.
     */
    @Query("SELECT COUNT(*) FROM immutable_day_closure_adjustments adjustment LEFT JOIN immutable_day_closures closure ON closure.id = adjustment.closure_id WHERE closure.id IS NULL")
    suspend fun orphanDayClosureAdjustmentCount(): Int

    @Query("SELECT COUNT(*) FROM immutable_day_closure_currency_totals total LEFT JOIN immutable_day_closures closure ON closure.id = total.closure_id WHERE closure.id IS NULL")
    suspend fun orphanDayClosureCurrencyTotalCount(): Int

    @Query("SELECT COUNT(*) FROM immutable_day_closure_payment_totals total LEFT JOIN immutable_day_closures closure ON closure.id = total.closure_id WHERE closure.id IS NULL")
    suspend fun orphanDayClosurePaymentTotalCount(): Int

    @Query("SELECT COUNT(*) FROM immutable_day_closure_tax_totals total LEFT JOIN immutable_day_closures closure ON closure.id = total.closure_id WHERE closure.id IS NULL")
    suspend fun orphanDayClosureTaxTotalCount(): Int

    /**
     * Transfer lines whose header row is missing.
     */
    @Query("SELECT COUNT(*) FROM inventory_transfer_lines line LEFT JOIN inventory_transfers transferHeader ON transferHeader.id = line.transfer_id WHERE transferHeader.id IS NULL")
    suspend fun orphanInventoryTransferLineCount(): Int

    /**
     * NULL status is checked explicitly, because NOT IN yields NULL for it rather than true.
     */
    @Query("SELECT COUNT(*) FROM inventory_transfers WHERE status IS NULL OR status NOT IN ('DISPATCHED','RECEIVED','CANCELLED')")
    suspend fun invalidInventoryTransferStatusCount(): Int

    @Query("SELECT COUNT(*) FROM inventory_transfers transferHeader LEFT JOIN inventory_transfer_lines line ON line.transfer_id = transferHeader.id LEFT JOIN (SELECT transfer_id, transferred FROM inventory_reconciliations GROUP BY transfer_id) reconciliation ON reconciliation.transfer_id = transferHeader.id WHERE transferHeader.status = 'RECEIVED' AND (reconciliation.transfer_id IS NULL OR reconciliation.transferred != (SELECT COALESCE(SUM(quantity),0) FROM inventory_transfer_lines WHERE transfer_id = transferHeader.id) OR line.transfer_id IS NULL)")
    suspend fun receivedTransferImbalanceCount(): Int

    /**
     * One context per organization, site and profile; a conflict replaces the whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertActiveBusinessContext(value: ActiveBusinessContextEntity)

    @Query("SELECT * FROM active_business_context WHERE organization_id = :org AND site_id = :site AND profile_code = :profile LIMIT 1")
    suspend fun activeBusinessContextNow(org: String, site: String, profile: String): ActiveBusinessContextEntity?

    @Query("SELECT * FROM active_business_context WHERE organization_id = :org AND site_id = :site AND profile_code = :profile LIMIT 1")
    fun activeBusinessContextFlow(org: String, site: String, profile: String): kotlinx.coroutines.flow.Flow<ActiveBusinessContextEntity?>

    /**
     * Physical delete of the stored context.
     */
    @Query("DELETE FROM active_business_context WHERE organization_id = :org AND site_id = :site AND profile_code = :profile")
    suspend fun clearActiveBusinessContext(org: String, site: String, profile: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContext(value: SpecializedContextEntity)

    /**
     * Only active users with a password_hash that is neither empty nor NULL are counted. The Flow
     * re-emits on table changes.
     */
    @Query("SELECT COUNT(*) FROM local_users WHERE organization_id = :org AND site_id = :site AND active = 1 AND password_hash != ''")
    fun credentialedLocalUserCount(org: String, site: String): kotlinx.coroutines.flow.Flow<Int>

    @Query("SELECT * FROM local_users WHERE organization_id = :org AND site_id = :site AND active = 1 AND password_hash != ''")
    suspend fun credentialedLocalUsersNow(org: String, site: String): List<LocalUserEntity>

    /**
     * One-shot form of credentialedLocalUserCount.
     */
    @Query("SELECT COUNT(*) FROM local_users WHERE organization_id = :org AND site_id = :site AND active = 1 AND password_hash != ''")
    suspend fun credentialedLocalUserCountNow(org: String, site: String): Int

    @Query("SELECT * FROM local_users WHERE id = :id LIMIT 1")
    suspend fun localUserNow(id: String): LocalUserEntity?

    @Query("SELECT * FROM local_users WHERE organization_id = :org AND site_id = :site AND username = :username LIMIT 1")
    suspend fun localUserByUsernameAnyStatus(org: String, site: String, username: String): LocalUserEntity?

    @Query("SELECT * FROM local_users WHERE organization_id = :org AND site_id = :site ORDER BY active DESC, username COLLATE NOCASE")
    suspend fun localUsersNow(org: String, site: String): List<LocalUserEntity>

    /**
     * Full-row replace on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLocalUser(value: LocalUserEntity)

    /**
     * Soft delete. A lookup by id still returns the row.
     */
    @Query("UPDATE local_users SET active = 0, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivateLocalUser(id: String)

    @Query("SELECT * FROM local_roles WHERE id = :id LIMIT 1")
    suspend fun localRoleNow(id: String): LocalRoleEntity?

    @Query("SELECT * FROM local_roles WHERE organization_id = :org AND site_id = :site AND role = :name LIMIT 1")
    suspend fun localRoleByNameAnyStatus(org: String, site: String, name: String): LocalRoleEntity?

    @Query("SELECT * FROM local_roles WHERE organization_id = :org AND site_id = :site ORDER BY active DESC, role COLLATE NOCASE")
    suspend fun localRolesNow(org: String, site: String): List<LocalRoleEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLocalRole(value: LocalRoleEntity)

    /**
     * Soft delete of a role.
     */
    @Query("UPDATE local_roles SET active = 0, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivateLocalRole(id: String)

    /**
     * Oldest first.
     */
    @Query("SELECT * FROM finance_expenses WHERE organization_id = :org AND site_id = :site ORDER BY created_at")
    suspend fun expensesNow(org: String, site: String): List<LocalExpenseEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExpense(value: LocalExpenseEntity)

    /**
     * Pinned notes first, then newest first.
     */
    @Query("SELECT * FROM noticeboard_notes WHERE organization_id = :org AND site_id = :site ORDER BY pinned DESC, created_at DESC")
    suspend fun noticesNow(org: String, site: String): List<NoticeboardNoteEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNotice(value: NoticeboardNoteEntity)

    @Query("SELECT * FROM local_customers WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY name COLLATE NOCASE")
    suspend fun customersNow(org: String, site: String): List<LocalCustomerEntity>

    @Query("SELECT * FROM local_customers WHERE id = :id LIMIT 1")
    suspend fun customerAnyNow(id: String): LocalCustomerEntity?

    @Query("SELECT * FROM local_customers WHERE organization_id = :org AND site_id = :site AND active = 1 AND (name || ' ' || phone || ' ' || email || ' ' || country || ' ' || identity) LIKE '%' || :pattern || '%' COLLATE NOCASE ORDER BY name COLLATE NOCASE LIMIT 50")
    suspend fun searchCustomersNow(org: String, site: String, pattern: String): List<LocalCustomerEntity>

    /**
     * The phone != '' guard means an empty argument never matches a customer.
     */
    @Query("SELECT * FROM local_customers WHERE organization_id = :org AND site_id = :site AND active = 1 AND phone != '' AND phone = :phone LIMIT 1")
    suspend fun customerByPhoneNow(org: String, site: String, phone: String): LocalCustomerEntity?

    @Query("SELECT * FROM local_customers WHERE organization_id = :org AND site_id = :site AND active = 1 AND email != '' AND email = :email LIMIT 1")
    suspend fun customerByEmailNow(org: String, site: String, email: String): LocalCustomerEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCustomer(value: LocalCustomerEntity)

    /**
     * Unlike customerAnyNow, this returns null for inactive customers.
     */
    @Query("SELECT * FROM local_customers WHERE id = :id AND active = 1 LIMIT 1")
    suspend fun customerNow(id: String): LocalCustomerEntity?

    @Query("SELECT COUNT(*) FROM local_customers WHERE organization_id = :org AND site_id = :site AND active = 1")
    suspend fun customerCountNow(org: String, site: String): Int

    /**
     * Newest OPEN shift for the register, by opened_at.
     */
    @Query("SELECT * FROM register_shifts WHERE organization_id = :org AND site_id = :site AND register_code = :registerCode AND status = 'OPEN' ORDER BY opened_at DESC LIMIT 1")
    suspend fun openRegisterShiftNow(org: String, site: String, registerCode: String): RegisterShiftEntity?

    @Query("SELECT * FROM register_shifts WHERE organization_id = :org AND site_id = :site AND register_code = :registerCode ORDER BY opened_at DESC LIMIT 100")
    suspend fun registerShiftsNow(org: String, site: String, registerCode: String): List<RegisterShiftEntity>

    /**
     * Highest sequence for that register and business date, or 0 when none exists yet.
     */
    @Query("SELECT COALESCE(MAX(business_date_sequence), 0) FROM register_shifts WHERE organization_id = :org AND site_id = :site AND register_code = :registerCode AND business_date_key = :businessDate")
    suspend fun maxRegisterShiftSequenceNow(org: String, site: String, registerCode: String, businessDate: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRegisterShift(value: RegisterShiftEntity)

    /**
     * The status = 'OPEN' guard makes this a one-time close. It returns 1 on success, and 0 when
     * the shift is already closed or unknown.
     */
    @Query("UPDATE register_shifts SET status = 'CLOSED', closed_at = :closedAt, closed_by_code = :operatorCode, closed_by_name = :operatorName WHERE id = :id AND status = 'OPEN'")
    suspend fun closeRegisterShift(id: String, closedAt: Long, operatorCode: String, operatorName: String): Int

    @Query("SELECT * FROM local_registers WHERE organization_id = :org AND site_id = :site AND register_code = :code AND active = 1 LIMIT 1")
    suspend fun localRegisterByCodeNow(org: String, site: String, code: String): LocalRegisterEntity?

    @Query("SELECT * FROM local_registers WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY register_code COLLATE NOCASE")
    suspend fun localRegistersNow(org: String, site: String): List<LocalRegisterEntity>

    /**
     * There is no ORDER BY, so with several active defaults the row returned is not fixed.
     */
    @Query("SELECT * FROM local_registers WHERE organization_id = :org AND site_id = :site AND active = 1 AND is_default_for_site = 1 LIMIT 1")
    suspend fun defaultLocalRegisterNow(org: String, site: String): LocalRegisterEntity?

    @Query("UPDATE local_registers SET is_default_for_site = 0 WHERE organization_id = :org AND site_id = :site")
    suspend fun clearDefaultLocalRegisters(org: String, site: String)

    /**
     * Flags the active register with this code and clears every other active one. Inactive
     * registers are untouched. If no active register matches, none is left as default.
     */
    @Query("UPDATE local_registers SET is_default_for_site = CASE WHEN register_code = :code THEN 1 ELSE 0 END WHERE organization_id = :org AND site_id = :site AND active = 1")
    suspend fun setDefaultLocalRegister(org: String, site: String, code: String)

    /**
     * Returns the SQLite row id of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLocalRegister(value: LocalRegisterEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEndDay(value: EndDayRecordEntity)

    /**
     * Ten most recent records by ended_at.
     */
    @Query("SELECT * FROM end_day_records WHERE organization_id = :org AND site_id = :site ORDER BY ended_at DESC LIMIT 10")
    suspend fun endDaysNow(org: String, site: String): List<EndDayRecordEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRegisterReport(value: RegisterReportEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRegisterReportAllocations(values: List<RegisterReportAllocationEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRegisterReportCurrencyTotals(values: List<RegisterReportCurrencyTotalEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRegisterReportItemTotals(values: List<RegisterReportItemTotalEntity>)

    /**
     * Newest business date first, then newest creation.
     */
    @Query("SELECT * FROM register_reports WHERE organization_id = :org AND site_id = :site ORDER BY business_date DESC, created_at DESC LIMIT 30")
    suspend fun registerReportsNow(org: String, site: String): List<RegisterReportEntity>

    @Query("SELECT * FROM register_reports WHERE id = :reportId LIMIT 1")
    suspend fun registerReportNow(reportId: String): RegisterReportEntity?

    @Query("SELECT * FROM register_reports WHERE organization_id = :org AND site_id = :site AND register_code = :registerCode ORDER BY business_date DESC, created_at DESC LIMIT 1")
    suspend fun previousRegisterReportNow(org: String, site: String, registerCode: String): RegisterReportEntity?

    @Query("SELECT * FROM register_reports WHERE organization_id = :org AND site_id = :site AND register_code = :registerCode AND business_date = :businessDate AND report_type = 'Z' ORDER BY sequence_number DESC LIMIT 1")
    suspend fun lastDayZNow(org: String, site: String, registerCode: String, businessDate: String): RegisterReportEntity?

    @Query("SELECT * FROM register_report_allocations WHERE report_id = :reportId")
    suspend fun registerReportAllocationsNow(reportId: String): List<RegisterReportAllocationEntity>

    /**
     * All currency totals of one report.
     */
    @Query("SELECT * FROM register_report_currency_totals WHERE report_id = :reportId")
    suspend fun registerReportCurrencyTotalsNow(reportId: String): List<RegisterReportCurrencyTotalEntity>

    @Query("SELECT * FROM register_report_item_totals WHERE report_id = :reportId")
    suspend fun registerReportItemTotalsNow(reportId: String): List<RegisterReportItemTotalEntity>

    /**
     * BETWEEN includes both ends of the window. Grouping by id and name snapshot puts an item sold
     * under two names into two rows.
     */
    @Query("SELECT sale_lines.item_id AS itemId, sale_lines.item_name_snapshot AS itemName, COALESCE(SUM(sale_lines.quantity), 0) AS quantity, COALESCE(SUM(sale_lines.line_gross_total_amount_minor), 0) AS totalAmountMinor FROM sales JOIN sale_lines ON sales.id = sale_lines.sale_id WHERE sales.organization_id = :org AND sales.site_id = :site AND sales.register_code = :registerCode AND sales.created_at BETWEEN :fromEpoch AND :toEpoch GROUP BY sale_lines.item_id, sale_lines.item_name_snapshot ORDER BY sale_lines.item_name_snapshot COLLATE NOCASE")
    suspend fun registerReportItemAggregateNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): List<RegisterReportItemAggregateRow>

    /**
     * Highest sequence for that report type and day, or 0 when none exists.
     */
    @Query("SELECT COALESCE(MAX(sequence_number), 0) FROM register_reports WHERE organization_id = :org AND site_id = :site AND register_code = :registerCode AND business_date = :businessDate AND report_type = :reportType")
    suspend fun maxRegisterReportSequenceNow(org: String, site: String, registerCode: String, businessDate: String, reportType: String): Int

    /**
     * The inner join counts only sales that have at least one line. The result is NULL when no
     * sale falls in the window.
     */
    @Query("SELECT MIN(sales.created_at) FROM sales JOIN sale_lines ON sales.id = sale_lines.sale_id WHERE sales.organization_id = :org AND sales.site_id = :site AND sales.register_code = :registerCode AND sales.created_at BETWEEN :fromEpoch AND :toEpoch")
    suspend fun firstSaleEpochNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): Long?

    @Query("SELECT MIN(created_at) FROM finance_expenses WHERE organization_id = :org AND site_id = :site AND register_code = :registerCode AND created_at BETWEEN :fromEpoch AND :toEpoch")
    suspend fun firstExpenseEpochNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): Long?

    @Query("SELECT payments.currency AS currency, COALESCE(SUM(sales.total_amount), 0) AS totalAmount, MIN(payments.created_at) AS firstEpoch, MAX(sales.created_at) AS lastEpoch FROM sales JOIN payments ON sales.id = payments.sale_id WHERE sales.organization_id = :org AND sales.site_id = :site AND sales.register_code = :registerCode AND sales.created_at BETWEEN :fromEpoch AND :toEpoch GROUP BY payments.currency ORDER BY payments.currency")
    suspend fun dayClosureSalesAggregateNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): List<DayClosureCurrencyAggregateRow>

    /**
     * Window bounds are inclusive. Currencies with no expense do not appear.
     */
    @Query("SELECT currency, COALESCE(SUM(amount), 0) AS totalAmount, MIN(created_at) AS firstEpoch, MAX(created_at) AS lastEpoch FROM finance_expenses WHERE organization_id = :org AND site_id = :site AND register_code = :registerCode AND created_at BETWEEN :fromEpoch AND :toEpoch GROUP BY currency ORDER BY currency")
    suspend fun dayClosureExpenseAggregateNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): List<DayClosureExpenseAggregateRow>

    /**
     * One row per currency and payment method, with inclusive bounds, filtered on the sale's
     * created_at.
     */
    @Query("SELECT sale_payments.currency_code AS currencyCode, sale_payments.payment_method_code AS methodCode, COALESCE(SUM(sale_payments.currency_amount_minor), 0) AS totalAmountMinor, COALESCE(SUM(sale_payments.usd_amount_minor), 0) AS usdAmountMinor, MIN(sale_payments.created_at) AS firstEpoch, MAX(sale_payments.created_at) AS lastEpoch FROM sales JOIN sale_payments ON sales.id = sale_payments.sale_id WHERE sales.organization_id = :org AND sales.site_id = :site AND sales.register_code = :registerCode AND sales.created_at BETWEEN :fromEpoch AND :toEpoch GROUP BY sale_payments.currency_code, sale_payments.payment_method_code ORDER BY sale_payments.currency_code, sale_payments.payment_method_code")
    suspend fun dayClosurePaymentAggregateNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): List<DayClosurePaymentAggregateRow>

    /**
     * One row per currency, tax code and tax name.
     */
    @Query("SELECT tax.currency_code AS currencyCode, tax.tax_code AS taxCode, tax.tax_name AS taxName, COALESCE(SUM(tax.tax_amount_minor), 0) AS totalTaxAmountMinor, MIN(tax.created_at) AS firstEpoch, MAX(tax.created_at) AS lastEpoch FROM sales JOIN sale_tax_breakdowns tax ON sales.id = tax.sale_id WHERE sales.organization_id = :org AND sales.site_id = :site AND sales.register_code = :registerCode AND sales.created_at BETWEEN :fromEpoch AND :toEpoch GROUP BY tax.currency_code, tax.tax_code, tax.tax_name ORDER BY tax.currency_code, tax.tax_code")
    suspend fun dayClosureTaxAggregateNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): List<DayClosureTaxAggregateRow>

    /**
     * Lookup by closure id.
     */
    @Query("SELECT * FROM immutable_day_closures WHERE id = :closureId LIMIT 1")
    suspend fun immutableDayClosureNow(closureId: String): ImmutableDayClosureEntity?

    @Query("SELECT * FROM immutable_day_closures WHERE organization_id = :org AND site_id = :site AND register_code = :registerCode AND business_date = :businessDate LIMIT 1")
    suspend fun immutableDayClosureByKeyNow(org: String, site: String, registerCode: String, businessDate: String): ImmutableDayClosureEntity?

    @Query("SELECT * FROM immutable_day_closures WHERE organization_id = :org AND site_id = :site ORDER BY business_date DESC, created_at DESC LIMIT 50")
    suspend fun immutableDayClosuresNow(org: String, site: String): List<ImmutableDayClosureEntity>

    /**
     * Latest closure for the register by business date, with closed_at breaking ties.
     */
    @Query("SELECT * FROM immutable_day_closures WHERE organization_id = :org AND site_id = :site AND register_code = :registerCode ORDER BY business_date DESC, closed_at DESC LIMIT 1")
    suspend fun previousImmutableDayClosureNow(org: String, site: String, registerCode: String): ImmutableDayClosureEntity?

    @Query("SELECT * FROM immutable_day_closure_adjustments WHERE closure_id = :closureId ORDER BY created_at, id")
    suspend fun dayClosureAdjustmentsNow(closureId: String): List<DayClosureAdjustmentEntity>

    /**
     * Latest adjustment. id breaks ties between equal created_at values.
     */
    @Query("SELECT * FROM immutable_day_closure_adjustments WHERE closure_id = :closureId ORDER BY created_at DESC, id DESC LIMIT 1")
    suspend fun lastDayClosureAdjustmentNow(closureId: String): DayClosureAdjustmentEntity?

    @Query("SELECT * FROM immutable_day_closure_currency_totals WHERE closure_id = :closureId ORDER BY currency_code")
    suspend fun dayClosureCurrencyTotalsNow(closureId: String): List<DayClosureCurrencyTotalEntity>

    /**
     * Ordered by currency, then payment method.
     */
    @Query("SELECT * FROM immutable_day_closure_payment_totals WHERE closure_id = :closureId ORDER BY currency_code, payment_method_code")
    suspend fun dayClosurePaymentTotalsNow(closureId: String): List<DayClosurePaymentTotalEntity>

    @Query("SELECT * FROM immutable_day_closure_tax_totals WHERE closure_id = :closureId ORDER BY currency_code, tax_code")
    suspend fun dayClosureTaxTotalsNow(closureId: String): List<DayClosureTaxTotalEntity>

    /**
     * Full-row replace on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertImmutableDayClosure(value: ImmutableDayClosureEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDayClosureCurrencyTotals(values: List<DayClosureCurrencyTotalEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDayClosurePaymentTotals(values: List<DayClosurePaymentTotalEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDayClosureTaxTotals(values: List<DayClosureTaxTotalEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDayClosureAdjustment(value: DayClosureAdjustmentEntity)

    /**
     * SUM is NULL when no row matches, hence the nullable result. Filters on date_epoch, not
     * created_at.
     */
    @Query("SELECT SUM(total_amount) FROM finance_sales WHERE organization_id = :org AND site_id = :site AND currency = :currency AND date_epoch BETWEEN :fromEpoch AND :toEpoch")
    suspend fun saleSumForWindow(org: String, site: String, currency: String, fromEpoch: Long, toEpoch: Long): Long?

    @Query("SELECT SUM(amount) FROM finance_expenses WHERE organization_id = :org AND site_id = :site AND currency = :currency AND date_epoch BETWEEN :fromEpoch AND :toEpoch")
    suspend fun expenseSumForWindow(org: String, site: String, currency: String, fromEpoch: Long, toEpoch: Long): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSalesAllocationRule(value: SalesAllocationRuleEntity)

    /**
     * A repeated call is a no-op because of the active = 1 guard.
     */
    @Query("UPDATE sales_allocation_rules SET active = 0, updated_at = :now WHERE id = :id AND active = 1")
    suspend fun deactivateSalesAllocationRule(id: String, now: Long)

    /**
     * Sorted by sort_order, then by name ignoring case.
     */
    @Query("SELECT * FROM sales_allocation_rules WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY sort_order, name COLLATE NOCASE")
    suspend fun salesAllocationRulesNow(org: String, site: String): List<SalesAllocationRuleEntity>

    /**
     * The site's default tax comes first.
     */
    @Query("SELECT * FROM tax_definitions WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY is_default_for_site DESC, name COLLATE NOCASE")
    suspend fun taxesNow(org: String, site: String): List<TaxDefinitionEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTax(value: TaxDefinitionEntity)

    /**
     * Deactivating also clears the default flag, so an inactive tax is never the default.
     */
    @Query("UPDATE tax_definitions SET active = 0, is_default_for_site = 0, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivateTax(id: String)

    /**
     * An empty list returns an empty list. Inactive ids are skipped without error.
     */
    @Query("SELECT * FROM tax_definitions WHERE id IN (:ids) AND active = 1")
    suspend fun taxesByIds(ids: List<String>): List<TaxDefinitionEntity>

    @Query("SELECT * FROM financial_accounts WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY account_type, name COLLATE NOCASE")
    suspend fun financialAccountsNow(org: String, site: String): List<FinancialAccountEntity>

    /**
     * Active accounts of one type, sorted by name.
     */
    @Query("SELECT * FROM financial_accounts WHERE organization_id = :org AND site_id = :site AND active = 1 AND account_type = :type ORDER BY name COLLATE NOCASE")
    suspend fun financialAccountsByTypeNow(org: String, site: String, type: String): List<FinancialAccountEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFinancialAccount(value: FinancialAccountEntity)

    /**
     * Also clears the default flag.
     */
    @Query("UPDATE financial_accounts SET active = 0, is_default_for_site = 0, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivateFinancialAccount(id: String)

    /**
     * Clears defaults only within one account type. Until another account is saved as default,
     * that type has none.
     */
    @Query("UPDATE financial_accounts SET is_default_for_site = 0 WHERE organization_id = :org AND site_id = :site AND account_type = :type")
    suspend fun clearDefaultFinancialAccounts(org: String, site: String, type: String)

    /**
     * Sorted by type, then by name ignoring case.
     */
    @Query("SELECT * FROM payment_methods WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY type, name COLLATE NOCASE")
    suspend fun paymentMethodsNow(org: String, site: String): List<PaymentMethodEntity>

    @Query("SELECT * FROM payment_methods WHERE id = :id LIMIT 1")
    suspend fun paymentMethodNow(id: String): PaymentMethodEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPaymentMethod(value: PaymentMethodEntity)

    /**
     * Also clears the default flag.
     */
    @Query("UPDATE payment_methods SET active = 0, is_default_for_site = 0, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivatePaymentMethod(id: String)

    /**
     * Leaves the site with no default payment method until one is saved with the flag set.
     */
    @Query("UPDATE payment_methods SET is_default_for_site = 0 WHERE organization_id = :org AND site_id = :site")
    suspend fun clearDefaultPaymentMethods(org: String, site: String)

    /**
     * Not scoped by organization or site. The default location comes first, then sellable ones,
     * then by name.
     */
    @Query("SELECT * FROM inventory_locations WHERE active = 1 ORDER BY is_default_for_site DESC, is_sellable DESC, name COLLATE NOCASE")
    suspend fun inventoryLocationsNow(): List<InventoryLocationEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertInventoryLocation(value: InventoryLocationEntity)

    /**
     * Deactivation clears the sellable and default flags as well.
     */
    @Query("UPDATE inventory_locations SET active = 0, is_sellable = 0, is_default_for_site = 0, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    suspend fun deactivateInventoryLocation(id: String)

    /**
     * Leaves the site with no default location until one is saved with the flag set.
     */
    @Query("UPDATE inventory_locations SET is_default_for_site = 0 WHERE organization_id = :org AND site_id = :site")
    suspend fun clearDefaultInventoryLocations(org: String, site: String)

    /**
     * Returns the row even when it is inactive.
     */
    @Query("SELECT * FROM inventory_locations WHERE id = :id LIMIT 1")
    suspend fun inventoryLocationNow(id: String): InventoryLocationEntity?

    @Query("SELECT * FROM inventory_locations WHERE organization_id = :org AND site_id = :site AND active = 1 AND is_default_for_site = 1 LIMIT 1")
    suspend fun defaultInventoryLocationNow(org: String, site: String): InventoryLocationEntity?

    @Query("SELECT COALESCE(SUM(quantity_delta), 0) FROM (SELECT quantity_delta FROM stock_movements WHERE item_id = :itemId AND inventory_location_id = :locationId UNION ALL SELECT quantity_delta FROM sale_stock_movements WHERE item_id = :itemId AND inventory_location_id = :locationId)")
    suspend fun inventoryQuantityNow(itemId: String, locationId: String): Int

    /**
     * Full-row replace on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInventoryTransfer(value: InventoryTransferEntity)

    /**
     * Updates by primary key. When no row has that key, nothing is written.
     */
    @Update
    suspend fun updateInventoryTransfer(value: InventoryTransferEntity)

    /**
     * Replaces lines by key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInventoryTransferLines(values: List<InventoryTransferLineEntity>)

    /**
     * The 100 newest transfers.
     */
    @Query("SELECT * FROM inventory_transfers ORDER BY created_at DESC LIMIT 100")
    suspend fun inventoryTransfersNow(): List<InventoryTransferEntity>

    /**
     * Lines in id order.
     */
    @Query("SELECT * FROM inventory_transfer_lines WHERE transfer_id = :transferId ORDER BY id")
    suspend fun inventoryTransferLinesNow(transferId: String): List<InventoryTransferLineEntity>

    @Query("SELECT * FROM inventory_transfers WHERE id = :id LIMIT 1")
    suspend fun inventoryTransferNow(id: String): InventoryTransferEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInventoryReconciliation(value: InventoryReconciliationEntity)

    /**
     * The 50 most recent by received_at.
     */
    @Query("SELECT * FROM inventory_reconciliations ORDER BY received_at DESC LIMIT 50")
    suspend fun inventoryReconciliationsNow(): List<InventoryReconciliationEntity>

    /**
     * Full-row replace on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHardwareDevice(value: HardwareDeviceEntity)

    /**
     * Sorted by type, then by name ignoring case.
     */
    @Query("SELECT * FROM local_hardware_devices WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY type, name COLLATE NOCASE")
    suspend fun hardwareDevicesNow(org: String, site: String): List<HardwareDeviceEntity>

    /**
     * Returns the row even when it is inactive.
     */
    @Query("SELECT * FROM local_hardware_devices WHERE id = :id LIMIT 1")
    suspend fun hardwareDeviceNow(id: String): HardwareDeviceEntity?

    @Query("UPDATE local_hardware_devices SET active = 0, updated_at = :updatedAt WHERE id = :id")
    suspend fun deactivateHardwareDevice(id: String, updatedAt: Long)

    /**
     * Active routes that point at the device.
     */
    @Query("SELECT COUNT(*) FROM local_hardware_routes WHERE device_id = :deviceId AND active = 1")
    suspend fun activeHardwareRouteCountForDevice(deviceId: String): Int

    /**
     * Full-row replace on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHardwareRoute(value: HardwareRouteEntity)

    /**
     * Active routes for the profile, ordered by role.
     */
    @Query("SELECT * FROM local_hardware_routes WHERE organization_id = :org AND site_id = :site AND business_profile = :profile AND active = 1 ORDER BY route_role")
    suspend fun hardwareRoutesNow(org: String, site: String, profile: String): List<HardwareRouteEntity>

    /**
     * Matches regardless of the active flag, so a deactivated route can be returned.
     */
    @Query("SELECT * FROM local_hardware_routes WHERE organization_id = :org AND site_id = :site AND business_profile = :profile AND route_role = :role LIMIT 1")
    suspend fun hardwareRouteNow(org: String, site: String, profile: String, role: String): HardwareRouteEntity?

    @Query("SELECT * FROM local_delivery_methods WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY is_default DESC, code COLLATE NOCASE")
    suspend fun deliveryMethodsNow(org: String, site: String): List<DeliveryMethodEntity>

    /**
     * Full-row replace on key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDeliveryMethod(value: DeliveryMethodEntity)

    /**
     * Default methods are never deactivated by this call. A repeated call is also a no-op.
     */
    @Query("UPDATE local_delivery_methods SET active = 0, updated_at = :now WHERE id = :id AND is_default = 0 AND active = 1")
    suspend fun deactivateDeliveryMethod(id: String, now: Long)

    /**
     * Active drivers sorted by name.
     */
    @Query("SELECT * FROM local_delivery_drivers WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY name COLLATE NOCASE")
    suspend fun deliveryDriversNow(org: String, site: String): List<DeliveryDriverEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDeliveryDriver(value: DeliveryDriverEntity)

    /**
     * A repeated call is a no-op.
     */
    @Query("UPDATE local_delivery_drivers SET active = 0, updated_at = :now WHERE id = :id AND active = 1")
    suspend fun deactivateDeliveryDriver(id: String, now: Long)

    /**
     * The packaging marked default for sales comes first.
     */
    @Query("SELECT * FROM local_delivery_packaging WHERE organization_id = :org AND site_id = :site AND active = 1 ORDER BY default_for_sales DESC, name COLLATE NOCASE")
    suspend fun deliveryPackagingNow(org: String, site: String): List<DeliveryPackagingEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDeliveryPackaging(value: DeliveryPackagingEntity)

    /**
     * A repeated call is a no-op.
     */
    @Query("UPDATE local_delivery_packaging SET active = 0, updated_at = :now WHERE id = :id AND active = 1")
    suspend fun deactivateDeliveryPackaging(id: String, now: Long)
}
