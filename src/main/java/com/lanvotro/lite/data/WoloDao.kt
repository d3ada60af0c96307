/*
 * Declares the Room data-access interface for a local point-of-sale database. It covers the
 * catalog and its variants, restaurant zones, tables and kitchen tickets, and sales with their
 * lines, payments and stock movements. It also covers register shifts, reports and day closures,
 * users, customers and site settings. Reads are either suspend functions that return a snapshot,
 * mostly named with a Now suffix, or Flow queries that Room re-runs whenever their tables change.
 * Many removals are soft: an UPDATE clears active or enabled, and the readers filter on that flag,
 * while a few child tables are deleted outright. The COUNT queries near the sales tables report
 * rows whose links or totals do not agree. The sync outbox methods form a cycle: pick eligible
 * rows, lease one, then ack, retry or finish it.
 */
package com.lanvotro.lite.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Room implements every method from its annotation and runs it against SQLite. COLLATE NOCASE
 * there folds only ASCII letters, and every other text comparison in these queries is exact and
 * case-sensitive.
 */
@Dao
interface WoloDao {
    /**
     * Returns the top-level active items of one profile. The test parentItemId = '' skips
     * variants, which hold their parent's id in that column, and it also skips rows where the
     * column is NULL. Sorting folds ASCII case, so "apple" and "Apple" sort next to each other.
     */
    @Query("SELECT * FROM catalog_items WHERE profileCode = :profile AND active = 1 AND parentItemId = '' ORDER BY designation COLLATE NOCASE")
    suspend fun catalog(profile: String): List<CatalogItemEntity>

    /**
     * Counts active items across every profile, variant children included. catalog and allCatalog,
     * by contrast, return only rows whose parentItemId is empty.
     */
    @Query("SELECT COUNT(*) FROM catalog_items WHERE active = 1")
    suspend fun catalogCountNow(): Int

    /**
     * Top-level active items for every profile. Ordering by profileCode, then id gives a stable
     * sequence across calls.
     */
    @Query("SELECT * FROM catalog_items WHERE active = 1 AND parentItemId = '' ORDER BY profileCode, id")
    suspend fun allCatalog(): List<CatalogItemEntity>

    /**
     * Matches the item id or its barcode exactly. There is no ORDER BY, so if several rows match,
     * which one LIMIT 1 returns is not fixed.
     */
    @Query("SELECT * FROM catalog_items WHERE profileCode = :profile AND (id = :raw OR barcode = :raw) AND active = 1 LIMIT 1")
    suspend fun catalogItemByLegacyCode(profile: String, raw: String): CatalogItemEntity?

    @Query("SELECT * FROM catalog_items WHERE id = :id AND active = 1 LIMIT 1")
    suspend fun catalogItemNow(id: String): CatalogItemEntity?

    @Query("SELECT * FROM catalog_items WHERE id IN (:ids) AND active = 1")
    suspend fun itemsByIds(ids: List<String>): List<CatalogItemEntity>

    /**
     * itemId is the key, so an item has at most one media row.
     */
    @Query("SELECT * FROM catalog_item_media WHERE itemId = :itemId LIMIT 1")
    suspend fun catalogItemMediaNow(itemId: String): CatalogItemMediaEntity?

    @Query("SELECT * FROM catalog_item_media WHERE itemId IN (:itemIds)")
    suspend fun catalogItemMediaForItems(itemIds: List<String>): List<CatalogItemMediaEntity>

    /**
     * With REPLACE, a row whose key is already stored is overwritten whole by the new object. A
     * field left empty in the object is therefore empty in the database afterwards. An empty list
     * writes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCatalog(items: List<CatalogItemEntity>)

    /**
     * Single-item form of insertCatalog with the same replace rule. The active flag is taken from
     * the entity as given, so writing an entity with active off hides the item from every
     * active-only read.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCatalogItem(item: CatalogItemEntity)

    /**
     * Media rows are keyed by itemId, as catalogItemMediaNow notes. This call therefore replaces
     * any earlier media of the same item instead of adding a second row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCatalogItemMedia(media: CatalogItemMediaEntity)

    /**
     * Soft delete.
     */
    @Query("UPDATE catalog_items SET active = 0 WHERE id = :id")
    suspend fun deactivateCatalogItem(id: String)

    /**
     * Deletes the item's media row; catalog_item_media has no active flag.
     */
    @Query("DELETE FROM catalog_item_media WHERE itemId = :itemId")
    suspend fun deleteCatalogItemMedia(itemId: String)

    /**
     * Fills the barcode only when the item has none stored. An item that already has a barcode
     * keeps it, and the call then changes nothing. The active flag is not checked, so inactive
     * items are filled too. Passing null leaves a NULL barcode as it is and turns an empty one
     * into NULL.
     */
    @Query("UPDATE catalog_items SET barcode = :barcode WHERE id = :id AND (barcode IS NULL OR barcode = '')")
    suspend fun backfillBarcode(id: String, barcode: String?)

    /**
     * Returns the active children of one parent across all profiles, ordered by designation with
     * ASCII case folded. Deactivated variants are left out.
     */
    @Query("SELECT * FROM catalog_items WHERE parentItemId = :parentItemId AND active = 1 ORDER BY designation COLLATE NOCASE")
    suspend fun catalogChildrenNow(parentItemId: String): List<CatalogItemEntity>

    /**
     * Adds units or overwrites those with a matching key. Units not in the list stay as they are,
     * so this call never removes a unit.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUoms(values: List<UnitOfMeasureEntity>)

    /**
     * Active units, sorted by name without regard to case.
     */
    @Query("SELECT * FROM uom_definitions WHERE active = 1 ORDER BY name COLLATE NOCASE")
    suspend fun uomsNow(): List<UnitOfMeasureEntity>

    /**
     * Has no ORDER BY, so rows come back in whatever order SQLite yields them. All three scope
     * codes must match exactly.
     */
    @Query("SELECT * FROM catalog_categories WHERE organizationCode = :org AND siteCode = :site AND profileCode = :profile AND active = 1")
    suspend fun catalogCategoriesNow(org: String, site: String, profile: String): List<CatalogCategoryEntity>

    /**
     * Replaces a category with the same key whole, its active flag included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCatalogCategory(value: CatalogCategoryEntity)

    /**
     * Soft delete.
     */
    @Query("UPDATE catalog_categories SET active = 0 WHERE id = :id")
    suspend fun deactivateCatalogCategory(id: String)

    /**
     * Active items with stockTracked set. Items not tracked in stock are excluded.
     */
    @Query("SELECT * FROM catalog_items WHERE active = 1 AND stockTracked = 1")
    suspend fun activeStockTrackedCatalogNow(): List<CatalogItemEntity>

    /**
     * Reads a single config row per organization and site. If more than one row matches, LIMIT 1
     * returns one of them without a fixed choice.
     */
    @Query("SELECT * FROM control_reporting_config WHERE organizationCode = :org AND siteCode = :site LIMIT 1")
    suspend fun controlReportingConfigNow(org: String, site: String): ControlReportingConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertControlReportingConfig(value: ControlReportingConfigEntity)

    /**
     * Same one-row-per-site read as controlReportingConfigNow, here for the commercial workspace.
     */
    @Query("SELECT * FROM commercial_workspace_config WHERE organizationCode = :org AND siteCode = :site LIMIT 1")
    suspend fun commercialWorkspaceNow(org: String, site: String): CommercialWorkspaceConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCommercialWorkspace(value: CommercialWorkspaceConfigEntity)

    /**
     * Returns screens in ascending sortOrder, and screens with equal sortOrder come in no fixed
     * order. Disabled screens are included, because the query has no enabled filter.
     */
    @Query("SELECT * FROM commercial_sales_screens WHERE workspaceId = :workspaceId ORDER BY sortOrder")
    suspend fun commercialSalesScreensNow(workspaceId: String): List<CommercialSalesScreenEntity>

    /**
     * Adds or replaces screens by key. Screens already stored but absent from the list remain.
     * Running deleteCommercialSalesScreens first makes the stored set exactly equal to the list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCommercialSalesScreens(values: List<CommercialSalesScreenEntity>)

    /**
     * Hard delete of every screen of the workspace. Screens have no soft flag in these queries.
     */
    @Query("DELETE FROM commercial_sales_screens WHERE workspaceId = :workspaceId")
    suspend fun deleteCommercialSalesScreens(workspaceId: String)

    /**
     * Counts the screens flagged default in the workspace: 0 means none is flagged, and 2 or more
     * means several are. Disabled screens are counted as well.
     */
    @Query("SELECT COUNT(*) FROM commercial_sales_screens WHERE workspaceId = :workspaceId AND isDefault = 1")
    suspend fun defaultCommercialSalesScreenCount(workspaceId: String): Int

    /**
     * Counts enabled screens of the workspace; 0 means no screen can be used.
     */
    @Query("SELECT COUNT(*) FROM commercial_sales_screens WHERE workspaceId = :workspaceId AND enabled = 1")
    suspend fun enabledCommercialSalesScreenCount(workspaceId: String): Int

    /**
     * Returns active zones by sortOrder. Where sortOrder ties, they are ordered by name with ASCII
     * case folded.
     */
    @Query("SELECT * FROM restaurant_zones WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY sortOrder, name COLLATE NOCASE")
    suspend fun restaurantZonesNow(org: String, site: String): List<RestaurantZoneEntity>

    /**
     * This lookup is active-only, so a deactivated zone returns null just as an unknown id does.
     */
    @Query("SELECT * FROM restaurant_zones WHERE id = :id AND active = 1 LIMIT 1")
    suspend fun restaurantZoneNow(id: String): RestaurantZoneEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRestaurantZone(value: RestaurantZoneEntity)

    /**
     * The active = 1 guard turns a repeat call into a no-op that keeps the first updatedAtEpochMs.
     * Tables in the zone are not touched; activeRestaurantTableCountForZone tells whether any of
     * them are still live.
     */
    @Query("UPDATE restaurant_zones SET active = 0, updatedAtEpochMs = :now WHERE id = :id AND active = 1")
    suspend fun deactivateRestaurantZone(id: String, now: Long)

    /**
     * Counts only the active zones of the site.
     */
    @Query("SELECT COUNT(*) FROM restaurant_zones WHERE organizationCode = :org AND siteCode = :site AND active = 1")
    suspend fun restaurantZoneCountAll(org: String, site: String): Int

    /**
     * Filters on availabilityStatus, not on the active flag. deactivateRestaurantTable sets it to
     * 'INACTIVE', so tables removed through it are not counted.
     */
    @Query("SELECT COUNT(*) FROM restaurant_tables WHERE zoneId = :zoneId AND availabilityStatus != 'INACTIVE'")
    suspend fun activeRestaurantTableCountForZone(zoneId: String): Int

    /**
     * Codes sort as text with ASCII case folded, so "T10" comes before "T2".
     */
    @Query("SELECT * FROM restaurant_tables WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY code COLLATE NOCASE")
    suspend fun restaurantTablesNow(org: String, site: String): List<RestaurantTableEntity>

    /**
     * Returns null for a deactivated table as well as for an unknown id.
     */
    @Query("SELECT * FROM restaurant_tables WHERE id = :id AND active = 1 LIMIT 1")
    suspend fun restaurantTableNow(id: String): RestaurantTableEntity?

    @Query("SELECT * FROM restaurant_tables WHERE organizationCode = :org AND siteCode = :site AND active = 1 AND code = :code LIMIT 1")
    suspend fun restaurantTableByCode(org: String, site: String, code: String): RestaurantTableEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRestaurantTable(value: RestaurantTableEntity)

    /**
     * Sets availabilityStatus = 'INACTIVE' together with active = 0, so status-based counts such as
     * activeRestaurantTableCountForZone also drop the table. A second call matches nothing.
     */
    @Query("UPDATE restaurant_tables SET active = 0, availabilityStatus = 'INACTIVE', updatedAtEpochMs = :now WHERE id = :id AND active = 1")
    suspend fun deactivateRestaurantTable(id: String, now: Long)

    /**
     * Counts rows with active = 1. activeRestaurantTableCountForZone filters on availabilityStatus
     * instead.
     */
    @Query("SELECT COUNT(*) FROM restaurant_tables WHERE organizationCode = :org AND siteCode = :site AND active = 1")
    suspend fun restaurantTableCountAll(org: String, site: String): Int

    /**
     * The site's config; the table has no active flag.
     */
    @Query("SELECT * FROM restaurant_production_config WHERE organizationCode = :org AND siteCode = :site LIMIT 1")
    suspend fun restaurantProductionConfigNow(org: String, site: String): RestaurantProductionConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRestaurantProductionConfig(value: RestaurantProductionConfigEntity)

    /**
     * Returns active sectors, sortOrder first, then name with ASCII case folded.
     */
    @Query("SELECT * FROM restaurant_production_sectors WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY sortOrder, name COLLATE NOCASE")
    suspend fun restaurantProductionSectorsNow(org: String, site: String): List<RestaurantProductionSectorEntity>

    /**
     * Returns null when the sector is missing or has been deactivated.
     */
    @Query("SELECT * FROM restaurant_production_sectors WHERE id = :id AND active = 1 LIMIT 1")
    suspend fun restaurantProductionSectorNow(id: String): RestaurantProductionSectorEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRestaurantProductionSector(value: RestaurantProductionSectorEntity)

    /**
     * The active = 1 guard means only the first call changes updatedAtEpochMs; later calls match
     * nothing.
     */
    @Query("UPDATE restaurant_production_sectors SET active = 0, updatedAtEpochMs = :now WHERE id = :id AND active = 1")
    suspend fun deactivateRestaurantProductionSector(id: String, now: Long)

    /**
     * All routes for the site, in no fixed order.
     */
    @Query("SELECT * FROM restaurant_item_production_route WHERE organizationCode = :org AND siteCode = :site")
    suspend fun restaurantItemProductionRoutesNow(
        org: String,
        site: String
    ): List<RestaurantItemProductionRouteEntity>

    /**
     * There is no ORDER BY; with more than one route for an item, the row returned is not fixed.
     */
    @Query("SELECT * FROM restaurant_item_production_route WHERE itemId = :itemId LIMIT 1")
    suspend fun restaurantItemProductionRouteNow(itemId: String): RestaurantItemProductionRouteEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRestaurantItemProductionRoute(value: RestaurantItemProductionRouteEntity)

    /**
     * Removes every route row of the item. After it, restaurantItemProductionRouteNow returns null
     * for that item.
     */
    @Query("DELETE FROM restaurant_item_production_route WHERE itemId = :itemId")
    suspend fun deleteRestaurantItemProductionRoute(itemId: String)

    /**
     * Highest sequenceNumber over every ticket, regardless of organization or site. COALESCE makes
     * it 0 when the table is empty; with tickets up to 41 it returns 41.
     */
    @Query("SELECT COALESCE(MAX(sequenceNumber), 0) FROM restaurant_kitchen_tickets")
    suspend fun restaurantKitchenMaxSequenceNow(): Long

    /**
     * Returns the 50 newest tickets of the site in any status, CANCELLED and DELIVERED included.
     * The Flow re-emits when restaurant_kitchen_tickets changes, so a new ticket pushes the oldest
     * of the 50 out.
     */
    @Query("SELECT * FROM restaurant_kitchen_tickets WHERE organizationCode = :org AND siteCode = :site ORDER BY createdAtEpochMs DESC LIMIT 50")
    fun restaurantKitchenTicketHistory(org: String, site: String): Flow<List<RestaurantKitchenTicketEntity>>

    /**
     * Only QUEUED, IN_PROGRESS and READY tickets, oldest first. DELIVERED tickets leave this list
     * on the next emission.
     */
    @Query("SELECT * FROM restaurant_kitchen_tickets WHERE organizationCode = :org AND siteCode = :site AND status IN ('QUEUED','IN_PROGRESS','READY') ORDER BY createdAtEpochMs ASC")
    fun activeRestaurantKitchenTickets(org: String, site: String): Flow<List<RestaurantKitchenTicketEntity>>

    /**
     * Looks a ticket up by id in any status.
     */
    @Query("SELECT * FROM restaurant_kitchen_tickets WHERE id = :id LIMIT 1")
    suspend fun restaurantKitchenTicketNow(id: String): RestaurantKitchenTicketEntity?

    @Query("SELECT * FROM restaurant_kitchen_ticket_lines WHERE ticketId = :ticketId")
    suspend fun restaurantKitchenTicketLinesNow(ticketId: String): List<RestaurantKitchenTicketLineEntity>

    /**
     * Total quantity already sent for one item in one order context, ignoring lines of CANCELLED
     * tickets. Lines of 2 and 3 plus a cancelled 1 give 5; no lines gives 0.
     */
    @Query("SELECT COALESCE(SUM(line.quantity), 0) FROM restaurant_kitchen_ticket_lines line JOIN restaurant_kitchen_tickets ticket ON ticket.id = line.ticketId WHERE line.orderContextKey = :orderContextKey AND line.itemId = :itemId AND ticket.status != 'CANCELLED'")
    suspend fun restaurantDispatchedQuantityNow(orderContextKey: String, itemId: String): Int

    /**
     * Replaces a ticket with the same key whole. Its lines are stored apart, through
     * insertRestaurantKitchenTicketLines.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRestaurantKitchenTicket(value: RestaurantKitchenTicketEntity)

    /**
     * Lines are linked to the ticket by ticketId. restaurantDispatchedQuantityNow adds up their
     * quantity only while that ticket is not CANCELLED.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRestaurantKitchenTicketLines(values: List<RestaurantKitchenTicketLineEntity>)

    /**
     * Sets the status without checking the current one, so any transition is accepted. It always
     * overwrites deliveredAtEpochMs with the value given. An unknown id updates nothing. Moving a
     * ticket to CANCELLED drops its lines from restaurantDispatchedQuantityNow. Moving it to
     * DELIVERED drops it from activeRestaurantKitchenTickets on that Flow's next emission.
     */
    @Query("UPDATE restaurant_kitchen_tickets SET status = :status, updatedAtEpochMs = :now, deliveredAtEpochMs = :deliveredAt WHERE id = :id")
    suspend fun updateRestaurantKitchenTicketStatus(id: String, status: String, now: Long, deliveredAt: Long)

    /**
     * Compares against the stored barcode exactly, so the argument must be normalized the same way
     * as the stored value.
     */
    @Query("SELECT * FROM catalog_barcode_aliases WHERE barcode = :barcode AND active = 1 LIMIT 1")
    suspend fun catalogBarcodeAliasNow(barcode: String): CatalogBarcodeAliasEntity?

    @Query("SELECT * FROM catalog_barcode_aliases WHERE itemId = :itemId AND active = 1")
    suspend fun catalogBarcodesNow(itemId: String): List<CatalogBarcodeAliasEntity>

    /**
     * Replaces an alias whole when its key is already stored, the active flag included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCatalogBarcodeAlias(value: CatalogBarcodeAliasEntity)

    /**
     * Soft delete.
     */
    @Query("UPDATE catalog_barcode_aliases SET active = 0 WHERE id = :id")
    suspend fun deactivateCatalogBarcodeAlias(id: String)

    /**
     * Sorted by position, then by name ignoring case.
     */
    @Query("SELECT * FROM variant_dimensions WHERE parentItemId = :parentItemId AND active = 1 ORDER BY position, name COLLATE NOCASE")
    suspend fun variantDimensionsNow(parentItemId: String): List<VariantDimensionEntity>

    /**
     * Replaces a dimension whole when its key is already stored. Its position and name drive the
     * order of variantDimensionsNow.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVariantDimension(value: VariantDimensionEntity)

    /**
     * Soft delete. It does not change the active flag of the dimension's rows in variant_values.
     */
    @Query("UPDATE variant_dimensions SET active = 0 WHERE id = :id")
    suspend fun deactivateVariantDimension(id: String)

    /**
     * Counts the active dimensions of the parent; 0 means the parent has none.
     */
    @Query("SELECT COUNT(*) FROM variant_dimensions WHERE parentItemId = :parentItemId AND active = 1")
    suspend fun activeVariantDimensionCount(parentItemId: String): Int

    /**
     * Sorted by sortOrder, then by value ignoring case.
     */
    @Query("SELECT * FROM variant_values WHERE dimensionId = :dimensionId AND active = 1 ORDER BY sortOrder, value COLLATE NOCASE")
    suspend fun variantValuesNow(dimensionId: String): List<VariantValueEntity>

    /**
     * Inactive and unknown ids are dropped, so the result can be shorter than ids. An id listed
     * twice still yields one row. Rows come back in no fixed order.
     */
    @Query("SELECT * FROM variant_values WHERE id IN (:ids) AND active = 1")
    suspend fun variantValuesByIds(ids: List<String>): List<VariantValueEntity>

    /**
     * Replaces a value whole when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVariantValue(value: VariantValueEntity)

    /**
     * Soft delete. After it, variantValuesNow and variantValuesByIds no longer return the value.
     */
    @Query("UPDATE variant_values SET active = 0 WHERE id = :id")
    suspend fun deactivateVariantValue(id: String)

    /**
     * Assignments of one variant item.
     */
    @Query("SELECT * FROM variant_assignments WHERE variantItemId = :variantItemId")
    suspend fun variantAssignmentsNow(variantItemId: String): List<VariantAssignmentEntity>

    /**
     * Finds the active variant of a parent whose variantSignature matches exactly, or returns
     * null. If several rows match, LIMIT 1 picks one of them without a fixed choice.
     */
    @Query("SELECT * FROM catalog_items WHERE parentItemId = :parentItemId AND variantSignature = :signature AND active = 1 LIMIT 1")
    suspend fun catalogVariantBySignature(parentItemId: String, signature: String): CatalogItemEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVariantAssignments(values: List<VariantAssignmentEntity>)

    /**
     * Deletes all assignments of the variant; variant_assignments has no active flag.
     */
    @Query("DELETE FROM variant_assignments WHERE variantItemId = :variantItemId")
    suspend fun deleteVariantAssignments(variantItemId: String)

    /**
     * Sorted by patient name, ignoring case.
     */
    @Query("SELECT * FROM clinic_local_acts WHERE organizationCode = :org AND siteCode = :site ORDER BY patientName COLLATE NOCASE")
    suspend fun clinicActsNow(org: String, site: String): List<ClinicLocalActEntity>

    /**
     * Replaces the act when its key is already stored. clinicActsNow has no active filter, so
     * every stored act of the site is listed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClinicAct(value: ClinicLocalActEntity)

    /**
     * Ordered by product name ignoring case, then by expiry.
     */
    @Query("SELECT * FROM pharmacy_local_lots WHERE organizationCode = :org AND siteCode = :site ORDER BY productName COLLATE NOCASE, expiryEpochMs")
    suspend fun pharmacyLotsNow(org: String, site: String): List<PharmacyLocalLotEntity>

    /**
     * Replaces the lot when its key is already stored. pharmacyLotsNow lists every lot, so the
     * lots of one product come together with the earliest expiry first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPharmacyLot(value: PharmacyLocalLotEntity)

    /**
     * By period, then by student name ignoring case.
     */
    @Query("SELECT * FROM school_local_fees WHERE organizationCode = :org AND siteCode = :site ORDER BY period, studentName COLLATE NOCASE")
    suspend fun schoolFeesNow(org: String, site: String): List<SchoolLocalFeeEntity>

    /**
     * Replaces the fee when its key is already stored. schoolFeesNow returns every fee of the
     * site.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSchoolFee(value: SchoolLocalFeeEntity)

    /**
     * Returns every stay of the site with no status filter, ordered by room code as text with
     * ASCII case folded.
     */
    @Query("SELECT * FROM hotel_local_stays WHERE organizationCode = :org AND siteCode = :site ORDER BY roomCode COLLATE NOCASE")
    suspend fun hotelStaysNow(org: String, site: String): List<HotelLocalStayEntity>

    /**
     * Returns the active categories of the site in no fixed order.
     */
    @Query("SELECT * FROM hotel_room_categories WHERE organizationCode = :org AND siteCode = :site AND active = 1")
    suspend fun hotelRoomCategoriesNow(org: String, site: String): List<HotelRoomCategoryEntity>

    /**
     * Replaces the category whole when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHotelRoomCategory(value: HotelRoomCategoryEntity)

    /**
     * Soft delete with no guard on active, so a repeat call rewrites the same value.
     */
    @Query("UPDATE hotel_room_categories SET active = 0 WHERE id = :id")
    suspend fun deactivateHotelRoomCategory(id: String)

    /**
     * Sorted by room code as text, ignoring case, so "10" sorts before "9".
     */
    @Query("SELECT * FROM hotel_rooms WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY code COLLATE NOCASE")
    suspend fun hotelRoomsNow(org: String, site: String): List<HotelRoomEntity>

    /**
     * Replaces a room whole, including its active flag and status.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHotelRoom(value: HotelRoomEntity)

    /**
     * Sets status to 'INACTIVE' along with active = 0. There is no guard on active, so a repeat
     * call rewrites the same values.
     */
    @Query("UPDATE hotel_rooms SET active = 0, status = 'INACTIVE' WHERE id = :id")
    suspend fun deactivateHotelRoom(id: String)

    /**
     * Replaces the stay when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHotelStay(value: HotelLocalStayEntity)

    /**
     * Returns all readings of the site grouped by pump code, oldest first within each pump.
     */
    @Query("SELECT * FROM station_local_readings WHERE organizationCode = :org AND siteCode = :site ORDER BY pumpCode, createdAtEpochMs")
    suspend fun stationReadingsNow(org: String, site: String): List<StationLocalReadingEntity>

    /**
     * Replaces a reading when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStationReading(value: StationLocalReadingEntity)

    /**
     * Writes only the sale header. Lines, stock movements, payment, rate snapshot, receipt
     * snapshot and specialized context each have their own insert. The COUNT queries report sales
     * whose parts are missing or do not add up.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSale(value: SaleEntity)

    /**
     * Lines refer to their sale through saleId. A line whose sale is absent is counted by
     * orphanSaleLineCount.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLines(values: List<SaleLineEntity>)

    /**
     * Each movement carries a signedQuantity. Stock on hand is the sum of these values, as
     * inventoryQuantityNow and inventoryBalancesNow compute it. Replacing a movement by key
     * therefore changes the balance.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStock(values: List<StockMovementEntity>)

    /**
     * The payment is linked to its sale by saleId. paymentTotalMismatchCount expects the payments
     * of a sale to add up to its totalMinor.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPayment(value: PaymentEntity)

    /**
     * The rate snapshot is linked by saleId. saleMissingFxSnapshotCount reports sales that have
     * none.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFx(value: FxRateSnapshotEntity)

    /**
     * Writes to outbox_events, which pendingOutbox counts. This table is apart from
     * sync_outbox_operations and its lease cycle.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOutbox(value: OutboxEventEntity)

    /**
     * Replaces a cancellation with the same key. saleCancellationNow reads at most one per sale.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSaleCancellation(value: SaleCancellationEntity)

    /**
     * Null means the sale has no cancellation row. saleNow still returns a cancelled sale.
     */
    @Query("SELECT * FROM sale_cancellations WHERE saleId = :saleId LIMIT 1")
    suspend fun saleCancellationNow(saleId: String): SaleCancellationEntity?

    @Query("SELECT saleId FROM sale_cancellations")
    suspend fun cancelledSaleIdsNow(): List<String>

    /**
     * Returns the 50 newest cancellations, not scoped by organization or site.
     */
    @Query("SELECT * FROM sale_cancellations ORDER BY cancelledAtEpochMs DESC LIMIT 50")
    suspend fun recentSaleCancellationsNow(): List<SaleCancellationEntity>

    /**
     * Returns every movement recorded with this saleId, oldest first, whatever its sourceType.
     */
    @Query("SELECT * FROM stock_movements WHERE saleId = :saleId ORDER BY createdAtEpochMs")
    suspend fun originalSaleStockMovementsNow(saleId: String): List<StockMovementEntity>

    /**
     * Rows with NULL state are counted explicitly, because `state != 'SYNCED'` is NULL, not true,
     * for them. The Flow re-emits on every table change.
     */
    @Query("SELECT COUNT(*) FROM outbox_events WHERE state != 'SYNCED' OR state IS NULL")
    fun pendingOutbox(): Flow<Int>

    /**
     * With IGNORE, an operation whose key is already stored is left untouched, and Room returns -1
     * instead of a row id. A repeat enqueue therefore does not reset the operation's state,
     * attempt count or lease.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSyncOutbox(value: SyncOutboxOperationEntity): Long

    /**
     * IGNORE returns -1 when the inbox row is already stored. Together with
     * syncInboxSequenceExists, this records each server sequence only once.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSyncInboxApplied(value: SyncInboxAppliedEntity): Long

    /**
     * Returns 0 when the sequence is not recorded, otherwise the number of rows that hold it.
     */
    @Query("SELECT COUNT(*) FROM sync_inbox_applied WHERE serverSequence = :serverSequence")
    suspend fun syncInboxSequenceExists(serverSequence: Long): Int

    /**
     * Looks an operation up by operationId in any state, ACKED included until
     * compactAckedSyncBefore deletes it.
     */
    @Query("SELECT * FROM sync_outbox_operations WHERE operationId = :operationId LIMIT 1")
    suspend fun syncOutboxById(operationId: String): SyncOutboxOperationEntity?

    @Query("SELECT * FROM sync_cursors WHERE scopeKey = :scopeKey LIMIT 1")
    suspend fun syncCursorNow(scopeKey: String): SyncCursorEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSyncCursor(value: SyncCursorEntity)

    /**
     * All four keys must match exactly; the method returns null when no version is stored for
     * them.
     */
    @Query("SELECT * FROM sync_entity_versions WHERE entityType = :entityType AND entityId = :entityId AND organizationId = :organizationId AND siteId = :siteId LIMIT 1")
    suspend fun syncEntityVersionNow(entityType: String, entityId: String, organizationId: String, siteId: String): SyncEntityVersionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSyncEntityVersion(value: SyncEntityVersionEntity)

    /**
     * Eligible operations are PENDING, REJECTED or NULL state with no live lease (leaseUntilEpochMs
     * 0 means none). Oldest first, up to the limit.
     */
    @Query("""
        SELECT * FROM sync_outbox_operations
        WHERE (state IN ('PENDING','REJECTED') OR state IS NULL)
          AND (leaseUntilEpochMs = 0 OR leaseUntilEpochMs < :now)
        ORDER BY createdAtEpochMs ASC
        LIMIT :limit
    """)
    /**
     * Selecting rows does not lease them, so two workers can get the same rows back;
     * leaseSyncOperation decides which one wins. With limit 10 and 25 eligible rows, the 10 oldest
     * by createdAtEpochMs are returned.
     */
    suspend fun eligibleSyncOutbox(now: Long, limit: Int): List<SyncOutboxOperationEntity>

    // Only takes the lease when no other worker holds an unexpired one.
    @Query("""
        UPDATE sync_outbox_operations
        SET leaseToken = COALESCE(:leaseToken, ''), leaseUntilEpochMs = :leaseUntil, updatedAtEpochMs = :now
        WHERE operationId = :operationId AND (state IN ('PENDING','REJECTED') OR state IS NULL)
          AND (leaseUntilEpochMs = 0 OR leaseUntilEpochMs < :now)
    """)
    /**
     * Returns the number of rows updated. 1 means this caller now holds the lease. 0 means the id
     * is unknown, the row is no longer eligible, or another lease is still live. A null token is
     * stored as ''. For example, with now 1000 a row leased until 1500 is not taken, while at now
     * 1600 it is.
     */
    suspend fun leaseSyncOperation(operationId: String, leaseToken: String?, leaseUntil: Long, now: Long): Int

    /**
     * Moves an operation to a final state and clears the lease, so eligibleSyncOutbox no longer
     * returns it while its state is outside PENDING and REJECTED.
     */
    @Query("""
        UPDATE sync_outbox_operations
        SET state = :terminalState, lastOutcome = :outcome,
            lastErrorCode = COALESCE(:errorCode, ''), lastErrorMessage = COALESCE(:errorMessage, ''), leaseToken = '',
            leaseUntilEpochMs = 0, updatedAtEpochMs = :now
        WHERE operationId = :operationId
    """)
    /**
     * Matches on operationId alone, whatever the current state or lease. It returns 1 when the row
     * exists and 0 otherwise. A null error code or message is stored as ''.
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
     * Sets state 'REJECTED', which eligibleSyncOutbox still selects, so the operation can be picked
     * up again once the lease is cleared.
     */
    @Query("""
        UPDATE sync_outbox_operations
        SET state = 'REJECTED', lastOutcome = :outcome,
            attemptCount = :nextAttempt, lastErrorCode = COALESCE(:errorCode, ''), lastErrorMessage = COALESCE(:errorMessage, ''),
            leaseToken = '', leaseUntilEpochMs = 0, updatedAtEpochMs = :now
        WHERE operationId = :operationId
    """)
    /**
     * attemptCount is set to nextAttempt as given; the query does not add to it, so a row at 2
     * stays at 2 unless 3 is passed. Matches on operationId alone and returns 1 when the row
     * exists.
     */
    suspend fun retrySyncOperation(operationId: String, nextAttempt: Long, outcome: String, errorCode: String?, errorMessage: String?, now: Long): Int

    /**
     * Marks the operation ACKED, stores the server result, and clears the error fields and the
     * lease. ACKED rows drop out of eligibleSyncOutbox and unsentSyncCount, and
     * compactAckedSyncBefore later deletes them.
     */
    @Query("""
        UPDATE sync_outbox_operations
        SET state = 'ACKED', lastOutcome = :outcome, serverResultJson = :serverResultJson,
            lastErrorCode = '', lastErrorMessage = '',
            leaseToken = '', leaseUntilEpochMs = 0, updatedAtEpochMs = :now
        WHERE operationId = :operationId
    """)
    /**
     * Matches on operationId alone and returns 1 when the row exists, 0 otherwise.
     * updatedAtEpochMs becomes now, which is the value compaction later compares with its cutoff.
     */
    suspend fun ackSyncOperation(operationId: String, outcome: String, serverResultJson: String, now: Long): Int

    /**
     * Frees only leases already past their end, strictly before now (0 means no lease), and returns
     * how many rows were freed.
     */
    @Query("UPDATE sync_outbox_operations SET leaseToken = '', leaseUntilEpochMs = 0, updatedAtEpochMs = :now WHERE leaseUntilEpochMs != 0 AND leaseUntilEpochMs < :now")
    suspend fun releaseExpiredSyncLeases(now: Long): Int

    /**
     * Physically deletes ACKED rows whose updatedAtEpochMs is before the cutoff. Acknowledgement
     * sets it, so an operation acked at 5000 survives a cutoff of 5000 and is deleted at 5001.
     */
    @Query("DELETE FROM sync_outbox_operations WHERE state = 'ACKED' AND updatedAtEpochMs < :beforeEpochMs")
    suspend fun compactAckedSyncBefore(beforeEpochMs: Long): Int

    /**
     * Counts PENDING, REJECTED and NULL-state operations. ACKED and other final states are
     * excluded.
     */
    @Query("SELECT COUNT(*) FROM sync_outbox_operations WHERE state IN ('PENDING','REJECTED') OR state IS NULL")
    fun unsentSyncCount(): Flow<Int>

    /**
     * Counts every event in outbox_events, whatever its state.
     */
    @Query("SELECT COUNT(*) FROM outbox_events")
    suspend fun outboxCountNow(): Int

    /**
     * Counts events, not keys: two events sharing one key add 2, and three add 3. An event with a
     * NULL idempotencyKey never equals another, so it is never counted. The correlated subquery
     * runs once for each outer row.
     */
    @Query("SELECT COUNT(*) FROM outbox_events outer_outbox WHERE (SELECT COUNT(*) FROM outbox_events inner_outbox WHERE inner_outbox.idempotencyKey = outer_outbox.idempotencyKey) > 1")
    suspend fun duplicateSaleOutboxIdempotencyCount(): Int

    /**
     * Counts events whose payload is NULL or the empty string.
     */
    @Query("SELECT COUNT(*) FROM outbox_events WHERE payloadJson IS NULL OR payloadJson = ''")
    suspend fun emptyOutboxPayloadCount(): Int

    /**
     * Sale events (eventType SALE_...) whose sourceId has no matching sale row.
     */
    @Query("SELECT COUNT(*) FROM outbox_events outbox LEFT JOIN local_sales sale ON sale.id = outbox.sourceId WHERE outbox.eventType LIKE 'SALE!_%' ESCAPE '!' AND sale.id IS NULL")
    suspend fun orphanSaleOutboxCount(): Int

    /**
     * A line discount must lie from 0 to the line subtotal (line amount plus discount). For
     * example, a discount of 120 on a subtotal of 100 is counted.
     */
    @Query("SELECT COUNT(*) FROM local_sale_lines line WHERE line.discountMinor < 0 OR line.discountMinor > line.lineAmountMinor + line.discountMinor")
    suspend fun invalidLineDiscountCount(): Int

    /**
     * A sale is counted when its subtotal, tax, total or discount differs from the sum of its
     * lines, or when its total differs from subtotal minus discount. A sale with no lines must hold
     * zeros; lines of 300 and 200 need a subtotal of 500.
     */
    @Query("SELECT COUNT(*) FROM local_sales sale WHERE sale.subtotalMinor != (SELECT COALESCE(SUM(lineAmountMinor + discountMinor),0) FROM local_sale_lines line WHERE line.saleId = sale.id) OR sale.taxTotalMinor != (SELECT COALESCE(SUM(taxAmountMinor),0) FROM local_sale_lines line WHERE line.saleId = sale.id) OR sale.totalMinor != (SELECT COALESCE(SUM(lineAmountMinor),0) FROM local_sale_lines line WHERE line.saleId = sale.id) OR sale.discountTotalMinor != (SELECT COALESCE(SUM(discountMinor),0) FROM local_sale_lines line WHERE line.saleId = sale.id) OR sale.totalMinor != sale.subtotalMinor - sale.discountTotalMinor")
    suspend fun grossTotalMismatchCount(): Int

    /**
     * Counts sales that have no sale_lines row at all, or whose net total differs from the sum of
     * their lines' net amounts.
     */
    @Query("SELECT COUNT(*) FROM local_sales sale WHERE NOT EXISTS (SELECT 1 FROM local_sale_lines line WHERE line.saleId = sale.id) OR sale.netTotalMinor != (SELECT COALESCE(SUM(netAmountMinor),0) FROM local_sale_lines line WHERE line.saleId = sale.id)")
    suspend fun netTotalMismatchCount(): Int

    /**
     * A sale is counted when it has no payment, or when its totalMinor differs from the sum of its
     * payments. Payments of 300 and 200 match a total of 500, while a single 300 does not.
     */
    @Query("SELECT COUNT(*) FROM local_sales sale WHERE NOT EXISTS (SELECT 1 FROM local_payments payment WHERE payment.saleId = sale.id) OR sale.totalMinor != (SELECT COALESCE(SUM(amountMinor),0) FROM local_payments payment WHERE payment.saleId = sale.id)")
    suspend fun paymentTotalMismatchCount(): Int

    /**
     * A sale is counted when it has no lines, or when its taxTotalMinor differs from the tax
     * summed over its lines. It is also counted when its currency differs from the currency of the
     * line returned by the inner select.
     */
    @Query("SELECT COUNT(*) FROM local_sales sale WHERE NOT EXISTS (SELECT 1 FROM local_sale_lines tax WHERE tax.saleId = sale.id) OR sale.taxTotalMinor != (SELECT COALESCE(SUM(taxAmountMinor),0) FROM local_sale_lines tax WHERE tax.saleId = sale.id) OR sale.currency != (SELECT currency FROM local_sale_lines tax WHERE tax.saleId = sale.id)")
    suspend fun taxTotalMismatchCount(): Int

    /**
     * Counts lines whose saleId has no matching sale row.
     */
    @Query("SELECT COUNT(*) FROM local_sale_lines sale_lines LEFT JOIN local_sales sales ON sales.id = sale_lines.saleId WHERE sales.id IS NULL")
    suspend fun orphanSaleLineCount(): Int

    /**
     * A valid discount lies from 0 to the subtotal. With a subtotal of 100, a discount of 100
     * passes and 101 is counted.
     */
    @Query("SELECT COUNT(*) FROM local_sales sale WHERE sale.discountTotalMinor < 0 OR sale.discountTotalMinor > sale.subtotalMinor")
    suspend fun invalidSaleDiscountMathCount(): Int

    /**
     * Counts payments that have no sale, a NULL amount or a negative amount. An amount of 0
     * passes.
     */
    @Query("SELECT COUNT(*) FROM local_payments payment LEFT JOIN local_sales sales ON sales.id = payment.saleId WHERE sales.id IS NULL OR payment.amountMinor IS NULL OR payment.amountMinor < 0")
    suspend fun orphanPaymentCount(): Int

    /**
     * Sale movements whose sale_id has no sale row.
     */
    @Query("SELECT COUNT(*) FROM stock_movements movement LEFT JOIN local_sales sales ON sales.id = movement.saleId WHERE movement.sourceType = 'SALE' AND sales.id IS NULL")
    suspend fun orphanSaleStockMovementCount(): Int

    /**
     * A sale movement is counted when signedQuantity is 0 or more, because sale movements must
     * reduce stock, or when its item is not stock-tracked.
     */
    @Query("SELECT COUNT(*) FROM stock_movements movement LEFT JOIN catalog_items item ON item.id = movement.itemId WHERE movement.sourceType = 'SALE' AND (movement.signedQuantity >= 0 OR item.stockTracked = 0)")
    suspend fun serviceSaleStockMovementCount(): Int

    /**
     * Sales whose specialized context has a profile other than NULL, empty or RETAIL_POS need a
     * payload.
     */
    @Query("""
        SELECT COUNT(*) FROM local_sales sale JOIN specialized_context context ON context.saleId = sale.id
        WHERE context.profileCode IS NOT NULL
          AND context.profileCode != ''
          AND context.profileCode != 'RETAIL_POS'
          AND (context.payloadJson IS NULL OR context.payloadJson = '')
    """)
    /**
     * The inner join leaves out sales that have no specialized_context row at all.
     * orphanSpecializedContextCount covers the opposite case, a context row with no sale.
     */
    suspend fun nonStandardSaleMissingContextCount(): Int

    /**
     * Movements with a zero signedQuantity may lack a location. Any other movement whose
     * locationId is NULL or empty is counted.
     */
    @Query("SELECT COUNT(*) FROM stock_movements movement WHERE movement.signedQuantity != 0 AND (movement.locationId IS NULL OR movement.locationId = '')")
    suspend fun stockMovementUnknownLocationCount(): Int

    /**
     * A sale is counted when it has no receipt snapshot or when the snapshot's text is NULL or
     * empty.
     */
    @Query("SELECT COUNT(*) FROM local_sales sale LEFT JOIN sale_receipt_snapshots snapshot ON snapshot.saleId = sale.id WHERE snapshot.saleId IS NULL OR snapshot.receiptText IS NULL OR snapshot.receiptText = ''")
    suspend fun saleMissingReceiptSnapshotCount(): Int

    /**
     * A sale is counted when it has no payment, or when no rate snapshot is stored for it.
     */
    @Query("SELECT COUNT(*) FROM local_sales sale WHERE NOT EXISTS (SELECT 1 FROM local_payments payment WHERE payment.saleId = sale.id) OR NOT EXISTS (SELECT 1 FROM fx_rate_snapshots fx WHERE fx.saleId = sale.id)")
    suspend fun saleMissingFxSnapshotCount(): Int

    /**
     * Counts rate snapshots whose saleId has no matching sale row.
     */
    @Query("SELECT COUNT(*) FROM fx_rate_snapshots fx LEFT JOIN local_sales sale ON sale.id = fx.saleId WHERE sale.id IS NULL")
    suspend fun orphanFxSnapshotCount(): Int

    /**
     * Returns the most recently updated ACTIVE order of the profile. If several orders are ACTIVE,
     * the others are not returned; profileWithMultipleActiveOrdersCount reports that state.
     */
    @Query("SELECT * FROM open_orders WHERE profileCode = :profile AND status = 'ACTIVE' ORDER BY updatedAtEpochMs DESC LIMIT 1")
    suspend fun activeOpenOrder(profile: String): OpenOrderEntity?

    @Query("SELECT * FROM open_orders WHERE profileCode = :profile AND status = 'ACTIVE' ORDER BY updatedAtEpochMs DESC LIMIT 1")
    fun activeOpenOrderFlow(profile: String): Flow<OpenOrderEntity?>

    /**
     * Looks an order up in any status. contextKey is the order's key, and open_order_lines.orderId
     * refers to it.
     */
    @Query("SELECT * FROM open_orders WHERE contextKey = :contextKey LIMIT 1")
    suspend fun openOrder(contextKey: String): OpenOrderEntity?

    @Query("SELECT * FROM open_orders WHERE profileCode = :profile ORDER BY updatedAtEpochMs DESC")
    fun openOrders(profile: String): Flow<List<OpenOrderEntity>>

    /**
     * Snapshot form of openOrders: every status, most recently updated first.
     */
    @Query("SELECT * FROM open_orders WHERE profileCode = :profile ORDER BY updatedAtEpochMs DESC")
    suspend fun openOrdersNow(profile: String): List<OpenOrderEntity>

    /**
     * orderId holds the order's contextKey. Lines come back in no fixed order.
     */
    @Query("SELECT * FROM open_order_lines WHERE orderId = :orderId")
    suspend fun openOrderLines(orderId: String): List<OpenOrderLineEntity>

    /**
     * Replaces the order with the same key whole, status included. Its lines are not touched.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOpenOrder(value: OpenOrderEntity)

    /**
     * Replaces lines by key. Lines stored for the order but missing from the list remain. Calling
     * deleteOpenOrderLines first makes the stored lines exactly equal to the list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOpenOrderLines(values: List<OpenOrderLineEntity>)

    /**
     * Deletes only the order header. Its lines stay until deleteOpenOrderLines removes them, and
     * until then orphanOpenOrderLineCount counts them.
     */
    @Query("DELETE FROM open_orders WHERE contextKey = :contextKey")
    suspend fun deleteOpenOrder(contextKey: String)

    /**
     * Removes every line of the order. The order itself remains, and if it is on HOLD,
     * deleteEmptyHeldOrders can then remove it.
     */
    @Query("DELETE FROM open_order_lines WHERE orderId = :orderId")
    suspend fun deleteOpenOrderLines(orderId: String)

    /**
     * Removes HOLD orders that have no lines. Empty ACTIVE orders are kept.
     */
    @Query("DELETE FROM open_orders WHERE profileCode = :profile AND status = 'HOLD' AND NOT EXISTS (SELECT 1 FROM open_order_lines line WHERE line.orderId = open_orders.contextKey)")
    suspend fun deleteEmptyHeldOrders(profile: String)

    /**
     * Puts every other ACTIVE order of the profile on HOLD and stamps each with now. The order
     * named by exceptKey keeps its status. Followed by markOpenOrderActive on that same key, this
     * leaves the profile with exactly one ACTIVE order.
     */
    @Query("UPDATE open_orders SET status = 'HOLD', updatedAtEpochMs = :now WHERE profileCode = :profile AND contextKey != :exceptKey AND status = 'ACTIVE'")
    suspend fun holdOtherOpenOrders(profile: String, exceptKey: String, now: Long)

    /**
     * Has no status guard, so a HOLD order becomes ACTIVE. Other ACTIVE orders of the profile are
     * left as they are; holdOtherOpenOrders is what puts them on HOLD.
     */
    @Query("UPDATE open_orders SET status = 'ACTIVE', updatedAtEpochMs = :now WHERE contextKey = :contextKey")
    suspend fun markOpenOrderActive(contextKey: String, now: Long)

    /**
     * Counts all orders, across every profile and status.
     */
    @Query("SELECT COUNT(*) FROM open_orders")
    suspend fun openOrderCountNow(): Int

    /**
     * A line is counted when its order is missing.
     */
    @Query("SELECT COUNT(*) FROM open_order_lines line LEFT JOIN open_orders open_order ON open_order.contextKey = line.orderId WHERE open_order.contextKey IS NULL")
    suspend fun orphanOpenOrderLineCount(): Int

    /**
     * Only ACTIVE and HOLD are valid statuses here. A NULL status is not counted, because NOT IN
     * yields NULL for it.
     */
    @Query("SELECT COUNT(*) FROM open_orders WHERE status NOT IN ('ACTIVE','HOLD')")
    suspend fun invalidOpenOrderStatusCount(): Int

    /**
     * Counts profiles, not orders: a profile with three ACTIVE orders adds 1, and one with a
     * single ACTIVE order adds 0.
     */
    @Query("SELECT COUNT(*) FROM (SELECT profileCode FROM open_orders WHERE status = 'ACTIVE' GROUP BY profileCode HAVING COUNT(*) > 1)")
    suspend fun profileWithMultipleActiveOrdersCount(): Int

    /**
     * Counts orders that have at least one line. Empty ACTIVE orders are counted by
     * openOrderCountNow but not here.
     */
    @Query("SELECT COUNT(*) FROM open_orders open_order WHERE EXISTS (SELECT 1 FROM open_order_lines line WHERE line.orderId = open_order.contextKey)")
    suspend fun nonEmptyOpenOrderCountNow(): Int

    /**
     * Returns the 50 newest events in any state.
     */
    @Query("SELECT * FROM outbox_events ORDER BY createdAtEpochMs DESC LIMIT 50")
    suspend fun recentOutboxEvents(): List<OutboxEventEntity>

    /**
     * Returns the 50 newest sales, not scoped by organization or site. Room re-runs the query
     * whenever local_sales changes.
     */
    @Query("SELECT * FROM local_sales ORDER BY createdAtEpochMs DESC LIMIT 50")
    fun recentSales(): Flow<List<SaleEntity>>

    /**
     * Snapshot form of recentSales with the same 50-row limit.
     */
    @Query("SELECT * FROM local_sales ORDER BY createdAtEpochMs DESC LIMIT 50")
    suspend fun recentSalesNow(): List<SaleEntity>

    /**
     * Returns the lines of one sale in no fixed order.
     */
    @Query("SELECT * FROM local_sale_lines WHERE saleId = :saleId")
    suspend fun saleLinesNow(saleId: String): List<SaleLineEntity>

    /**
     * Returns null when no sale has this id. Cancellations are kept in sale_cancellations, so a
     * cancelled sale is still returned.
     */
    @Query("SELECT * FROM local_sales WHERE id = :saleId LIMIT 1")
    suspend fun saleNow(saleId: String): SaleEntity?

    @Query("SELECT * FROM sale_receipt_snapshots WHERE saleId = :saleId LIMIT 1")
    suspend fun saleReceiptSnapshotNow(saleId: String): SaleReceiptSnapshotEntity?

    @Query("SELECT * FROM receipt_configuration WHERE organizationCode = :org AND siteCode = :site LIMIT 1")
    suspend fun receiptConfigurationNow(org: String, site: String): ReceiptConfigurationEntity?

    @Query("SELECT * FROM local_payments WHERE saleId = :saleId LIMIT 1")
    suspend fun salePaymentNow(saleId: String): PaymentEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSaleReceiptSnapshot(value: SaleReceiptSnapshotEntity)

    /**
     * Replaces the site's receipt configuration whole when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReceiptConfiguration(value: ReceiptConfigurationEntity)

    /**
     * Replaces an audit event when its key is already stored. recentAuditEvents shows only the 20
     * newest.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAudit(value: AuditEventEntity)

    /**
     * Returns the 20 newest events, not scoped by organization or site.
     */
    @Query("SELECT * FROM audit_events ORDER BY createdAtEpochMs DESC LIMIT 20")
    suspend fun recentAuditEvents(): List<AuditEventEntity>

    /**
     * Returns the 100 newest movements across all items and locations.
     */
    @Query("SELECT * FROM stock_movements ORDER BY createdAtEpochMs DESC LIMIT 100")
    suspend fun recentStockMovements(): List<StockMovementEntity>

    /**
     * Balances are the sums of signedQuantity per item and location over stock_movements. The inner
     * join drops balances whose location is missing. Inactive locations are filtered out as well.
     */
    @Query("SELECT balance.itemId AS itemId, balance.locationId AS locationId, location.code AS locationCode, location.name AS locationName, location.locationType AS locationType, balance.quantity AS quantity FROM (SELECT itemId, locationId, SUM(signedQuantity) AS quantity FROM stock_movements GROUP BY itemId, locationId) balance JOIN inventory_locations location ON location.id = balance.locationId WHERE location.active = 1 ORDER BY balance.itemId COLLATE NOCASE, location.name COLLATE NOCASE")
    suspend fun inventoryBalancesNow(): List<InventoryBalanceRow>

    /**
     * Counts the movements of the item at every location, zero-quantity ones included; 0 means the
     * item has none.
     */
    @Query("SELECT COUNT(*) FROM stock_movements WHERE itemId = :itemId")
    suspend fun stockMovementCountForItem(itemId: String): Int

    /**
     * Ordered by rowid, the insertion order of the rows, not by a timestamp.
     */
    @Query("SELECT * FROM local_payments ORDER BY rowid DESC LIMIT 10")
    suspend fun recentPayments(): List<PaymentEntity>

    /**
     * Counts all sales, not scoped by organization or site.
     */
    @Query("SELECT COUNT(*) FROM local_sales")
    suspend fun saleCountNow(): Int

    /**
     * Counts keys that occur more than once: three sales with key A and two with key B give 2.
     * SQLite puts NULL keys in one group, so two sales with a NULL key also add 1.
     */
    @Query("SELECT COUNT(*) FROM (SELECT idempotencyKey FROM local_sales GROUP BY idempotencyKey HAVING COUNT(*) > 1)")
    suspend fun duplicateSaleIdempotencyCount(): Int

    /**
     * Counts context rows whose saleId has no matching sale.
     */
    @Query("SELECT COUNT(*) FROM specialized_context context LEFT JOIN local_sales sale ON sale.id = context.saleId WHERE sale.id IS NULL")
    suspend fun orphanSpecializedContextCount(): Int

    /**
     * Counts payment methods whose code is exactly 'INVALID'.
     */
    @Query("SELECT COUNT(*) FROM payment_methods WHERE code = 'INVALID'")
    suspend fun invalidCheckoutModeCount(): Int

    /**
     * Counts closures whose status is outside FINAL and CONSOLIDATED. A NULL status makes NOT IN
     * yield NULL, so it is not counted here, unlike in invalidInventoryTransferStatusCount.
     */
    @Query("SELECT COUNT(*) FROM immutable_day_closures WHERE status NOT IN ('FINAL','CONSOLIDATED')")
    suspend fun invalidImmutableDayClosureStatusCount(): Int

    /**
     * Counts adjustments whose closureId has no matching closure.
     */
    @Query("SELECT COUNT(*) FROM day_closure_adjustments adjustment LEFT JOIN immutable_day_closures closure ON closure.id = adjustment.closureId WHERE closure.id IS NULL")
    suspend fun orphanDayClosureAdjustmentCount(): Int

    /**
     * Counts currency totals whose closureId has no matching closure.
     */
    @Query("SELECT COUNT(*) FROM day_closure_currency_totals total LEFT JOIN immutable_day_closures closure ON closure.id = total.closureId WHERE closure.id IS NULL")
    suspend fun orphanDayClosureCurrencyTotalCount(): Int

    /**
     * Counts payment totals whose closureId has no matching closure.
     */
    @Query("SELECT COUNT(*) FROM day_closure_payment_totals total LEFT JOIN immutable_day_closures closure ON closure.id = total.closureId WHERE closure.id IS NULL")
    suspend fun orphanDayClosurePaymentTotalCount(): Int

    /**
     * Counts tax totals whose closureId has no matching closure.
     */
    @Query("SELECT COUNT(*) FROM day_closure_tax_totals total LEFT JOIN immutable_day_closures closure ON closure.id = total.closureId WHERE closure.id IS NULL")
    suspend fun orphanDayClosureTaxTotalCount(): Int

    /**
     * Counts transfer lines whose transfer header is missing.
     */
    @Query("SELECT COUNT(*) FROM inventory_transfer_lines line LEFT JOIN inventory_transfers transferHeader ON transferHeader.id = line.transferId WHERE transferHeader.id IS NULL")
    suspend fun orphanInventoryTransferLineCount(): Int

    /**
     * NULL status is tested on its own, because NOT IN alone would skip it. The valid statuses are
     * IN_TRANSIT, RECEIVED and CANCELLED.
     */
    @Query("SELECT COUNT(*) FROM inventory_transfers WHERE status IS NULL OR status NOT IN ('IN_TRANSIT','RECEIVED','CANCELLED')")
    suspend fun invalidInventoryTransferStatusCount(): Int

    /**
     * For each RECEIVED transfer, the TRANSFER movements at the destination must add up to the
     * quantity on its lines: lines of 4 and 6 need destination movements summing to 10. A RECEIVED
     * transfer with no lines is counted too. The LEFT JOIN repeats a transfer once per line, so a
     * mismatched transfer with three lines adds 3.
     */
    @Query("SELECT COUNT(*) FROM inventory_transfers transferHeader LEFT JOIN inventory_transfer_lines line ON line.transferId = transferHeader.id WHERE transferHeader.status = 'RECEIVED' AND (line.transferId IS NULL OR (SELECT COALESCE(SUM(movement.signedQuantity),0) FROM stock_movements movement WHERE movement.sourceType = 'TRANSFER' AND movement.sourceRef = transferHeader.id AND movement.locationId = transferHeader.toLocationId) != (SELECT COALESCE(SUM(quantity),0) FROM inventory_transfer_lines WHERE transferId = transferHeader.id))")
    suspend fun receivedTransferImbalanceCount(): Int

    /**
     * Replaces any stored context that has the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertActiveBusinessContext(value: ActiveBusinessContextEntity)

    /**
     * Returns null when no context is stored for the three codes. If several rows match, LIMIT 1
     * takes one of them.
     */
    @Query("SELECT * FROM active_business_contexts WHERE organizationCode = :org AND siteCode = :site AND profileCode = :profile LIMIT 1")
    suspend fun activeBusinessContextNow(org: String, site: String, profile: String): ActiveBusinessContextEntity?

    @Query("SELECT * FROM active_business_contexts WHERE organizationCode = :org AND siteCode = :site AND profileCode = :profile LIMIT 1")
    fun activeBusinessContextFlow(org: String, site: String, profile: String): kotlinx.coroutines.flow.Flow<ActiveBusinessContextEntity?>

    /**
     * Removes the context rows for the three codes. activeBusinessContextFlow then emits null.
     */
    @Query("DELETE FROM active_business_contexts WHERE organizationCode = :org AND siteCode = :site AND profileCode = :profile")
    suspend fun clearActiveBusinessContext(org: String, site: String, profile: String)

    /**
     * The context is linked by saleId. nonStandardSaleMissingContextCount checks that profiles
     * other than RETAIL_POS carry a payload.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContext(value: SpecializedContextEntity)

    /**
     * Only active users with a credential hash that is not empty are counted. The Flow re-emits on
     * table changes.
     */
    @Query("SELECT COUNT(*) FROM local_users WHERE organizationCode = :org AND siteCode = :site AND active = 1 AND credentialHashB64 != ''")
    fun credentialedLocalUserCount(org: String, site: String): kotlinx.coroutines.flow.Flow<Int>

    /**
     * Snapshot of the same users that credentialedLocalUserCount counts. A NULL hash is excluded
     * as well, because NULL != '' is not true.
     */
    @Query("SELECT * FROM local_users WHERE organizationCode = :org AND siteCode = :site AND active = 1 AND credentialHashB64 != ''")
    suspend fun credentialedLocalUsersNow(org: String, site: String): List<LocalUserEntity>

    /**
     * Uses the same filter as credentialedLocalUsersNow; 0 means the site has no active user with
     * a stored credential.
     */
    @Query("SELECT COUNT(*) FROM local_users WHERE organizationCode = :org AND siteCode = :site AND active = 1 AND credentialHashB64 != ''")
    suspend fun credentialedLocalUserCountNow(org: String, site: String): Int

    /**
     * Looks a user up in any status, inactive users included.
     */
    @Query("SELECT * FROM local_users WHERE id = :id LIMIT 1")
    suspend fun localUserNow(id: String): LocalUserEntity?

    @Query("SELECT * FROM local_users WHERE organizationCode = :org AND siteCode = :site AND username = :username LIMIT 1")
    suspend fun localUserByUsernameAnyStatus(org: String, site: String, username: String): LocalUserEntity?

    @Query("SELECT * FROM local_users WHERE organizationCode = :org AND siteCode = :site ORDER BY active DESC, username COLLATE NOCASE")
    suspend fun localUsersNow(org: String, site: String): List<LocalUserEntity>

    /**
     * Replaces the user whole, including the active flag and the credential hash.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLocalUser(value: LocalUserEntity)

    /**
     * Soft delete with no guard, so repeat calls are harmless. localUserNow and localUsersNow
     * still return the user.
     */
    @Query("UPDATE local_users SET active = 0 WHERE id = :id")
    suspend fun deactivateLocalUser(id: String)

    /**
     * Looks a role up in any status.
     */
    @Query("SELECT * FROM local_roles WHERE id = :id LIMIT 1")
    suspend fun localRoleNow(id: String): LocalRoleEntity?

    @Query("SELECT * FROM local_roles WHERE organizationCode = :org AND siteCode = :site AND name = :name LIMIT 1")
    suspend fun localRoleByNameAnyStatus(org: String, site: String, name: String): LocalRoleEntity?

    @Query("SELECT * FROM local_roles WHERE organizationCode = :org AND siteCode = :site ORDER BY active DESC, name COLLATE NOCASE")
    suspend fun localRolesNow(org: String, site: String): List<LocalRoleEntity>

    /**
     * Replaces the role whole when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLocalRole(value: LocalRoleEntity)

    /**
     * Soft delete. localRolesNow still lists the role, after the active ones.
     */
    @Query("UPDATE local_roles SET active = 0 WHERE id = :id")
    suspend fun deactivateLocalRole(id: String)

    /**
     * Returns all expenses of the site, oldest first, across every register.
     */
    @Query("SELECT * FROM local_expenses WHERE organizationCode = :org AND siteCode = :site ORDER BY createdAtEpochMs")
    suspend fun expensesNow(org: String, site: String): List<LocalExpenseEntity>

    /**
     * Replaces the expense when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExpense(value: LocalExpenseEntity)

    /**
     * Newest first.
     */
    @Query("SELECT * FROM noticeboard_notes WHERE organizationCode = :org AND siteCode = :site ORDER BY createdAtEpochMs DESC")
    suspend fun noticesNow(org: String, site: String): List<NoticeboardNoteEntity>

    /**
     * Replaces the note when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNotice(value: NoticeboardNoteEntity)

    /**
     * Returns the active customers of the site by name, with ASCII case folded.
     */
    @Query("SELECT * FROM local_customers WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY name COLLATE NOCASE")
    suspend fun customersNow(org: String, site: String): List<LocalCustomerEntity>

    /**
     * Looks a customer up in any status, unlike customerNow, which returns only active customers.
     */
    @Query("SELECT * FROM local_customers WHERE id = :id LIMIT 1")
    suspend fun customerAnyNow(id: String): LocalCustomerEntity?

    @Query("SELECT * FROM local_customers WHERE organizationCode = :org AND siteCode = :site AND active = 1 AND (name || ' ' || phone || ' ' || email || ' ' || customerCode) LIKE '%' || :pattern || '%' COLLATE NOCASE ORDER BY name COLLATE NOCASE LIMIT 50")
    suspend fun searchCustomersNow(org: String, site: String, pattern: String): List<LocalCustomerEntity>

    /**
     * Matches the stored phone exactly. The phone != '' test keeps an empty argument from matching
     * customers who have no phone.
     */
    @Query("SELECT * FROM local_customers WHERE organizationCode = :org AND siteCode = :site AND active = 1 AND phone != '' AND phone = :phone LIMIT 1")
    suspend fun customerByPhoneNow(org: String, site: String, phone: String): LocalCustomerEntity?

    @Query("SELECT * FROM local_customers WHERE organizationCode = :org AND siteCode = :site AND active = 1 AND email != '' AND email = :email LIMIT 1")
    suspend fun customerByEmailNow(org: String, site: String, email: String): LocalCustomerEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCustomer(value: LocalCustomerEntity)

    /**
     * Returns null for an inactive customer as well as for a missing one.
     */
    @Query("SELECT * FROM local_customers WHERE id = :id AND active = 1 LIMIT 1")
    suspend fun customerNow(id: String): LocalCustomerEntity?

    @Query("SELECT COUNT(*) FROM local_customers WHERE organizationCode = :org AND siteCode = :site AND active = 1")
    suspend fun customerCountNow(org: String, site: String): Int

    /**
     * Returns the newest OPEN shift of the register. If more than one is OPEN, only the one opened
     * last is returned.
     */
    @Query("SELECT * FROM register_shifts WHERE organizationCode = :org AND siteCode = :site AND registerCode = :registerCode AND status = 'OPEN' ORDER BY openedAtEpochMs DESC LIMIT 1")
    suspend fun openRegisterShiftNow(org: String, site: String, registerCode: String): RegisterShiftEntity?

    @Query("SELECT * FROM register_shifts WHERE organizationCode = :org AND siteCode = :site AND registerCode = :registerCode ORDER BY openedAtEpochMs DESC LIMIT 100")
    suspend fun registerShiftsNow(org: String, site: String, registerCode: String): List<RegisterShiftEntity>

    /**
     * Returns the highest sequence for the register on that business date, or 0 when there is
     * none: shifts 1 and 2 on that date give 2.
     */
    @Query("SELECT COALESCE(MAX(sequenceNumber), 0) FROM register_shifts WHERE organizationCode = :org AND siteCode = :site AND registerCode = :registerCode AND businessDate = :businessDate")
    suspend fun maxRegisterShiftSequenceNow(org: String, site: String, registerCode: String, businessDate: String): Int

    /**
     * Replaces a shift whole when its key is already stored, status included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRegisterShift(value: RegisterShiftEntity)

    /**
     * The status = 'OPEN' guard means only the first close takes effect. It returns 1 when it
     * closed the shift, and 0 when the id is unknown or the shift is already CLOSED.
     */
    @Query("UPDATE register_shifts SET status = 'CLOSED', closedAtEpochMs = :closedAt, closedByOperatorCode = :operatorCode, closedByOperatorNameSnapshot = :operatorName WHERE id = :id AND status = 'OPEN'")
    suspend fun closeRegisterShift(id: String, closedAt: Long, operatorCode: String, operatorName: String): Int

    /**
     * Returns the active register with exactly this code, or null.
     */
    @Query("SELECT * FROM local_registers WHERE organizationCode = :org AND siteCode = :site AND code = :code AND active = 1 LIMIT 1")
    suspend fun localRegisterByCodeNow(org: String, site: String, code: String): LocalRegisterEntity?

    @Query("SELECT * FROM local_registers WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY code COLLATE NOCASE")
    suspend fun localRegistersNow(org: String, site: String): List<LocalRegisterEntity>

    /**
     * Returns the active register flagged default. If several are flagged, LIMIT 1 returns one of
     * them.
     */
    @Query("SELECT * FROM local_registers WHERE organizationCode = :org AND siteCode = :site AND active = 1 AND isDefault = 1 LIMIT 1")
    suspend fun defaultLocalRegisterNow(org: String, site: String): LocalRegisterEntity?

    @Query("UPDATE local_registers SET isDefault = 0 WHERE organizationCode = :org AND siteCode = :site")
    suspend fun clearDefaultLocalRegisters(org: String, site: String)

    /**
     * A single statement sets the matching active register to default and every other active
     * register to non-default. Inactive registers keep their flag. A code that matches no active
     * register leaves none of them default.
     */
    @Query("UPDATE local_registers SET isDefault = CASE WHEN code = :code THEN 1 ELSE 0 END WHERE organizationCode = :org AND siteCode = :site AND active = 1")
    suspend fun setDefaultLocalRegister(org: String, site: String, code: String)

    /**
     * Returns the SQLite row id of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLocalRegister(value: LocalRegisterEntity): Long

    /**
     * Replaces the record when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEndDay(value: EndDayRecordEntity)

    /**
     * Ten most recent records.
     */
    @Query("SELECT * FROM end_day_records WHERE organizationCode = :org AND siteCode = :site ORDER BY createdAtEpochMs DESC LIMIT 10")
    suspend fun endDaysNow(org: String, site: String): List<EndDayRecordEntity>

    /**
     * Writes the header of a register report. Allocations, currency totals and item totals are
     * written by the three inserts below and read back by reportId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRegisterReport(value: RegisterReportEntity)

    /**
     * Replaces allocations by key. They are read back with registerReportAllocationsNow.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRegisterReportAllocations(values: List<RegisterReportAllocationEntity>)

    /**
     * Replaces currency totals by key. They are read back with registerReportCurrencyTotalsNow.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRegisterReportCurrencyTotals(values: List<RegisterReportCurrencyTotalEntity>)

    /**
     * Replaces item totals by key. They are read back with registerReportItemTotalsNow.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRegisterReportItemTotals(values: List<RegisterReportItemTotalEntity>)

    /**
     * Returns the 30 newest reports of the site, by business date, then by creation time.
     */
    @Query("SELECT * FROM register_reports WHERE organizationCode = :org AND siteCode = :site ORDER BY businessDate DESC, createdAtEpochMs DESC LIMIT 30")
    suspend fun registerReportsNow(org: String, site: String): List<RegisterReportEntity>

    /**
     * Looks a report up by id, whatever its type.
     */
    @Query("SELECT * FROM register_reports WHERE id = :reportId LIMIT 1")
    suspend fun registerReportNow(reportId: String): RegisterReportEntity?

    @Query("SELECT * FROM register_reports WHERE organizationCode = :org AND siteCode = :site AND registerCode = :registerCode ORDER BY businessDate DESC, createdAtEpochMs DESC LIMIT 1")
    suspend fun previousRegisterReportNow(org: String, site: String, registerCode: String): RegisterReportEntity?

    @Query("SELECT * FROM register_reports WHERE organizationCode = :org AND siteCode = :site AND registerCode = :registerCode AND businessDate = :businessDate AND reportType = 'Z' ORDER BY reportSequence DESC LIMIT 1")
    suspend fun lastDayZNow(org: String, site: String, registerCode: String, businessDate: String): RegisterReportEntity?

    @Query("SELECT * FROM register_report_allocations WHERE reportId = :reportId")
    suspend fun registerReportAllocationsNow(reportId: String): List<RegisterReportAllocationEntity>

    /**
     * Returns the currency totals of one report in no fixed order.
     */
    @Query("SELECT * FROM register_report_currency_totals WHERE reportId = :reportId")
    suspend fun registerReportCurrencyTotalsNow(reportId: String): List<RegisterReportCurrencyTotalEntity>

    /**
     * Returns the item totals of one report in no fixed order.
     */
    @Query("SELECT * FROM register_report_item_totals WHERE reportId = :reportId")
    suspend fun registerReportItemTotalsNow(reportId: String): List<RegisterReportItemTotalEntity>

    /**
     * BETWEEN includes both ends of the window. Grouping by currency, id and designation puts an
     * item sold under two names into two rows.
     */
    @Query("SELECT sale_lines.currency AS currency, sale_lines.itemId AS itemId, sale_lines.designation AS designationSnapshot, sale_lines.itemType AS itemTypeSnapshot, COALESCE(SUM(sale_lines.quantity), 0) AS quantity, COALESCE(SUM(sale_lines.lineAmountMinor), 0) AS grossMinor FROM local_sales sales JOIN local_sale_lines sale_lines ON sales.id = sale_lines.saleId WHERE sales.organizationCode = :org AND sales.siteCode = :site AND sales.registerCode = :registerCode AND sales.createdAtEpochMs BETWEEN :fromEpoch AND :toEpoch GROUP BY sale_lines.currency, sale_lines.itemId, sale_lines.designation ORDER BY sale_lines.designation COLLATE NOCASE")
    suspend fun registerReportItemAggregateNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): List<RegisterReportItemAggregateRow>

    /**
     * Returns the highest sequence for that register, date and report type, or 0 when there is
     * none; each report type is numbered on its own.
     */
    @Query("SELECT COALESCE(MAX(reportSequence), 0) FROM register_reports WHERE organizationCode = :org AND siteCode = :site AND registerCode = :registerCode AND businessDate = :businessDate AND reportType = :reportType")
    suspend fun maxRegisterReportSequenceNow(org: String, site: String, registerCode: String, businessDate: String, reportType: String): Int

    /**
     * Only sales with at least one line are considered, because of the inner join. MIN is NULL
     * when no such sale falls in the inclusive window, hence Long?. A sale with several lines
     * appears several times, which does not change MIN.
     */
    @Query("SELECT MIN(sales.createdAtEpochMs) FROM local_sales sales JOIN local_sale_lines sale_lines ON sales.id = sale_lines.saleId WHERE sales.organizationCode = :org AND sales.siteCode = :site AND sales.registerCode = :registerCode AND sales.createdAtEpochMs BETWEEN :fromEpoch AND :toEpoch")
    suspend fun firstSaleEpochNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): Long?

    @Query("SELECT MIN(createdAtEpochMs) FROM local_expenses WHERE organizationCode = :org AND siteCode = :site AND registerCode = :registerCode AND createdAtEpochMs BETWEEN :fromEpoch AND :toEpoch")
    suspend fun firstExpenseEpochNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): Long?

    @Query("SELECT sales.currency AS currency, COUNT(*) AS saleCount, COALESCE(SUM(sales.subtotalMinor), 0) AS subtotalMinor, COALESCE(SUM(sales.discountTotalMinor), 0) AS discountMinor, COALESCE(SUM(sales.netTotalMinor), 0) AS netMinor, COALESCE(SUM(sales.taxTotalMinor), 0) AS taxMinor, COALESCE(SUM(sales.totalMinor), 0) AS salesMinor FROM local_sales sales WHERE sales.organizationCode = :org AND sales.siteCode = :site AND sales.registerCode = :registerCode AND sales.createdAtEpochMs BETWEEN :fromEpoch AND :toEpoch GROUP BY sales.currency ORDER BY sales.currency")
    suspend fun dayClosureSalesAggregateNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): List<DayClosureCurrencyAggregateRow>

    /**
     * Window bounds are inclusive. Currencies with no expense do not appear. Cash expenses are
     * those booked on the account of a CASH payment method.
     */
    @Query("SELECT currency, COALESCE(SUM(amountMinor), 0) AS expensesMinor, COALESCE(SUM(CASE WHEN accountId IN (SELECT accountId FROM payment_methods WHERE methodType = 'CASH') THEN amountMinor ELSE 0 END), 0) AS cashExpensesMinor FROM local_expenses WHERE organizationCode = :org AND siteCode = :site AND registerCode = :registerCode AND createdAtEpochMs BETWEEN :fromEpoch AND :toEpoch GROUP BY currency ORDER BY currency")
    suspend fun dayClosureExpenseAggregateNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): List<DayClosureExpenseAggregateRow>

    /**
     * One row per currency and payment mode, with inclusive bounds, filtered on the sale's
     * createdAtEpochMs.
     */
    @Query("SELECT sale_payments.currency AS currency, sale_payments.mode AS paymentMethodCode, COALESCE(SUM(sale_payments.amountMinor), 0) AS amountMinor FROM local_sales sales JOIN local_payments sale_payments ON sales.id = sale_payments.saleId WHERE sales.organizationCode = :org AND sales.siteCode = :site AND sales.registerCode = :registerCode AND sales.createdAtEpochMs BETWEEN :fromEpoch AND :toEpoch GROUP BY sale_payments.currency, sale_payments.mode ORDER BY sale_payments.currency, sale_payments.mode")
    suspend fun dayClosurePaymentAggregateNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): List<DayClosurePaymentAggregateRow>

    /**
     * One row per currency and tax (id, name snapshot, rate), summed over the sale lines.
     */
    @Query("SELECT tax.currency AS currency, tax.taxId AS taxId, tax.taxNameSnapshot AS taxNameSnapshot, tax.taxRateBps AS taxRateBps, COALESCE(SUM(tax.netAmountMinor), 0) AS netMinor, COALESCE(SUM(tax.taxAmountMinor), 0) AS taxMinor, COALESCE(SUM(tax.lineAmountMinor), 0) AS grossMinor FROM local_sales sales JOIN local_sale_lines tax ON sales.id = tax.saleId WHERE sales.organizationCode = :org AND sales.siteCode = :site AND sales.registerCode = :registerCode AND sales.createdAtEpochMs BETWEEN :fromEpoch AND :toEpoch GROUP BY tax.currency, tax.taxId, tax.taxNameSnapshot, tax.taxRateBps ORDER BY tax.currency, tax.taxId")
    suspend fun dayClosureTaxAggregateNow(org: String, site: String, registerCode: String, fromEpoch: Long, toEpoch: Long): List<DayClosureTaxAggregateRow>

    /**
     * Looks a closure up by id, or returns null.
     */
    @Query("SELECT * FROM immutable_day_closures WHERE id = :closureId LIMIT 1")
    suspend fun immutableDayClosureNow(closureId: String): ImmutableDayClosureEntity?

    @Query("SELECT * FROM immutable_day_closures WHERE organizationCode = :org AND siteCode = :site AND registerCode = :registerCode AND businessDate = :businessDate LIMIT 1")
    suspend fun immutableDayClosureByKeyNow(org: String, site: String, registerCode: String, businessDate: String): ImmutableDayClosureEntity?

    @Query("SELECT * FROM immutable_day_closures WHERE organizationCode = :org AND siteCode = :site ORDER BY businessDate DESC, closedAtEpochMs DESC LIMIT 50")
    suspend fun immutableDayClosuresNow(org: String, site: String): List<ImmutableDayClosureEntity>

    /**
     * Returns the latest closure of the register by business date, with ties broken by closing
     * time.
     */
    @Query("SELECT * FROM immutable_day_closures WHERE organizationCode = :org AND siteCode = :site AND registerCode = :registerCode ORDER BY businessDate DESC, closedAtEpochMs DESC LIMIT 1")
    suspend fun previousImmutableDayClosureNow(org: String, site: String, registerCode: String): ImmutableDayClosureEntity?

    @Query("SELECT * FROM day_closure_adjustments WHERE closureId = :closureId ORDER BY createdAtEpochMs, id")
    suspend fun dayClosureAdjustmentsNow(closureId: String): List<DayClosureAdjustmentEntity>

    /**
     * Returns the newest adjustment. When createdAtEpochMs ties, the highest id comes first.
     */
    @Query("SELECT * FROM day_closure_adjustments WHERE closureId = :closureId ORDER BY createdAtEpochMs DESC, id DESC LIMIT 1")
    suspend fun lastDayClosureAdjustmentNow(closureId: String): DayClosureAdjustmentEntity?

    @Query("SELECT * FROM day_closure_currency_totals WHERE closureId = :closureId ORDER BY currency")
    suspend fun dayClosureCurrencyTotalsNow(closureId: String): List<DayClosureCurrencyTotalEntity>

    /**
     * Returns payment totals sorted by currency, then by payment method code.
     */
    @Query("SELECT * FROM day_closure_payment_totals WHERE closureId = :closureId ORDER BY currency, paymentMethodCode")
    suspend fun dayClosurePaymentTotalsNow(closureId: String): List<DayClosurePaymentTotalEntity>

    /**
     * Returns tax totals sorted by currency, then by taxId.
     */
    @Query("SELECT * FROM day_closure_tax_totals WHERE closureId = :closureId ORDER BY currency, taxId")
    suspend fun dayClosureTaxTotalsNow(closureId: String): List<DayClosureTaxTotalEntity>

    /**
     * Replaces the closure whole when its key is already stored. Its totals and adjustments are
     * written by their own inserts.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertImmutableDayClosure(value: ImmutableDayClosureEntity)

    /**
     * Rows are linked by closureId. A row whose closure is missing is reported by
     * orphanDayClosureCurrencyTotalCount.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDayClosureCurrencyTotals(values: List<DayClosureCurrencyTotalEntity>)

    /**
     * Rows are linked by closureId. A row whose closure is missing is reported by
     * orphanDayClosurePaymentTotalCount.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDayClosurePaymentTotals(values: List<DayClosurePaymentTotalEntity>)

    /**
     * Rows are linked by closureId. A row whose closure is missing is reported by
     * orphanDayClosureTaxTotalCount.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDayClosureTaxTotals(values: List<DayClosureTaxTotalEntity>)

    /**
     * Adjustments are linked by closureId. lastDayClosureAdjustmentNow reads the newest one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDayClosureAdjustment(value: DayClosureAdjustmentEntity)

    /**
     * SUM is NULL when no row matches, hence the nullable result.
     */
    @Query("SELECT SUM(totalMinor) FROM local_sales WHERE organizationCode = :org AND siteCode = :site AND currency = :currency AND createdAtEpochMs BETWEEN :fromEpoch AND :toEpoch")
    suspend fun saleSumForWindow(org: String, site: String, currency: String, fromEpoch: Long, toEpoch: Long): Long?

    @Query("SELECT SUM(amountMinor) FROM local_expenses WHERE organizationCode = :org AND siteCode = :site AND currency = :currency AND createdAtEpochMs BETWEEN :fromEpoch AND :toEpoch")
    suspend fun expenseSumForWindow(org: String, site: String, currency: String, fromEpoch: Long, toEpoch: Long): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSalesAllocationRule(value: SalesAllocationRuleEntity)

    /**
     * Because of the active = 1 guard, only the first call changes updatedAtEpochMs.
     */
    @Query("UPDATE sales_allocation_rules SET active = 0, updatedAtEpochMs = :now WHERE id = :id AND active = 1")
    suspend fun deactivateSalesAllocationRule(id: String, now: Long)

    /**
     * Returns active rules by sortOrder, with name breaking ties and ASCII case folded.
     */
    @Query("SELECT * FROM sales_allocation_rules WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY sortOrder, name COLLATE NOCASE")
    suspend fun salesAllocationRulesNow(org: String, site: String): List<SalesAllocationRuleEntity>

    /**
     * Sorted by name ignoring case.
     */
    @Query("SELECT * FROM tax_definitions WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY name COLLATE NOCASE")
    suspend fun taxesNow(org: String, site: String): List<TaxDefinitionEntity>

    /**
     * Replaces the tax whole when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTax(value: TaxDefinitionEntity)

    /**
     * Soft delete.
     */
    @Query("UPDATE tax_definitions SET active = 0 WHERE id = :id")
    suspend fun deactivateTax(id: String)

    /**
     * Returns the active taxes with the listed ids. Inactive or unknown ids are skipped, and an id
     * listed twice yields one row.
     */
    @Query("SELECT * FROM tax_definitions WHERE id IN (:ids) AND active = 1")
    suspend fun taxesByIds(ids: List<String>): List<TaxDefinitionEntity>

    /**
     * Returns active accounts grouped by type, each group ordered by name.
     */
    @Query("SELECT * FROM financial_accounts WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY accountType, name COLLATE NOCASE")
    suspend fun financialAccountsNow(org: String, site: String): List<FinancialAccountEntity>

    /**
     * Returns the active accounts of one type, ordered by name.
     */
    @Query("SELECT * FROM financial_accounts WHERE organizationCode = :org AND siteCode = :site AND active = 1 AND accountType = :type ORDER BY name COLLATE NOCASE")
    suspend fun financialAccountsByTypeNow(org: String, site: String, type: String): List<FinancialAccountEntity>

    /**
     * Replaces the account whole, isDefault included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFinancialAccount(value: FinancialAccountEntity)

    /**
     * Clears isDefault together with active, so a deactivated account does not stay default.
     */
    @Query("UPDATE financial_accounts SET active = 0, isDefault = 0 WHERE id = :id")
    suspend fun deactivateFinancialAccount(id: String)

    /**
     * Clears the default on every account of that type in the site, inactive accounts included.
     */
    @Query("UPDATE financial_accounts SET isDefault = 0 WHERE organizationCode = :org AND siteCode = :site AND accountType = :type")
    suspend fun clearDefaultFinancialAccounts(org: String, site: String, type: String)


    /**
     * Returns active methods grouped by methodType, then ordered by name.
     */
    @Query("SELECT * FROM payment_methods WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY methodType, name COLLATE NOCASE")
    suspend fun paymentMethodsNow(org: String, site: String): List<PaymentMethodEntity>

    /**
     * Looks a method up in any status, inactive methods included.
     */
    @Query("SELECT * FROM payment_methods WHERE id = :id LIMIT 1")
    suspend fun paymentMethodNow(id: String): PaymentMethodEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPaymentMethod(value: PaymentMethodEntity)

    /**
     * Deactivation also clears isDefault.
     */
    @Query("UPDATE payment_methods SET active = 0, isDefault = 0 WHERE id = :id")
    suspend fun deactivatePaymentMethod(id: String)

    /**
     * Clears isDefault on every method of the site, whatever its type or status.
     */
    @Query("UPDATE payment_methods SET isDefault = 0 WHERE organizationCode = :org AND siteCode = :site")
    suspend fun clearDefaultPaymentMethods(org: String, site: String)

    /**
     * Not scoped by organization or site. The default location comes first, then by name.
     */
    @Query("SELECT * FROM inventory_locations WHERE active = 1 ORDER BY isDefault DESC, name COLLATE NOCASE")
    suspend fun inventoryLocationsNow(): List<InventoryLocationEntity>

    /**
     * Replaces the location whole, isDefault included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertInventoryLocation(value: InventoryLocationEntity)

    /**
     * Deactivation clears the default flag as well.
     */
    @Query("UPDATE inventory_locations SET active = 0, isDefault = 0 WHERE id = :id")
    suspend fun deactivateInventoryLocation(id: String)

    /**
     * Clears isDefault on every location of the site, inactive ones included.
     */
    @Query("UPDATE inventory_locations SET isDefault = 0 WHERE organizationCode = :org AND siteCode = :site")
    suspend fun clearDefaultInventoryLocations(org: String, site: String)

    /**
     * Looks a location up in any status.
     */
    @Query("SELECT * FROM inventory_locations WHERE id = :id LIMIT 1")
    suspend fun inventoryLocationNow(id: String): InventoryLocationEntity?

    @Query("SELECT * FROM inventory_locations WHERE organizationCode = :org AND siteCode = :site AND active = 1 AND isDefault = 1 LIMIT 1")
    suspend fun defaultInventoryLocationNow(org: String, site: String): InventoryLocationEntity?

    @Query("SELECT COALESCE(SUM(signedQuantity), 0) FROM stock_movements WHERE itemId = :itemId AND locationId = :locationId")
    suspend fun inventoryQuantityNow(itemId: String, locationId: String): Int

    /**
     * Inserts a transfer header, replacing one with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInventoryTransfer(value: InventoryTransferEntity)

    @Update
    suspend fun updateInventoryTransfer(value: InventoryTransferEntity)

    /**
     * Lines are linked by transferId. receivedTransferImbalanceCount compares their quantities
     * with the destination movements.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInventoryTransferLines(values: List<InventoryTransferLineEntity>)

    /**
     * Returns the 100 newest transfers across every status and site.
     */
    @Query("SELECT * FROM inventory_transfers ORDER BY createdAtEpochMs DESC LIMIT 100")
    suspend fun inventoryTransfersNow(): List<InventoryTransferEntity>

    /**
     * Returns the lines of one transfer, ordered by id.
     */
    @Query("SELECT * FROM inventory_transfer_lines WHERE transferId = :transferId ORDER BY id")
    suspend fun inventoryTransferLinesNow(transferId: String): List<InventoryTransferLineEntity>

    /**
     * Looks a transfer up by id, or returns null.
     */
    @Query("SELECT * FROM inventory_transfers WHERE id = :id LIMIT 1")
    suspend fun inventoryTransferNow(id: String): InventoryTransferEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInventoryReconciliation(value: InventoryReconciliationEntity)

    /**
     * The 50 most recent.
     */
    @Query("SELECT * FROM inventory_reconciliations ORDER BY createdAtEpochMs DESC LIMIT 50")
    suspend fun inventoryReconciliationsNow(): List<InventoryReconciliationEntity>

    /**
     * Replaces a device whole, enabled flag included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHardwareDevice(value: HardwareDeviceEntity)

    /**
     * Enabled devices, sorted by type, then by name ignoring case.
     */
    @Query("SELECT * FROM hardware_devices WHERE organizationCode = :org AND siteCode = :site AND enabled = 1 ORDER BY deviceType, name COLLATE NOCASE")
    suspend fun hardwareDevicesNow(org: String, site: String): List<HardwareDeviceEntity>

    /**
     * Looks a device up by id, disabled devices included.
     */
    @Query("SELECT * FROM hardware_devices WHERE id = :id LIMIT 1")
    suspend fun hardwareDeviceNow(id: String): HardwareDeviceEntity?

    @Query("UPDATE hardware_devices SET enabled = 0, updatedAtEpochMs = :updatedAt WHERE id = :id")
    suspend fun deactivateHardwareDevice(id: String, updatedAt: Long)

    /**
     * Enabled routes that point at the device.
     */
    @Query("SELECT COUNT(*) FROM hardware_routes WHERE deviceId = :deviceId AND enabled = 1")
    suspend fun activeHardwareRouteCountForDevice(deviceId: String): Int

    /**
     * Replaces a route whole when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHardwareRoute(value: HardwareRouteEntity)

    /**
     * Enabled routes for the profile, ordered by role.
     */
    @Query("SELECT * FROM hardware_routes WHERE organizationCode = :org AND siteCode = :site AND profileCode = :profile AND enabled = 1 ORDER BY roleCode")
    suspend fun hardwareRoutesNow(org: String, site: String, profile: String): List<HardwareRouteEntity>

    /**
     * Matches regardless of the enabled flag, so a disabled route can be returned.
     */
    @Query("SELECT * FROM hardware_routes WHERE organizationCode = :org AND siteCode = :site AND profileCode = :profile AND roleCode = :role LIMIT 1")
    suspend fun hardwareRouteNow(org: String, site: String, profile: String, role: String): HardwareRouteEntity?

    @Query("SELECT * FROM delivery_methods WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY code COLLATE NOCASE")
    suspend fun deliveryMethodsNow(org: String, site: String): List<DeliveryMethodEntity>

    /**
     * Replaces a method whole when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDeliveryMethod(value: DeliveryMethodEntity)

    /**
     * Because of the active = 1 guard, only the first call changes updatedAtEpochMs.
     */
    @Query("UPDATE delivery_methods SET active = 0, updatedAtEpochMs = :now WHERE id = :id AND active = 1")
    suspend fun deactivateDeliveryMethod(id: String, now: Long)

    /**
     * Returns active drivers ordered by name, with ASCII case folded.
     */
    @Query("SELECT * FROM delivery_drivers WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY name COLLATE NOCASE")
    suspend fun deliveryDriversNow(org: String, site: String): List<DeliveryDriverEntity>

    /**
     * Replaces a driver whole when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDeliveryDriver(value: DeliveryDriverEntity)

    /**
     * Because of the active = 1 guard, only the first call changes updatedAtEpochMs.
     */
    @Query("UPDATE delivery_drivers SET active = 0, updatedAtEpochMs = :now WHERE id = :id AND active = 1")
    suspend fun deactivateDeliveryDriver(id: String, now: Long)

    /**
     * Sorted by name ignoring case.
     */
    @Query("SELECT * FROM delivery_packaging WHERE organizationCode = :org AND siteCode = :site AND active = 1 ORDER BY name COLLATE NOCASE")
    suspend fun deliveryPackagingNow(org: String, site: String): List<DeliveryPackagingEntity>

    /**
     * Replaces packaging whole when its key is already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDeliveryPackaging(value: DeliveryPackagingEntity)

    /**
     * Because of the active = 1 guard, only the first call changes updatedAtEpochMs.
     */
    @Query("UPDATE delivery_packaging SET active = 0, updatedAtEpochMs = :now WHERE id = :id AND active = 1")
    suspend fun deactivateDeliveryPackaging(id: String, now: Long)

    /**
     * Puts the site's unsent operations of the given entity types back in the queue: due now, with
     * no lease. Acknowledged and final operations are left alone. Returns how many were requeued.
     */
    @Query("""
        UPDATE sync_outbox_operations
        SET state = 'PENDING', nextAttemptAtEpochMs = :now, leaseToken = '', leaseUntilEpochMs = 0, updatedAtEpochMs = :now
        WHERE organizationId = :organizationId AND siteId = :siteId AND entityType IN (:entityTypes)
          AND (state IN ('PENDING','REJECTED') OR state IS NULL)
    """)
    suspend fun requeueSyncOutboxByEntityTypes(organizationId: String, siteId: String, entityTypes: List<String>, now: Long): Int
}
