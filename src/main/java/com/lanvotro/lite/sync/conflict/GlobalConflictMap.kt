package com.lanvotro.lite.sync.conflict

/**
 * Fail-closed global conflict map.
 * Unknown entities are rejected.
 */
object GlobalConflictMap {
    const val POLICY_VERSION = 1
    const val MAPPING_SHA256 = "db4c73919bc47add4bd81cd5b860c57407c1a030b5951a5f721db8fb19399caa"

    /**
     * Keys must already be in normalized form (lowercase a-z, digits, single underscores, none at
     * either end), or no lookup can reach them. mapOf keeps only the last value for a repeated
     * key, so each key must appear once. Singular and plural spellings are listed separately
     * because normalize does not strip plurals.
     */
    private val mapping = mapOf(
        "active_business_contexts" to ConflictClass.LOCAL_ONLY,
        "audit_events" to ConflictClass.IMMUTABLE_LEDGER,
        "barcode_alias" to ConflictClass.MASTER_DATA,
        "catalog_barcode_aliases" to ConflictClass.MASTER_DATA,
        "catalog_categories" to ConflictClass.MASTER_DATA,
        "catalog_category" to ConflictClass.MASTER_DATA,
        "catalog_items" to ConflictClass.MASTER_DATA,
        "clinic_local_acts" to ConflictClass.MASTER_DATA,
        "commercial_sales_screens" to ConflictClass.SERVER_AUTHORITY,
        "commercial_workspace_config" to ConflictClass.SERVER_AUTHORITY,
        "currency_definitions" to ConflictClass.MASTER_DATA,
        "customer" to ConflictClass.MASTER_DATA,
        "day_closure" to ConflictClass.IMMUTABLE_LEDGER,
        "day_closure_adjustments" to ConflictClass.IMMUTABLE_LEDGER,
        "day_closure_currency_totals" to ConflictClass.IMMUTABLE_LEDGER,
        "day_closure_payment_totals" to ConflictClass.IMMUTABLE_LEDGER,
        "day_closure_tax_totals" to ConflictClass.IMMUTABLE_LEDGER,
        "delivery_drivers" to ConflictClass.MASTER_DATA,
        "delivery_methods" to ConflictClass.MASTER_DATA,
        "delivery_packaging" to ConflictClass.MASTER_DATA,
        "end_day_record" to ConflictClass.IMMUTABLE_LEDGER,
        "end_day_records" to ConflictClass.IMMUTABLE_LEDGER,
        "expense" to ConflictClass.IMMUTABLE_LEDGER,
        "financial_accounts" to ConflictClass.MASTER_DATA,
        "fx_rate_snapshots" to ConflictClass.IMMUTABLE_LEDGER,
        "hardware_devices" to ConflictClass.LOCAL_ONLY,
        "hardware_routes" to ConflictClass.LOCAL_ONLY,
        "hotel_local_stays" to ConflictClass.MASTER_DATA,
        "hotel_room_categories" to ConflictClass.MASTER_DATA,
        "hotel_rooms" to ConflictClass.MASTER_DATA,
        "immutable_day_closures" to ConflictClass.IMMUTABLE_LEDGER,
        "inventory_location" to ConflictClass.MASTER_DATA,
        "inventory_locations" to ConflictClass.MASTER_DATA,
        "inventory_reconciliation" to ConflictClass.IMMUTABLE_LEDGER,
        "inventory_reconciliations" to ConflictClass.IMMUTABLE_LEDGER,
        "inventory_transfer" to ConflictClass.MASTER_DATA,
        "inventory_transfer_lines" to ConflictClass.MASTER_DATA,
        "inventory_transfers" to ConflictClass.MASTER_DATA,
        "local_customers" to ConflictClass.MASTER_DATA,
        "local_expenses" to ConflictClass.IMMUTABLE_LEDGER,
        "local_payments" to ConflictClass.IMMUTABLE_LEDGER,
        "local_registers" to ConflictClass.MASTER_DATA,
        "local_roles" to ConflictClass.SERVER_AUTHORITY,
        "local_sale_lines" to ConflictClass.IMMUTABLE_LEDGER,
        "local_sales" to ConflictClass.IMMUTABLE_LEDGER,
        "local_users" to ConflictClass.SERVER_AUTHORITY,
        "noticeboard_notes" to ConflictClass.MASTER_DATA,
        "open_order_lines" to ConflictClass.MASTER_DATA,
        "open_orders" to ConflictClass.MASTER_DATA,
        "outbox_events" to ConflictClass.LOCAL_ONLY,
        "packaging_definitions" to ConflictClass.MASTER_DATA,
        "payment_methods" to ConflictClass.MASTER_DATA,
        "pharmacy_local_lots" to ConflictClass.MASTER_DATA,
        "product" to ConflictClass.MASTER_DATA,
        "receipt_configuration" to ConflictClass.SERVER_AUTHORITY,
        "register_report" to ConflictClass.IMMUTABLE_LEDGER,
        "register_report_allocations" to ConflictClass.IMMUTABLE_LEDGER,
        "register_report_currency_totals" to ConflictClass.IMMUTABLE_LEDGER,
        "register_report_item_totals" to ConflictClass.IMMUTABLE_LEDGER,
        "register_reports" to ConflictClass.IMMUTABLE_LEDGER,
        "register_shift" to ConflictClass.MASTER_DATA,
        "register_shifts" to ConflictClass.MASTER_DATA,
        "restaurant_item_production_route" to ConflictClass.MASTER_DATA,
        "restaurant_kitchen_ticket_lines" to ConflictClass.MASTER_DATA,
        "restaurant_kitchen_tickets" to ConflictClass.MASTER_DATA,
        "restaurant_production_config" to ConflictClass.MASTER_DATA,
        "restaurant_production_sectors" to ConflictClass.MASTER_DATA,
        "sale" to ConflictClass.IMMUTABLE_LEDGER,
        "sale_receipt_snapshots" to ConflictClass.IMMUTABLE_LEDGER,
        "sales_allocation_rules" to ConflictClass.MASTER_DATA,
        "school_local_fees" to ConflictClass.MASTER_DATA,
        "site_definitions" to ConflictClass.SERVER_AUTHORITY,
        "specialized_context" to ConflictClass.LOCAL_ONLY,
        "station_local_readings" to ConflictClass.IMMUTABLE_LEDGER,
        "stock_movement" to ConflictClass.IMMUTABLE_LEDGER,
        "stock_movements" to ConflictClass.IMMUTABLE_LEDGER,
        "sync_cursors" to ConflictClass.LOCAL_ONLY,
        "sync_entity_versions" to ConflictClass.LOCAL_ONLY,
        "sync_inbox_applied" to ConflictClass.LOCAL_ONLY,
        "sync_outbox_operations" to ConflictClass.LOCAL_ONLY,
        "tax" to ConflictClass.MASTER_DATA,
        "tax_definitions" to ConflictClass.MASTER_DATA,
        "transaction_outbox_markers" to ConflictClass.LOCAL_ONLY,
        "uom" to ConflictClass.MASTER_DATA,
        "uom_definitions" to ConflictClass.MASTER_DATA,
        "variant_assignment" to ConflictClass.MASTER_DATA,
        "variant_assignments" to ConflictClass.MASTER_DATA,
        "variant_dimension" to ConflictClass.MASTER_DATA,
        "variant_dimensions" to ConflictClass.MASTER_DATA,
        "variant_value" to ConflictClass.MASTER_DATA,
        "variant_values" to ConflictClass.MASTER_DATA,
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
    fun requireClass(entityType: String): ConflictClass =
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
