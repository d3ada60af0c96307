package com.lanvotro.lite.sync.conflict

/**
 * Fail-closed C6-B5 global conflict map.
 * Unknown entities are rejected.
 */
object B5BGlobalConflictMapV1 {
    const val POLICY_VERSION = 1
    const val MAPPING_SHA256 = "db4c73919bc47add4bd81cd5b860c57407c1a030b5951a5f721db8fb19399caa"

    /**
     * Keys must already be in normalized form (lowercase a-z, digits, single underscores, none at
     * either end), or no lookup can reach them. mapOf keeps only the last value for a repeated
     * key, so each key must appear once. Singular and plural spellings are listed separately
     * because normalize does not strip plurals.
     */
    private val mapping = mapOf(
        "active_business_contexts" to B5BConflictClass.LOCAL_ONLY,
        "audit_events" to B5BConflictClass.IMMUTABLE_LEDGER,
        "barcode_alias" to B5BConflictClass.MASTER_DATA,
        "catalog_barcode_aliases" to B5BConflictClass.MASTER_DATA,
        "catalog_categories" to B5BConflictClass.MASTER_DATA,
        "catalog_category" to B5BConflictClass.MASTER_DATA,
        "catalog_items" to B5BConflictClass.MASTER_DATA,
        "clinic_local_acts" to B5BConflictClass.MASTER_DATA,
        "commercial_sales_screens" to B5BConflictClass.SERVER_AUTHORITY,
        "commercial_workspace_config" to B5BConflictClass.SERVER_AUTHORITY,
        "currency_definitions" to B5BConflictClass.MASTER_DATA,
        "customer" to B5BConflictClass.MASTER_DATA,
        "day_closure" to B5BConflictClass.IMMUTABLE_LEDGER,
        "day_closure_adjustments" to B5BConflictClass.IMMUTABLE_LEDGER,
        "day_closure_currency_totals" to B5BConflictClass.IMMUTABLE_LEDGER,
        "day_closure_payment_totals" to B5BConflictClass.IMMUTABLE_LEDGER,
        "day_closure_tax_totals" to B5BConflictClass.IMMUTABLE_LEDGER,
        "delivery_drivers" to B5BConflictClass.MASTER_DATA,
        "delivery_methods" to B5BConflictClass.MASTER_DATA,
        "delivery_packaging" to B5BConflictClass.MASTER_DATA,
        "end_day_record" to B5BConflictClass.IMMUTABLE_LEDGER,
        "end_day_records" to B5BConflictClass.IMMUTABLE_LEDGER,
        "expense" to B5BConflictClass.IMMUTABLE_LEDGER,
        "financial_accounts" to B5BConflictClass.MASTER_DATA,
        "fx_rate_snapshots" to B5BConflictClass.IMMUTABLE_LEDGER,
        "hardware_devices" to B5BConflictClass.LOCAL_ONLY,
        "hardware_routes" to B5BConflictClass.LOCAL_ONLY,
        "hotel_local_stays" to B5BConflictClass.MASTER_DATA,
        "hotel_room_categories" to B5BConflictClass.MASTER_DATA,
        "hotel_rooms" to B5BConflictClass.MASTER_DATA,
        "immutable_day_closures" to B5BConflictClass.IMMUTABLE_LEDGER,
        "inventory_location" to B5BConflictClass.MASTER_DATA,
        "inventory_locations" to B5BConflictClass.MASTER_DATA,
        "inventory_reconciliation" to B5BConflictClass.IMMUTABLE_LEDGER,
        "inventory_reconciliations" to B5BConflictClass.IMMUTABLE_LEDGER,
        "inventory_transfer" to B5BConflictClass.MASTER_DATA,
        "inventory_transfer_lines" to B5BConflictClass.MASTER_DATA,
        "inventory_transfers" to B5BConflictClass.MASTER_DATA,
        "local_customers" to B5BConflictClass.MASTER_DATA,
        "local_expenses" to B5BConflictClass.IMMUTABLE_LEDGER,
        "local_payments" to B5BConflictClass.IMMUTABLE_LEDGER,
        "local_registers" to B5BConflictClass.MASTER_DATA,
        "local_roles" to B5BConflictClass.SERVER_AUTHORITY,
        "local_sale_lines" to B5BConflictClass.IMMUTABLE_LEDGER,
        "local_sales" to B5BConflictClass.IMMUTABLE_LEDGER,
        "local_users" to B5BConflictClass.SERVER_AUTHORITY,
        "noticeboard_notes" to B5BConflictClass.MASTER_DATA,
        "open_order_lines" to B5BConflictClass.MASTER_DATA,
        "open_orders" to B5BConflictClass.MASTER_DATA,
        "outbox_events" to B5BConflictClass.LOCAL_ONLY,
        "packaging_definitions" to B5BConflictClass.MASTER_DATA,
        "payment_methods" to B5BConflictClass.MASTER_DATA,
        "pharmacy_local_lots" to B5BConflictClass.MASTER_DATA,
        "product" to B5BConflictClass.MASTER_DATA,
        "receipt_configuration" to B5BConflictClass.SERVER_AUTHORITY,
        "register_report" to B5BConflictClass.IMMUTABLE_LEDGER,
        "register_report_allocations" to B5BConflictClass.IMMUTABLE_LEDGER,
        "register_report_currency_totals" to B5BConflictClass.IMMUTABLE_LEDGER,
        "register_report_item_totals" to B5BConflictClass.IMMUTABLE_LEDGER,
        "register_reports" to B5BConflictClass.IMMUTABLE_LEDGER,
        "register_shift" to B5BConflictClass.MASTER_DATA,
        "register_shifts" to B5BConflictClass.MASTER_DATA,
        "restaurant_item_production_route" to B5BConflictClass.MASTER_DATA,
        "restaurant_kitchen_ticket_lines" to B5BConflictClass.MASTER_DATA,
        "restaurant_kitchen_tickets" to B5BConflictClass.MASTER_DATA,
        "restaurant_production_config" to B5BConflictClass.MASTER_DATA,
        "restaurant_production_sectors" to B5BConflictClass.MASTER_DATA,
        "sale" to B5BConflictClass.IMMUTABLE_LEDGER,
        "sale_receipt_snapshots" to B5BConflictClass.IMMUTABLE_LEDGER,
        "sales_allocation_rules" to B5BConflictClass.MASTER_DATA,
        "school_local_fees" to B5BConflictClass.MASTER_DATA,
        "site_definitions" to B5BConflictClass.SERVER_AUTHORITY,
        "specialized_context" to B5BConflictClass.LOCAL_ONLY,
        "station_local_readings" to B5BConflictClass.IMMUTABLE_LEDGER,
        "stock_movement" to B5BConflictClass.IMMUTABLE_LEDGER,
        "stock_movements" to B5BConflictClass.IMMUTABLE_LEDGER,
        "sync_cursors" to B5BConflictClass.LOCAL_ONLY,
        "sync_entity_versions" to B5BConflictClass.LOCAL_ONLY,
        "sync_inbox_applied" to B5BConflictClass.LOCAL_ONLY,
        "sync_outbox_operations" to B5BConflictClass.LOCAL_ONLY,
        "tax" to B5BConflictClass.MASTER_DATA,
        "tax_definitions" to B5BConflictClass.MASTER_DATA,
        "transaction_outbox_markers" to B5BConflictClass.LOCAL_ONLY,
        "uom" to B5BConflictClass.MASTER_DATA,
        "uom_definitions" to B5BConflictClass.MASTER_DATA,
        "variant_assignment" to B5BConflictClass.MASTER_DATA,
        "variant_assignments" to B5BConflictClass.MASTER_DATA,
        "variant_dimension" to B5BConflictClass.MASTER_DATA,
        "variant_dimensions" to B5BConflictClass.MASTER_DATA,
        "variant_value" to B5BConflictClass.MASTER_DATA,
        "variant_values" to B5BConflictClass.MASTER_DATA,
    )

    /**
     * Every run of characters outside a-z and 0-9 becomes one underscore, and underscores at
     * either end are removed. For example, " Local-Sales " becomes "local_sales" and "sale
     * receipt.snapshots" becomes "sale_receipt_snapshots". Letters outside a-z, including accented
     * ones, are replaced too. lowercase() uses the invariant locale, so the result does not depend
     * on device language.
     */
    private fun normalize(value: String): String = value.lowercase()
        .replace(Regex("[^a-z0-9]+"), "_")
        .trim('_')

    /**
     * Fails closed on any type that normalizes to an unknown key, including an empty or
     * all-punctuation string. It throws IllegalStateException, and the message quotes the raw
     * input rather than the normalized form.
     */
    fun requireClass(entityType: String): B5BConflictClass =
        mapping[normalize(entityType)] ?: error("C6-B5 fail-closed: unmapped conflict entity: $entityType")

    /**
     * Uses the same normalization as requireClass, so a true result guarantees requireClass will
     * not throw for that input.
     */
    fun contains(entityType: String): Boolean = normalize(entityType) in mapping
    /**
     * Counts distinct normalized keys, so a repeated key would lower the count.
     */
    fun size(): Int = mapping.size
}
