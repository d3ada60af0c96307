/*
 * Supplies the Room database hooks for a store of 75 tables, covering sales, inventory,
 * restaurant, hotel, register closing and sync data. One table-name list is used twice: the
 * invalidation tracker watches it, and clearAllTables empties it. A single data access object is
 * built lazily on the first dao() call and then shared. Type-converter needs are declared per DAO
 * class. No auto-migrations or migration specs are declared.
 */
package com.lanvotro.lite.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import kotlin.reflect.KClass

// Room overrides that build the invalidation tracker, clear tables, describe type converters and
// auto-migrations, and return the DAO.
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName"])
public class WoloDatabase_Impl : WoloDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to dao() still build only one
   * WoloDao_Impl. That instance wraps this database and is reused for the database's lifetime.
   */
  private val _woloDao: Lazy<WoloDao> = lazy { WoloDao_Impl(this) }

  /**
   * Room calls this to build the tracker that tells observers when a listed table changes. Queries
   * on tables outside the list passed below get no change notifications.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // The map stays empty because no table here has FTS shadow tables that need mapping back to a
    // content table.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // The map stays empty because no database views are declared, so no view has to be expanded
    // into its base tables.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // These names must match the entity table names exactly. A missing or misspelled name means
    // observers of that table are never notified.
    return InvalidationTracker(this as RoomDatabase, _shadowTablesMap, _viewTables,
        "catalog_items", "local_sales", "local_sale_lines", "local_payments", "stock_movements",
        "specialized_context", "fx_rate_snapshots", "audit_events", "outbox_events",
        "sale_cancellations", "control_reporting_config", "open_orders", "open_order_lines",
        "local_customers", "delivery_drivers", "delivery_methods", "delivery_packaging",
        "restaurant_zones", "restaurant_tables", "restaurant_production_config",
        "restaurant_production_sectors", "restaurant_item_production_route",
        "restaurant_kitchen_tickets", "restaurant_kitchen_ticket_lines", "local_expenses",
        "end_day_records", "noticeboard_notes", "hotel_local_stays", "pharmacy_local_lots",
        "station_local_readings", "school_local_fees", "clinic_local_acts",
        "active_business_contexts", "catalog_categories", "catalog_item_media", "tax_definitions",
        "financial_accounts", "local_roles", "local_users", "hotel_room_categories", "hotel_rooms",
        "payment_methods", "inventory_locations", "inventory_reconciliations", "inventory_transfers",
        "inventory_transfer_lines", "variant_dimensions", "variant_values", "variant_assignments",
        "catalog_barcode_aliases", "uom_definitions", "commercial_workspace_config",
        "commercial_sales_screens", "hardware_devices", "hardware_routes",
        "receipt_configuration", "sale_receipt_snapshots", "local_registers",
        "immutable_day_closures", "day_closure_currency_totals", "day_closure_payment_totals",
        "day_closure_tax_totals", "day_closure_adjustments", "register_shifts", "register_reports",
        "register_report_currency_totals", "register_report_item_totals", "sales_allocation_rules",
        "register_report_allocations", "sync_outbox_operations", "sync_inbox_applied",
        "sync_cursors", "sync_entity_versions", "currency_definitions", "site_definitions",
        "packaging_definitions", "transaction_outbox_markers")
  }

  /**
   * This deletes every row from each listed table but keeps the schema. It should list the same
   * tables as the tracker above, or some tables would survive a clear.
   */
  public override fun clearAllTables() {
    // The false argument tells Room it does not need to handle foreign keys around the deletes.
    super.performClear(false, "catalog_items", "local_sales", "local_sale_lines", "local_payments",
        "stock_movements", "specialized_context", "fx_rate_snapshots", "audit_events",
        "outbox_events", "sale_cancellations", "control_reporting_config", "open_orders",
        "open_order_lines", "local_customers", "delivery_drivers", "delivery_methods",
        "delivery_packaging", "restaurant_zones", "restaurant_tables",
        "restaurant_production_config", "restaurant_production_sectors",
        "restaurant_item_production_route", "restaurant_kitchen_tickets",
        "restaurant_kitchen_ticket_lines", "local_expenses", "end_day_records",
        "noticeboard_notes", "hotel_local_stays", "pharmacy_local_lots", "station_local_readings",
        "school_local_fees", "clinic_local_acts", "active_business_contexts",
        "catalog_categories", "catalog_item_media", "tax_definitions", "financial_accounts",
        "local_roles", "local_users", "hotel_room_categories", "hotel_rooms", "payment_methods",
        "inventory_locations", "inventory_reconciliations", "inventory_transfers",
        "inventory_transfer_lines", "variant_dimensions", "variant_values", "variant_assignments",
        "catalog_barcode_aliases", "uom_definitions", "commercial_workspace_config",
        "commercial_sales_screens", "hardware_devices", "hardware_routes",
        "receipt_configuration", "sale_receipt_snapshots", "local_registers",
        "immutable_day_closures", "day_closure_currency_totals", "day_closure_payment_totals",
        "day_closure_tax_totals", "day_closure_adjustments", "register_shifts", "register_reports",
        "register_report_currency_totals", "register_report_item_totals", "sales_allocation_rules",
        "register_report_allocations", "sync_outbox_operations", "sync_inbox_applied",
        "sync_cursors", "sync_entity_versions", "currency_definitions", "site_definitions",
        "packaging_definitions", "transaction_outbox_markers")
  }

  /**
   * Room checks that each converter class listed here was supplied when the database was built.
   * The map key is the DAO interface that needs them.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The converter list comes from the DAO implementation itself, so adding a converter there
    // needs no change here.
    _typeConvertersMap.put(WoloDao::class, WoloDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is returned empty, so no AutoMigrationSpec instance has to be supplied when building
   * the database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * The list is returned empty, so Room gets no automatic migrations from here and ignores the
       * specs map it is passed.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same cached DAO, created on the first call.
   */
  public override fun dao(): WoloDao = _woloDao.value
}
