/*
 * Applies reference-data changes pulled from the sync server to local SQLite tables. materialize
 * normalizes the entity type, dispatches to a per-type handler, and rewrites SQLite constraint
 * failures as SyncMaterializationReviewException, which is also how validation failures are
 * reported. The handlers share one sequence: check changeType and the organization/site envelope,
 * look up the stored SyncEntityVersionEntity, and let SyncServerVersionPolicy decide whether the
 * change is idempotent. If it is not, they tombstone the row, or validate the payload and its
 * dependencies and upsert, and only then write the new version row with the payload hash. There
 * are three envelope shapes: global (UOM, CURRENCY), organization-wide with site __ORG__ (SITE,
 * PACKAGING), and organization plus site for the rest. Dependency checks read the tables written
 * here, so taxes, categories, UOMs, products and dimensions must be materialized before the rows
 * that point to them.
 */
package com.lanvotro.lite.sync

import android.database.sqlite.SQLiteConstraintException
import com.lanvotro.lite.data.SyncEntityVersionEntity
import com.lanvotro.lite.data.WoloDao
import com.lanvotro.lite.data.WoloDatabase
import org.json.JSONObject

/**
 * Sentinel organization and site values for reference data that belongs to no organization; the
 * global handlers compare against the same literal text.
 */
const val GLOBAL_REFERENCE_ORGANIZATION = "__GLOBAL__"
const val GLOBAL_REFERENCE_SITE = "__GLOBAL__"
/**
 * Site value that marks a change as organization-wide; requireOrganizationEnvelope demands it, and
 * the SITE and PACKAGING version rows are keyed with it.
 */
const val ORGANIZATION_REFERENCE_SITE = "__ORG__"

/**
 * Holds no state of its own: raw SQL goes through database.openHelper.writableDatabase, and dao is
 * used only to read and write sync version rows.
 */
class SyncReferenceMaterializer(
    private val database: WoloDatabase,
    private val dao: WoloDao
) {
    /**
     * Entry point; it returns a SyncMaterializationResult on success and reports every rejection
     * by throwing, including an unknown entity type. payloadSha256 is passed unchanged to the
     * version policy and stored in the version row.
     */
    suspend fun materialize(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult {
        // Normalizing lets " product " or "Product" reach the PRODUCT branch; the same normalized
        // text is appended to the constraint error code below.
        val entityType = change.entityType.trim().uppercase()
        // Only SQLiteConstraintException is translated here; review exceptions thrown by the
        // handlers, and any other exception, propagate as they are.
        return try {
            when (entityType) {
                "TAX" -> materializeTax(change, payloadSha256)
                "CUSTOMER" -> materializeCustomer(change, payloadSha256)
                "INVENTORY_LOCATION" -> materializeInventoryLocation(change, payloadSha256)
                "CATALOG_CATEGORY" -> materializeCatalogCategory(change, payloadSha256)
                "CURRENCY" -> materializeCurrency(change, payloadSha256)
                "SITE" -> materializeSite(change, payloadSha256)
                "PACKAGING" -> materializePackaging(change, payloadSha256)
                "UOM" -> materializeUom(change, payloadSha256)
                "PRODUCT" -> materializeProduct(change, payloadSha256)
                "BARCODE_ALIAS" -> materializeBarcodeAlias(change, payloadSha256)
                "VARIANT_DIMENSION" -> materializeVariantDimension(change, payloadSha256)
                "VARIANT_VALUE" -> materializeVariantValue(change, payloadSha256)
                "VARIANT_ASSIGNMENT" -> materializeVariantAssignment(change, payloadSha256)
                else -> throw SyncMaterializationReviewException(
                    "UNSUPPORTED_REFERENCE_ENTITY",
                    "Type de référence non encore autorisé: $entityType"
                )
            }
        } catch (error: SQLiteConstraintException) {
            // The entity type is appended to the code, so a UNIQUE failure while applying a
            // CUSTOMER yields SQLITE_CONSTRAINT_CUSTOMER; the driver message is cut to 240
            // characters and replaced by a fixed text when it is null.
            throw SyncMaterializationReviewException(
                "SQLITE_CONSTRAINT_$entityType",
                error.message?.take(240) ?: "SQLite constraint sans détail."
            )
        }
    }

    /**
     * TAX, CUSTOMER, INVENTORY_LOCATION and CATALOG_CATEGORY all go through materializeScoped with
     * their own table and upsert; each table name must be in the whitelist of
     * ensureScopedIdCompatible or the change is rejected.
     */
    private suspend fun materializeTax(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult = materializeScoped(
        entityType = "TAX",
        table = "tax_definitions",
        change = change,
        payloadSha256 = payloadSha256,
        upsert = { upsertTax(change) }
    )

    private suspend fun materializeCustomer(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult = materializeScoped(
        entityType = "CUSTOMER",
        table = "local_customers",
        change = change,
        payloadSha256 = payloadSha256,
        upsert = { upsertCustomer(change) }
    )

    private suspend fun materializeInventoryLocation(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult = materializeScoped(
        entityType = "INVENTORY_LOCATION",
        table = "inventory_locations",
        change = change,
        payloadSha256 = payloadSha256,
        upsert = { upsertInventoryLocation(change) }
    )

    private suspend fun materializeCatalogCategory(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult = materializeScoped(
        entityType = "CATALOG_CATEGORY",
        table = "catalog_categories",
        change = change,
        payloadSha256 = payloadSha256,
        upsert = { upsertCatalogCategory(change) }
    )

    /**
     * Global reference handler: no id-ownership query runs, because requireGlobalEnvelope pins the
     * scope, and the version row is keyed on the __GLOBAL__ pair.
     */
    private suspend fun materializeUom(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult {
        // The tombstone flag is computed before the type check, but the check throws before any
        // use, so an unknown type never reaches the database.
        val changeType = change.changeType.trim().uppercase()
        val isTombstone = changeType == "DELETE" || changeType == "TOMBSTONE"
        // Example: "upsert" normalizes to UPSERT and passes, while "PATCH" is rejected with
        // UNSUPPORTED_CHANGE_TYPE.
        if (changeType !in setOf("UPSERT", "DELETE", "TOMBSTONE")) {
            throw SyncMaterializationReviewException(
                "UNSUPPORTED_CHANGE_TYPE",
                "changeType non supporté pour UOM: $changeType"
            )
        }
        requireGlobalEnvelope(change)
        // The lookup uses literal global values; after requireGlobalEnvelope these equal the
        // envelope's own org and site, so the key matches the row written below.
        val current = dao.syncEntityVersionNow(
            "UOM", change.entityId, "__GLOBAL__", "__GLOBAL__"
        )
        val decision = SyncServerVersionPolicy.evaluate(
            current, change.serverVersion, payloadSha256, isTombstone
        )
        // An idempotent decision returns early with the second flag true and writes nothing, not
        // even a fresh version timestamp.
        if (decision.idempotent) {
            return SyncMaterializationResult("UOM", true, isTombstone)
        }
        // A UOM tombstone only clears active. The row and its code stay, so
        // ensureUomCodeCompatible still blocks reuse of the code under another id, and
        // requireActiveUom rejects new references to it.
        if (isTombstone) {
            database.openHelper.writableDatabase.execSQL(
                "UPDATE uom_definitions SET active = 0 WHERE id = ?",
                arrayOf(change.entityId)
            )
        } else {
            upsertUom(change)
        }
        // The version row is written only after the table change succeeds; if the upsert throws,
        // no version is recorded and a later retry is evaluated afresh.
        dao.upsertSyncEntityVersion(
            SyncEntityVersionEntity(
                "UOM", change.entityId, "__GLOBAL__",
                "__GLOBAL__", change.serverVersion, isTombstone,
                payloadSha256, System.currentTimeMillis()
            )
        )
        return SyncMaterializationResult("UOM", false, isTombstone)
    }

    /**
     * Used by UOM and CURRENCY. Example: org "__GLOBAL__" with site "__ORG__" fails with
     * INVALID_GLOBAL_REFERENCE_SCOPE, and a blank entityId fails before the scope is checked.
     */
    private fun requireGlobalEnvelope(change: SyncPullChange) {
        if (change.entityId.isBlank()) {
            throw SyncMaterializationReviewException(
                "INVALID_GLOBAL_REFERENCE_ID",
                "entityId global obligatoire."
            )
        }
        if (change.organizationId != "__GLOBAL__" ||
            change.siteId != "__GLOBAL__"
        ) {
            throw SyncMaterializationReviewException(
                "INVALID_GLOBAL_REFERENCE_SCOPE",
                "UOM exige le scope __GLOBAL__/__GLOBAL__."
            )
        }
    }

    private fun upsertUom(change: SyncPullChange) {
        // The payload is parsed here instead of through parsePayload, so only schema and id are
        // compared with the envelope, and the payload needs no organization_code or site_code.
        val payload = try {
            JSONObject(change.payloadJson)
        } catch (error: Throwable) {
            throw SyncMaterializationReviewException("INVALID_REFERENCE_PAYLOAD", "Payload UOM JSON invalide.")
        }
        // A missing schema reads as an empty string through optString and fails like any wrong
        // value.
        if (payload.optString("schema") != "wolo-reference/uom/1") {
            throw SyncMaterializationReviewException("INVALID_REFERENCE_SCHEMA", "Schéma UOM attendu: wolo-reference/uom/1")
        }
        if (payload.optString("id") != change.entityId) {
            throw SyncMaterializationReviewException(
                "REFERENCE_ENVELOPE_PAYLOAD_MISMATCH",
                "Le payload UOM ne correspond pas à l'enveloppe."
            )
        }
        val code = payload.requiredText("code")
        val name = payload.requiredText("name")
        val family = payload.requiredText("family")
        // active defaults to true when absent and is stored as the integer 1 or 0.
        val active = if (payload.optBoolean("active", true)) 1 else 0
        // A code already held by another id is rejected before the id-only ON CONFLICT upsert, so
        // the upsert cannot leave one code on two ids.
        ensureUomCodeCompatible(change.entityId, code)
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO uom_definitions (
                id, code, name, family, active
            ) VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                code=excluded.code,
                name=excluded.name,
                family=excluded.family,
                active=excluded.active
            """.trimIndent(),
            arrayOf(change.entityId, code, name, family, active)
        )
    }

    /**
     * Example: id u2 sending code "KG" while u1 already holds "KG" gets UOM_CODE_COLLISION; u1
     * re-sending "KG" matches nothing because of id <> u1.
     */
    private fun ensureUomCodeCompatible(entityId: String, code: String) {
        database.openHelper.writableDatabase.query(
            "SELECT id FROM uom_definitions WHERE code = ? AND id <> ? LIMIT 1",
            arrayOf(code, entityId)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                throw SyncMaterializationReviewException(
                    "UOM_CODE_COLLISION",
                    "Le code UOM est déjà lié à un autre id."
                )
            }
        }
    }

    /**
     * PRODUCT follows the materializeScoped flow, but its payload validation lives in
     * upsertProduct. ensureScopedIdCompatible runs first, so an id owned by another org or site is
     * rejected before any version lookup.
     */
    private suspend fun materializeProduct(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult {
        val changeType = change.changeType.trim().uppercase()
        val isTombstone = changeType == "DELETE" || changeType == "TOMBSTONE"
        if (changeType !in setOf("UPSERT", "DELETE", "TOMBSTONE")) {
            throw SyncMaterializationReviewException(
                "UNSUPPORTED_CHANGE_TYPE",
                "changeType non supporté pour PRODUCT: $changeType"
            )
        }
        requireEnvelope(change)
        ensureScopedIdCompatible("catalog_items", change)
        val current = dao.syncEntityVersionNow(
            "PRODUCT", change.entityId, change.organizationId, change.siteId
        )
        val decision = SyncServerVersionPolicy.evaluate(
            current, change.serverVersion, payloadSha256, isTombstone
        )
        if (decision.idempotent) {
            return SyncMaterializationResult("PRODUCT", true, isTombstone)
        }
        // The tombstone only clears active within the envelope's org and site; aliases, dimensions
        // and assignments that point to the product are left as they are.
        if (isTombstone) {
            database.openHelper.writableDatabase.execSQL(
                "UPDATE catalog_items SET active = 0 WHERE id = ? AND organizationCode = ? AND siteCode = ?",
                arrayOf(change.entityId, change.organizationId, change.siteId)
            )
        } else {
            upsertProduct(change)
        }
        upsertVersion("PRODUCT", change, payloadSha256, isTombstone)
        return SyncMaterializationResult("PRODUCT", false, isTombstone)
    }

    /**
     * BARCODE_ALIAS, VARIANT_DIMENSION and VARIANT_VALUE share
     * materializeDependentActiveReference; each passes a scope check and an upsert, and both of
     * them parse the payload again.
     */
    private suspend fun materializeBarcodeAlias(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult = materializeDependentActiveReference(
        entityType = "BARCODE_ALIAS",
        table = "catalog_barcode_aliases",
        change = change,
        payloadSha256 = payloadSha256,
        validateScope = { validateBarcodeAliasScope(change) },
        upsert = { upsertBarcodeAlias(change) }
    )

    private suspend fun materializeVariantDimension(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult = materializeDependentActiveReference(
        entityType = "VARIANT_DIMENSION",
        table = "variant_dimensions",
        change = change,
        payloadSha256 = payloadSha256,
        validateScope = { validateVariantDimensionScope(change) },
        upsert = { upsertVariantDimension(change) }
    )

    private suspend fun materializeVariantValue(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult = materializeDependentActiveReference(
        entityType = "VARIANT_VALUE",
        table = "variant_values",
        change = change,
        payloadSha256 = payloadSha256,
        validateScope = { validateVariantValueScope(change) },
        upsert = { upsertVariantValue(change) }
    )

    /**
     * This is like materializeDependentActiveReference, but a tombstone deletes the row; the
     * assignment upsert writes no active column.
     */
    private suspend fun materializeVariantAssignment(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult {
        val changeType = change.changeType.trim().uppercase()
        val isTombstone = changeType == "DELETE" || changeType == "TOMBSTONE"
        if (changeType !in setOf("UPSERT", "DELETE", "TOMBSTONE")) {
            throw SyncMaterializationReviewException(
                "UNSUPPORTED_CHANGE_TYPE",
                "changeType non supporté pour VARIANT_ASSIGNMENT: $changeType"
            )
        }
        requireEnvelope(change)
        val current = dao.syncEntityVersionNow(
            "VARIANT_ASSIGNMENT", change.entityId, change.organizationId, change.siteId
        )
        val decision = SyncServerVersionPolicy.evaluate(
            current, change.serverVersion, payloadSha256, isTombstone
        )
        if (decision.idempotent) {
            return SyncMaterializationResult("VARIANT_ASSIGNMENT", true, isTombstone)
        }
        // Assignments are removed outright instead of being deactivated.
        if (isTombstone) {
            database.openHelper.writableDatabase.execSQL(
                "DELETE FROM variant_assignments WHERE id = ?",
                arrayOf(change.entityId)
            )
        } else {
            // The scope checks run only for upserts, so a DELETE is applied even after its item,
            // dimension or value has gone inactive.
            validateVariantAssignmentScope(change)
            upsertVariantAssignment(change)
        }
        upsertVersion("VARIANT_ASSIGNMENT", change, payloadSha256, isTombstone)
        return SyncMaterializationResult("VARIANT_ASSIGNMENT", false, isTombstone)
    }

    /**
     * Generic flow for references whose own insert carries no organization or site columns; their
     * scope is proven through a parent row by validateScope. The tombstone update therefore
     * matches on id alone.
     */
    private suspend fun materializeDependentActiveReference(
        entityType: String,
        table: String,
        change: SyncPullChange,
        payloadSha256: String,
        validateScope: () -> Unit,
        upsert: () -> Unit
    ): SyncMaterializationResult {
        val changeType = change.changeType.trim().uppercase()
        val isTombstone = changeType == "DELETE" || changeType == "TOMBSTONE"
        if (changeType !in setOf("UPSERT", "DELETE", "TOMBSTONE")) {
            throw SyncMaterializationReviewException(
                "UNSUPPORTED_CHANGE_TYPE",
                "changeType non supporté pour $entityType: $changeType"
            )
        }
        requireEnvelope(change)
        val current = dao.syncEntityVersionNow(
            entityType, change.entityId, change.organizationId, change.siteId
        )
        val decision = SyncServerVersionPolicy.evaluate(
            current, change.serverVersion, payloadSha256, isTombstone
        )
        if (decision.idempotent) {
            return SyncMaterializationResult(entityType, true, isTombstone)
        }
        // $table is interpolated into the SQL, so only fixed table names may be passed; the three
        // callers pass literals.
        if (isTombstone) {
            database.openHelper.writableDatabase.execSQL(
                "UPDATE $table SET active = 0 WHERE id = ?",
                arrayOf(change.entityId)
            )
        } else {
            // validateScope throws before upsert writes anything, so a change whose parent is
            // missing, inactive or out of scope leaves both the table and the version row
            // unchanged.
            validateScope()
            upsert()
        }
        upsertVersion(entityType, change, payloadSha256, isTombstone)
        return SyncMaterializationResult(entityType, false, isTombstone)
    }

    /**
     * Keys the version row by the change's own org and site and stamps it with the local clock;
     * for CURRENCY these are the __GLOBAL__ values already enforced by requireGlobalEnvelope.
     */
    private suspend fun upsertVersion(
        entityType: String,
        change: SyncPullChange,
        payloadSha256: String,
        isTombstone: Boolean
    ) {
        dao.upsertSyncEntityVersion(
            SyncEntityVersionEntity(
                entityType, change.entityId, change.organizationId, change.siteId,
                change.serverVersion, isTombstone, payloadSha256, System.currentTimeMillis()
            )
        )
    }

    /**
     * Every field and dependency is validated before the single INSERT … ON CONFLICT, so a
     * rejected product leaves catalog_items unchanged.
     */
    private fun upsertProduct(change: SyncPullChange) {
        // Besides the schema, parsePayload requires the payload's id, organization_code and
        // site_code to match the envelope.
        val payload = parsePayload(change, "wolo-reference/product/1")
        val profileCode = payload.requiredText("profile_code")
        val designation = payload.requiredText("designation")
        val itemType = payload.requiredText("item_type")
        val categoryId = payload.requiredText("category_id")
        val taxId = payload.requiredText("tax_id")
        val catalogRole = payload.requiredText("catalog_role")
        val baseUomCode = payload.requiredText("base_uom_code")
        val sellUomCode = payload.requiredText("sell_uom_code")
        // The has() test separates a missing price from a malformed one; both raise
        // INVALID_PRODUCT_PRICE with different messages. Example: 0 is accepted, and -1 is
        // rejected below.
        if (!payload.has("base_usd_cents")) {
            throw SyncMaterializationReviewException("INVALID_PRODUCT_PRICE", "base_usd_cents est obligatoire.")
        }
        val baseUsdCents = try {
            payload.getLong("base_usd_cents")
        } catch (error: Throwable) {
            throw SyncMaterializationReviewException("INVALID_PRODUCT_PRICE", "base_usd_cents doit être un entier.")
        }
        if (baseUsdCents < 0L) {
            throw SyncMaterializationReviewException("INVALID_PRODUCT_PRICE", "base_usd_cents ne peut pas être négatif.")
        }
        // isNull is tested first so that a JSON null becomes SQL NULL; a missing or blank barcode
        // also ends as null and skips the collision check.
        val barcode = if (payload.isNull("barcode")) null else payload.optString("barcode", "").trim().ifBlank { null }
        val stockTracked = if (payload.optBoolean("stock_tracked", false)) 1 else 0
        val active = if (payload.optBoolean("active", true)) 1 else 0
        // Optional links default to an empty string, not null, and are stored that way; only a
        // non-blank parent_item_id is checked for existence below.
        val parentItemId = payload.optString("parent_item_id", "").trim()
        val variantSignature = payload.optString("variant_signature", "").trim()
        val stockItemId = payload.optString("stock_item_id", "").trim()
        val baseQuantityPerSaleUnit = try {
            // A missing value defaults to 1.0. Example: 0.5 passes, while 0 or -2 is rejected by
            // the next check.
            payload.optDouble("base_quantity_per_sale_unit", 1.0)
        } catch (error: Throwable) {
            throw SyncMaterializationReviewException("INVALID_PRODUCT_QUANTITY", "base_quantity_per_sale_unit invalide.")
        }
        if (baseQuantityPerSaleUnit <= 0.0) {
            throw SyncMaterializationReviewException("INVALID_PRODUCT_QUANTITY", "base_quantity_per_sale_unit doit être > 0.")
        }
        val packagingLabel = payload.optString("packaging_label", "").trim()
        // Tax and category must exist as active rows in the same org and site as the product,
        // while the UOMs are global and are checked by code only.
        requireScopedReference("tax_definitions", taxId, change.organizationId, change.siteId, "PRODUCT_TAX_NOT_FOUND")
        requireScopedReference(
            "catalog_categories", categoryId, change.organizationId, change.siteId, "PRODUCT_CATEGORY_NOT_FOUND"
        )
        requireActiveUom(baseUomCode, "PRODUCT_BASE_UOM_NOT_FOUND")
        requireActiveUom(sellUomCode, "PRODUCT_SELL_UOM_NOT_FOUND")
        if (parentItemId.isNotBlank()) {
            requireScopedReference(
                "catalog_items", parentItemId, change.organizationId, change.siteId, "PRODUCT_PARENT_NOT_FOUND"
            )
        }
        // The barcode must be free across every catalog_items row, whatever its scope, except this
        // product's own id.
        barcode?.let { ensureCatalogBarcodeCompatible(change.entityId, it) }
        // On conflict the upsert also overwrites organizationCode and siteCode, which is why
        // ensureScopedIdCompatible rejected ids owned by another scope earlier; without it, a
        // change could move a row into a different scope.
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO catalog_items (
                id, profileCode, designation, baseUsdCents, itemType, barcode, active,
                organizationCode, siteCode, categoryId, taxId, stockTracked,
                parentItemId, catalogRole, variantSignature,
                baseUomCode, sellUomCode, stockItemId, baseQuantityPerSaleUnit, packagingLabel
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                profileCode=excluded.profileCode,
                designation=excluded.designation,
                baseUsdCents=excluded.baseUsdCents,
                itemType=excluded.itemType,
                barcode=excluded.barcode,
                active=excluded.active,
                organizationCode=excluded.organizationCode,
                siteCode=excluded.siteCode,
                categoryId=excluded.categoryId,
                taxId=excluded.taxId,
                stockTracked=excluded.stockTracked,
                parentItemId=excluded.parentItemId,
                catalogRole=excluded.catalogRole,
                variantSignature=excluded.variantSignature,
                baseUomCode=excluded.baseUomCode,
                sellUomCode=excluded.sellUomCode,
                stockItemId=excluded.stockItemId,
                baseQuantityPerSaleUnit=excluded.baseQuantityPerSaleUnit,
                packagingLabel=excluded.packagingLabel
            """.trimIndent(),
            arrayOf(
                change.entityId, profileCode, designation, baseUsdCents, itemType, barcode,
                active, change.organizationId, change.siteId, categoryId, taxId,
                stockTracked, parentItemId, catalogRole, variantSignature,
                baseUomCode, sellUomCode, stockItemId, baseQuantityPerSaleUnit, packagingLabel
            )
        )
    }

    /**
     * Requires the item to be an active product in the envelope scope and the barcode to be unused
     * by any other alias id; it does not compare against catalog_items.barcode.
     */
    private fun upsertBarcodeAlias(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/barcode-alias/1")
        val itemId = payload.requiredText("item_id")
        val barcode = payload.requiredText("barcode")
        val label = payload.optString("label", "").trim()
        val active = if (payload.optBoolean("active", true)) 1 else 0
        requireScopedReference("catalog_items", itemId, change.organizationId, change.siteId, "BARCODE_PRODUCT_NOT_FOUND")
        ensureBarcodeAliasCompatible(change.entityId, barcode)
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO catalog_barcode_aliases (id, itemId, barcode, label, active)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                itemId=excluded.itemId,
                barcode=excluded.barcode,
                label=excluded.label,
                active=excluded.active
            """.trimIndent(),
            arrayOf(change.entityId, itemId, barcode, label, active)
        )
    }

    /**
     * position defaults to 0 when missing; the parent must be an active catalog item in the
     * envelope scope.
     */
    private fun upsertVariantDimension(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/variant-dimension/1")
        val parentItemId = payload.requiredText("parent_item_id")
        val name = payload.requiredText("name")
        val position = payload.optInt("position", 0)
        val active = if (payload.optBoolean("active", true)) 1 else 0
        requireScopedReference(
            "catalog_items", parentItemId, change.organizationId, change.siteId, "VARIANT_PARENT_NOT_FOUND"
        )
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO variant_dimensions (id, parentItemId, name, position, active)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                parentItemId=excluded.parentItemId,
                name=excluded.name,
                position=excluded.position,
                active=excluded.active
            """.trimIndent(),
            arrayOf(change.entityId, parentItemId, name, position, active)
        )
    }

    /**
     * The dimension's scope comes from its parent catalog item through validateDimensionScope,
     * because the value row stores only dimensionId.
     */
    private fun upsertVariantValue(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/variant-value/1")
        val dimensionId = payload.requiredText("dimension_id")
        val value = payload.requiredText("value")
        val sortOrder = payload.optInt("sort_order", 0)
        val active = if (payload.optBoolean("active", true)) 1 else 0
        validateDimensionScope(dimensionId, change.organizationId, change.siteId, "VARIANT_DIMENSION_NOT_FOUND")
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO variant_values (id, dimensionId, value, sortOrder, active)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                dimensionId=excluded.dimensionId,
                value=excluded.value,
                sortOrder=excluded.sortOrder,
                active=excluded.active
            """.trimIndent(),
            arrayOf(change.entityId, dimensionId, value, sortOrder, active)
        )
    }

    /**
     * All three references are checked before the write: the item in scope, the dimension in scope
     * through its parent, and an active value whose dimensionId is this dimension. Example: a
     * value of dimension d1 sent with dimension d2 fails with VARIANT_VALUE_NOT_FOUND.
     */
    private fun upsertVariantAssignment(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/variant-assignment/1")
        val variantItemId = payload.requiredText("variant_item_id")
        val dimensionId = payload.requiredText("dimension_id")
        val valueId = payload.requiredText("value_id")
        requireScopedReference(
            "catalog_items", variantItemId, change.organizationId, change.siteId, "VARIANT_ITEM_NOT_FOUND"
        )
        validateDimensionScope(dimensionId, change.organizationId, change.siteId, "VARIANT_DIMENSION_NOT_FOUND")
        validateValueBelongsToDimension(valueId, dimensionId, "VARIANT_VALUE_NOT_FOUND")
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO variant_assignments (id, variantItemId, dimensionId, valueId)
            VALUES (?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                variantItemId=excluded.variantItemId,
                dimensionId=excluded.dimensionId,
                valueId=excluded.valueId
            """.trimIndent(),
            arrayOf(change.entityId, variantItemId, dimensionId, valueId)
        )
    }

    /**
     * Parses the payload, which also checks the schema and the envelope, and requires the alias's
     * item to be an active catalog item in the envelope's org and site.
     */
    private fun validateBarcodeAliasScope(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/barcode-alias/1")
        requireScopedReference(
            "catalog_items", payload.requiredText("item_id"), change.organizationId,
            change.siteId, "BARCODE_PRODUCT_NOT_FOUND"
        )
    }

    /**
     * Same check for a dimension: its parent_item_id must be an active catalog item in the
     * envelope scope.
     */
    private fun validateVariantDimensionScope(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/variant-dimension/1")
        requireScopedReference(
            "catalog_items", payload.requiredText("parent_item_id"), change.organizationId,
            change.siteId, "VARIANT_PARENT_NOT_FOUND"
        )
    }

    /**
     * A value is in scope when its dimension's parent item belongs to the envelope's org and site.
     */
    private fun validateVariantValueScope(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/variant-value/1")
        validateDimensionScope(
            payload.requiredText("dimension_id"), change.organizationId,
            change.siteId, "VARIANT_DIMENSION_NOT_FOUND"
        )
    }

    /**
     * dimensionId is read once and used both for the dimension scope check and for the
     * value-membership check, so the value must belong to that same dimension.
     */
    private fun validateVariantAssignmentScope(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/variant-assignment/1")
        val dimensionId = payload.requiredText("dimension_id")
        requireScopedReference(
            "catalog_items", payload.requiredText("variant_item_id"), change.organizationId,
            change.siteId, "VARIANT_ITEM_NOT_FOUND"
        )
        validateDimensionScope(
            dimensionId, change.organizationId, change.siteId, "VARIANT_DIMENSION_NOT_FOUND"
        )
        validateValueBelongsToDimension(
            payload.requiredText("value_id"), dimensionId, "VARIANT_VALUE_NOT_FOUND"
        )
    }

    /**
     * The whitelist is checked before $table goes into the SQL string. Example: tax t1 stored
     * under org A and site S passes for envelope A/S, but fails for A/S2, and also fails when its
     * active is 0.
     */
    private fun requireScopedReference(
        table: String,
        id: String,
        organizationCode: String,
        siteCode: String,
        errorCode: String
    ) {
        if (table !in setOf("tax_definitions", "catalog_categories", "catalog_items")) {
            throw SyncMaterializationReviewException("INVALID_DEPENDENCY_TABLE", "Table de dépendance non autorisée.")
        }
        database.openHelper.writableDatabase.query(
            "SELECT active FROM $table WHERE id = ? AND organizationCode = ? AND siteCode = ? LIMIT 1",
            arrayOf(id, organizationCode, siteCode)
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.getInt(0) == 0) {
                throw SyncMaterializationReviewException(errorCode, "Dépendance $table absente ou inactive.")
            }
        }
    }

    /**
     * Looks the UOM up by code, not by id, with LIMIT 1; a missing row and an active value of 0
     * both throw the caller's error code.
     */
    private fun requireActiveUom(code: String, errorCode: String) {
        database.openHelper.writableDatabase.query(
            "SELECT active FROM uom_definitions WHERE code = ? LIMIT 1",
            arrayOf(code)
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.getInt(0) == 0) {
                throw SyncMaterializationReviewException(errorCode, "UOM absent ou inactif.")
            }
        }
    }

    /**
     * Example: dimension d1 whose parent item sits in org A and site S passes for envelope A/S. It
     * fails for B/S, when d1 has active 0, or when the parent row is missing and the join returns
     * nothing.
     */
    private fun validateDimensionScope(
        dimensionId: String,
        organizationCode: String,
        siteCode: String,
        errorCode: String
    ) {
        database.openHelper.writableDatabase.query(
            """
            SELECT ci.organizationCode, ci.siteCode, vd.active
            FROM variant_dimensions vd
            JOIN catalog_items ci ON ci.id = vd.parentItemId
            WHERE vd.id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(dimensionId)
        ).use { cursor ->
            if (
                !cursor.moveToFirst() ||
                cursor.getString(0) != organizationCode ||
                cursor.getString(1) != siteCode ||
                cursor.getInt(2) == 0
            ) {
                throw SyncMaterializationReviewException(
                    errorCode,
                    "Dimension variante absente, inactive ou hors scope."
                )
            }
        }
    }

    /**
     * Passes only when valueId exists with exactly this dimensionId and a non-zero active.
     */
    private fun validateValueBelongsToDimension(
        valueId: String,
        dimensionId: String,
        errorCode: String
    ) {
        database.openHelper.writableDatabase.query(
            "SELECT active FROM variant_values WHERE id = ? AND dimensionId = ? LIMIT 1",
            arrayOf(valueId, dimensionId)
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.getInt(0) == 0) {
                throw SyncMaterializationReviewException(errorCode, "Valeur de variante absente ou inactive.")
            }
        }
    }

    /**
     * Unlike requireScopedReference, this query has no org or site filter, so a barcode is
     * exclusive across all scopes.
     */
    private fun ensureCatalogBarcodeCompatible(entityId: String, barcode: String) {
        database.openHelper.writableDatabase.query(
            "SELECT id FROM catalog_items WHERE barcode = ? AND id <> ? LIMIT 1",
            arrayOf(barcode, entityId)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                throw SyncMaterializationReviewException(
                    "PRODUCT_BARCODE_COLLISION",
                    "Code-barres déjà lié à un autre produit."
                )
            }
        }
    }

    /**
     * Checks only the alias table; the alias's own id is excluded, so re-sending the same alias
     * passes.
     */
    private fun ensureBarcodeAliasCompatible(entityId: String, barcode: String) {
        database.openHelper.writableDatabase.query(
            "SELECT id FROM catalog_barcode_aliases WHERE barcode = ? AND id <> ? LIMIT 1",
            arrayOf(barcode, entityId)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                throw SyncMaterializationReviewException(
                    "BARCODE_ALIAS_COLLISION",
                    "Alias code-barres déjà utilisé."
                )
            }
        }
    }

    /**
     * Global scope as for UOM, but the payload goes through parsePayload, so its organization_code
     * and site_code must both read __GLOBAL__ to match the envelope.
     */
    private suspend fun materializeCurrency(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult {
        val changeType = change.changeType.trim().uppercase()
        val isTombstone = changeType == "DELETE" || changeType == "TOMBSTONE"
        if (changeType !in setOf("UPSERT", "DELETE", "TOMBSTONE")) {
            throw SyncMaterializationReviewException(
                "UNSUPPORTED_CHANGE_TYPE",
                "changeType non supporté pour CURRENCY: $changeType"
            )
        }
        requireGlobalEnvelope(change)
        val current = dao.syncEntityVersionNow(
            "CURRENCY", change.entityId, "__GLOBAL__", "__GLOBAL__"
        )
        val decision = SyncServerVersionPolicy.evaluate(
            current, change.serverVersion, payloadSha256, isTombstone
        )
        if (decision.idempotent) {
            return SyncMaterializationResult("CURRENCY", true, isTombstone)
        }
        // The tombstone only clears active; ensureCurrencyCodeCompatible still counts the row, so
        // its code stays reserved for this id.
        if (isTombstone) {
            database.openHelper.writableDatabase.execSQL(
                "UPDATE currency_definitions SET active = 0 WHERE id = ?",
                arrayOf(change.entityId)
            )
        } else {
            upsertCurrency(change)
        }
        upsertVersion("CURRENCY", change, payloadSha256, isTombstone)
        return SyncMaterializationResult("CURRENCY", false, isTombstone)
    }

    /**
     * SITE and PACKAGING go through materializeOrganizationReference; their table names must be in
     * both organization whitelists.
     */
    private suspend fun materializeSite(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult = materializeOrganizationReference(
        entityType = "SITE",
        table = "site_definitions",
        change = change,
        payloadSha256 = payloadSha256,
        upsert = { upsertSite(change) }
    )

    private suspend fun materializePackaging(
        change: SyncPullChange,
        payloadSha256: String
    ): SyncMaterializationResult = materializeOrganizationReference(
        entityType = "PACKAGING",
        table = "packaging_definitions",
        change = change,
        payloadSha256 = payloadSha256,
        upsert = { upsertPackaging(change) }
    )

    /**
     * Organization-wide flow: the envelope must carry a real organization and the site __ORG__,
     * and the id must not already belong to another organization before the version lookup.
     */
    private suspend fun materializeOrganizationReference(
        entityType: String,
        table: String,
        change: SyncPullChange,
        payloadSha256: String,
        upsert: () -> Unit
    ): SyncMaterializationResult {
        val changeType = change.changeType.trim().uppercase()
        val isTombstone = changeType == "DELETE" || changeType == "TOMBSTONE"
        if (changeType !in setOf("UPSERT", "DELETE", "TOMBSTONE")) {
            throw SyncMaterializationReviewException(
                "UNSUPPORTED_CHANGE_TYPE",
                "changeType non supporté pour $entityType: $changeType"
            )
        }
        requireOrganizationEnvelope(change)
        ensureOrganizationIdCompatible(table, change)
        // Organization-level masters are versioned under the "__ORG__" site scope.
        val current = dao.syncEntityVersionNow(
            entityType, change.entityId, change.organizationId, "__ORG__"
        )
        val decision = SyncServerVersionPolicy.evaluate(
            current, change.serverVersion, payloadSha256, isTombstone
        )
        if (decision.idempotent) {
            return SyncMaterializationResult(entityType, true, isTombstone)
        }
        if (isTombstone) {
            // The tombstone deactivates within the organization only; there is no site condition.
            database.openHelper.writableDatabase.execSQL(
                "UPDATE $table SET active = 0 WHERE id = ? AND organizationCode = ?",
                arrayOf(change.entityId, change.organizationId)
            )
        } else {
            upsert()
        }
        // After requireOrganizationEnvelope, change.siteId already equals "__ORG__", so this row
        // has the same key as the lookup above.
        dao.upsertSyncEntityVersion(
            SyncEntityVersionEntity(
                entityType, change.entityId, change.organizationId,
                "__ORG__", change.serverVersion, isTombstone,
                payloadSha256, System.currentTimeMillis()
            )
        )
        return SyncMaterializationResult(entityType, false, isTombstone)
    }

    /**
     * Example: org "A" with site "__ORG__" passes; a blank org, org "__GLOBAL__" or site "S1"
     * throws INVALID_ORGANIZATION_REFERENCE_SCOPE.
     */
    private fun requireOrganizationEnvelope(change: SyncPullChange) {
        if (
            change.entityId.isBlank() ||
            change.organizationId.isBlank() ||
            change.organizationId == "__GLOBAL__" ||
            change.siteId != "__ORG__"
        ) {
            throw SyncMaterializationReviewException(
                "INVALID_ORGANIZATION_REFERENCE_SCOPE",
                "Le master organisation exige organizationId réel et siteId=__ORG__."
            )
        }
    }

    /**
     * The whitelist guards the $table interpolation. A missing row passes, so new ids are
     * accepted, but a row stored under another organization throws, which keeps the ON
     * CONFLICT(id) upsert from moving it between organizations.
     */
    private fun ensureOrganizationIdCompatible(
        table: String,
        change: SyncPullChange
    ) {
        if (table !in setOf("site_definitions", "packaging_definitions")) {
            throw SyncMaterializationReviewException(
                "INVALID_MATERIALIZER_TABLE",
                "Table master organisation non autorisée."
            )
        }
        database.openHelper.writableDatabase.query(
            "SELECT organizationCode FROM $table WHERE id = ? LIMIT 1",
            arrayOf(change.entityId)
        ).use { cursor ->
            if (cursor.moveToFirst() && cursor.getString(0) != change.organizationId) {
                throw SyncMaterializationReviewException(
                    "REFERENCE_SCOPE_COLLISION",
                    "Le même id existe déjà dans une autre organisation."
                )
            }
        }
    }

    /**
     * The code is uppercased before the collision check and the write, so "usd" and "USD" count as
     * the same code.
     */
    private fun upsertCurrency(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/currency/1")
        val code = payload.requiredText("code").uppercase()
        val name = payload.requiredText("name")
        val symbol = payload.optString("symbol", "").trim()
        // A missing minor_unit defaults to 2; values 0 to 6 inclusive pass, while 7 or -1 is
        // rejected.
        val minorUnit = payload.optInt("minor_unit", 2)
        if (minorUnit !in 0..6) {
            throw SyncMaterializationReviewException(
                "INVALID_CURRENCY_MINOR_UNIT",
                "minor_unit hors limites 0..6."
            )
        }
        val active = if (payload.optBoolean("active", true)) 1 else 0
        ensureCurrencyCodeCompatible(change.entityId, code)
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO currency_definitions (id, code, name, symbol, minorUnit, active)
            VALUES (?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                code=excluded.code,
                name=excluded.name,
                symbol=excluded.symbol,
                minorUnit=excluded.minorUnit,
                active=excluded.active
            """.trimIndent(),
            arrayOf(change.entityId, code, name, symbol, minorUnit, active)
        )
    }

    /**
     * Here parsePayload requires the payload's site_code to read "__ORG__", as in the envelope.
     * is_default defaults to false, and the code must be unique within the organization.
     */
    private fun upsertSite(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/site/1")
        val code = payload.requiredText("code")
        val name = payload.requiredText("name")
        val active = if (payload.optBoolean("active", true)) 1 else 0
        val isDefault = if (payload.optBoolean("is_default", false)) 1 else 0
        ensureOrganizationCodeCompatible(
            "site_definitions", change.entityId, change.organizationId, code,
            "SITE_CODE_COLLISION"
        )
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO site_definitions (id, organizationCode, code, name, active, isDefault)
            VALUES (?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                organizationCode=excluded.organizationCode,
                code=excluded.code,
                name=excluded.name,
                active=excluded.active,
                isDefault=excluded.isDefault
            """.trimIndent(),
            arrayOf(
                change.entityId, change.organizationId, code, name, active, isDefault
            )
        )
    }

    private fun upsertPackaging(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/packaging/1")
        val code = payload.requiredText("code")
        val name = payload.requiredText("name")
        val baseUomCode = payload.requiredText("base_uom_code")
        // getDouble throws when the key is missing or not numeric, and both cases become
        // INVALID_PACKAGING_QUANTITY.
        val quantityInBaseUnits = try {
            payload.getDouble("quantity_in_base_units")
        } catch (error: Throwable) {
            throw SyncMaterializationReviewException(
                "INVALID_PACKAGING_QUANTITY",
                "quantity_in_base_units doit être numérique."
            )
        }
        // NaN, infinite values and anything at or below zero are rejected. Example: 12.0 passes,
        // while 0.0 fails.
        if (quantityInBaseUnits.isFinite().not() || quantityInBaseUnits <= 0.0) {
            throw SyncMaterializationReviewException(
                "INVALID_PACKAGING_QUANTITY",
                "quantity_in_base_units doit être finie et > 0."
            )
        }
        val active = if (payload.optBoolean("active", true)) 1 else 0
        // The base UOM must be an active global UOM, looked up by its code.
        requireActiveUom(baseUomCode, "PACKAGING_BASE_UOM_NOT_FOUND")
        ensureOrganizationCodeCompatible(
            "packaging_definitions", change.entityId, change.organizationId, code,
            "PACKAGING_CODE_COLLISION"
        )
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO packaging_definitions (
                id, organizationCode, code, name, baseUomCode, quantityInBaseUnits, active
            ) VALUES (?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                organizationCode=excluded.organizationCode,
                code=excluded.code,
                name=excluded.name,
                baseUomCode=excluded.baseUomCode,
                quantityInBaseUnits=excluded.quantityInBaseUnits,
                active=excluded.active
            """.trimIndent(),
            arrayOf(
                change.entityId, change.organizationId, code, name,
                baseUomCode, quantityInBaseUnits, active
            )
        )
    }

    /**
     * Same shape as the UOM code check: the code must be unused by every currency row other than
     * this id.
     */
    private fun ensureCurrencyCodeCompatible(entityId: String, code: String) {
        database.openHelper.writableDatabase.query(
            "SELECT id FROM currency_definitions WHERE code = ? AND id <> ? LIMIT 1",
            arrayOf(code, entityId)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                throw SyncMaterializationReviewException(
                    "CURRENCY_CODE_COLLISION",
                    "Le code devise est déjà lié à un autre id."
                )
            }
        }
    }

    /**
     * Example: site s1 already uses code "MAIN" in org A. s2 sending "MAIN" in org A throws the
     * caller's code, while s2 with "MAIN" in org B, or s1 re-sending "MAIN", passes.
     */
    private fun ensureOrganizationCodeCompatible(
        table: String,
        entityId: String,
        organizationId: String,
        code: String,
        errorCode: String
    ) {
        if (table !in setOf("site_definitions", "packaging_definitions")) {
            throw SyncMaterializationReviewException(
                "INVALID_MATERIALIZER_TABLE",
                "Table de collision organisation non autorisée."
            )
        }
        database.openHelper.writableDatabase.query(
            "SELECT id FROM $table WHERE organizationCode = ? AND code = ? AND id <> ? LIMIT 1",
            arrayOf(organizationId, code, entityId)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                throw SyncMaterializationReviewException(errorCode, "Le code existe déjà dans cette organisation.")
            }
        }
    }

    /**
     * Handler for entities that store organizationCode and siteCode on their own row; the version
     * row is keyed by the full envelope.
     */
    private suspend fun materializeScoped(
        entityType: String,
        table: String,
        change: SyncPullChange,
        payloadSha256: String,
        upsert: () -> Unit
    ): SyncMaterializationResult {
        val changeType = change.changeType.trim().uppercase()
        val isTombstone = changeType == "DELETE" || changeType == "TOMBSTONE"
        if (changeType !in setOf("UPSERT", "DELETE", "TOMBSTONE")) {
            throw SyncMaterializationReviewException(
                "UNSUPPORTED_CHANGE_TYPE",
                "changeType non supporté pour $entityType: $changeType"
            )
        }
        requireEnvelope(change)
        ensureScopedIdCompatible(table, change)
        val current = dao.syncEntityVersionNow(
            entityType,
            change.entityId,
            change.organizationId,
            change.siteId
        )
        val decision = SyncServerVersionPolicy.evaluate(
            current, change.serverVersion, payloadSha256, isTombstone
        )
        if (decision.idempotent) {
            return SyncMaterializationResult(entityType, true, isTombstone)
        }
        if (isTombstone) {
            // The tombstone matches org and site as well as id, so it never deactivates a row
            // stored in another scope.
            database.openHelper.writableDatabase.execSQL(
                "UPDATE $table SET active = 0 WHERE id = ? AND organizationCode = ? AND siteCode = ?",
                arrayOf(change.entityId, change.organizationId, change.siteId)
            )
        } else {
            upsert()
        }
        dao.upsertSyncEntityVersion(
            SyncEntityVersionEntity(
                entityType, change.entityId, change.organizationId, change.siteId,
                change.serverVersion, isTombstone, payloadSha256, System.currentTimeMillis()
            )
        )
        return SyncMaterializationResult(entityType, false, isTombstone)
    }

    /**
     * Checks only that the values are not blank; any org or site text, including the sentinel
     * values, is accepted here.
     */
    private fun requireEnvelope(change: SyncPullChange) {
        if (change.entityId.isBlank() || change.organizationId.isBlank() || change.siteId.isBlank()) {
            throw SyncMaterializationReviewException(
                "INVALID_REFERENCE_SCOPE",
                "entityId/organizationId/siteId sont obligatoires."
            )
        }
    }

    /**
     * Example: id c1 is stored under A/S and a change for c1 arrives under A/S2, which throws
     * REFERENCE_SCOPE_COLLISION. With no stored row the method returns early and the insert
     * proceeds.
     */
    private fun ensureScopedIdCompatible(table: String, change: SyncPullChange) {
        if (table !in setOf(
                "tax_definitions", "local_customers", "inventory_locations",
                "catalog_categories", "catalog_items"
            )
        ) {
            throw SyncMaterializationReviewException("INVALID_MATERIALIZER_TABLE", "Table reference non autorisée.")
        }
        database.openHelper.writableDatabase.query(
            "SELECT organizationCode, siteCode FROM $table WHERE id = ? LIMIT 1",
            arrayOf(change.entityId)
        ).use { cursor ->
            if (!cursor.moveToFirst()) return
            if (cursor.getString(0) != change.organizationId || cursor.getString(1) != change.siteId) {
                throw SyncMaterializationReviewException(
                    "REFERENCE_SCOPE_COLLISION",
                    "Le même id $table existe déjà dans un autre scope."
                )
            }
        }
    }

    /**
     * Any parse failure becomes INVALID_REFERENCE_PAYLOAD. Absent fields read as an empty string
     * through optString, so a payload missing id, organization_code or site_code never matches a
     * non-blank envelope.
     */
    private fun parsePayload(change: SyncPullChange, expectedSchema: String): JSONObject {
        val payload = try { JSONObject(change.payloadJson) } catch (error: Throwable) {
            throw SyncMaterializationReviewException("INVALID_REFERENCE_PAYLOAD", "Payload JSON invalide.")
        }
        if (payload.optString("schema") != expectedSchema) {
            throw SyncMaterializationReviewException("INVALID_REFERENCE_SCHEMA", "Schéma attendu: $expectedSchema")
        }
        if (
            payload.optString("id") != change.entityId ||
            payload.optString("organization_code") != change.organizationId ||
            payload.optString("site_code") != change.siteId
        ) {
            throw SyncMaterializationReviewException(
                "REFERENCE_ENVELOPE_PAYLOAD_MISMATCH",
                "Le payload ne correspond pas à l'enveloppe serveur."
            )
        }
        return payload
    }

    /**
     * Returns the trimmed text; a missing, empty or whitespace-only value throws
     * INVALID_REFERENCE_FIELDS naming the field.
     */
    private fun JSONObject.requiredText(field: String): String {
        val value = optString(field, "").trim()
        if (value.isBlank()) {
            throw SyncMaterializationReviewException("INVALID_REFERENCE_FIELDS", "$field est obligatoire.")
        }
        return value
    }

    /**
     * rate_bps must be present and readable by getInt, and must lie in 0..10000 inclusive.
     * Example: 10000 passes, while 10001 or -1 fails.
     */
    private fun upsertTax(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/tax/1")
        val name = payload.requiredText("name")
        val priceMode = payload.requiredText("price_mode")
        if (!payload.has("rate_bps")) {
            throw SyncMaterializationReviewException("INVALID_TAX_RATE", "rate_bps est obligatoire.")
        }
        val rateBps = try { payload.getInt("rate_bps") } catch (error: Throwable) {
            throw SyncMaterializationReviewException("INVALID_TAX_RATE", "rate_bps doit être un entier.")
        }
        if (rateBps !in 0..10000) {
            throw SyncMaterializationReviewException("INVALID_TAX_RATE", "rate_bps hors limites 0..10000.")
        }
        val active = if (payload.optBoolean("active", true)) 1 else 0
        // A missing created_at_epoch_ms falls back to the local clock, and the upsert overwrites
        // the stored value each time the change is applied.
        val createdAtEpochMs = payload.optLong("created_at_epoch_ms", System.currentTimeMillis())
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO tax_definitions (
                id, organizationCode, siteCode, name, rateBps, priceMode, active, createdAtEpochMs
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                organizationCode=excluded.organizationCode,
                siteCode=excluded.siteCode,
                name=excluded.name,
                rateBps=excluded.rateBps,
                priceMode=excluded.priceMode,
                active=excluded.active,
                createdAtEpochMs=excluded.createdAtEpochMs
            """.trimIndent(),
            arrayOf(
                change.entityId, change.organizationId, change.siteId, name, rateBps,
                priceMode, active, createdAtEpochMs
            )
        )
    }

    /**
     * Only name and customer_code are required, and phone and email default to empty strings. No
     * uniqueness query runs on customer_code; any SQLite constraint failure surfaces through
     * materialize as SQLITE_CONSTRAINT_CUSTOMER.
     */
    private fun upsertCustomer(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/customer/1")
        val name = payload.requiredText("name")
        val customerCode = payload.requiredText("customer_code")
        val phone = payload.optString("phone", "").trim()
        val email = payload.optString("email", "").trim()
        val active = if (payload.optBoolean("active", true)) 1 else 0
        val createdAtEpochMs = payload.optLong("created_at_epoch_ms", System.currentTimeMillis())
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO local_customers (
                id, organizationCode, siteCode, name, phone, email, createdAtEpochMs, active, customerCode
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                organizationCode=excluded.organizationCode,
                siteCode=excluded.siteCode,
                name=excluded.name,
                phone=excluded.phone,
                email=excluded.email,
                createdAtEpochMs=excluded.createdAtEpochMs,
                active=excluded.active,
                customerCode=excluded.customerCode
            """.trimIndent(),
            arrayOf(
                change.entityId, change.organizationId, change.siteId, name, phone,
                email, createdAtEpochMs, active, customerCode
            )
        )
    }

    /**
     * code, name and location_type are required; is_default defaults to false and active to true.
     */
    private fun upsertInventoryLocation(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/inventory-location/1")
        val code = payload.requiredText("code")
        val name = payload.requiredText("name")
        val locationType = payload.requiredText("location_type")
        val isDefault = if (payload.optBoolean("is_default", false)) 1 else 0
        val active = if (payload.optBoolean("active", true)) 1 else 0
        val createdAtEpochMs = payload.optLong("created_at_epoch_ms", System.currentTimeMillis())
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO inventory_locations (
                id, organizationCode, siteCode, code, name, locationType, isDefault, active, createdAtEpochMs
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                organizationCode=excluded.organizationCode,
                siteCode=excluded.siteCode,
                code=excluded.code,
                name=excluded.name,
                locationType=excluded.locationType,
                isDefault=excluded.isDefault,
                active=excluded.active,
                createdAtEpochMs=excluded.createdAtEpochMs
            """.trimIndent(),
            arrayOf(
                change.entityId, change.organizationId, change.siteId, code, name,
                locationType, isDefault, active, createdAtEpochMs
            )
        )
    }

    /**
     * profile_code and name are required; the creation time falls back to the local clock, as for
     * the other scoped tables.
     */
    private fun upsertCatalogCategory(change: SyncPullChange) {
        val payload = parsePayload(change, "wolo-reference/catalog-category/1")
        val profileCode = payload.requiredText("profile_code")
        val name = payload.requiredText("name")
        val active = if (payload.optBoolean("active", true)) 1 else 0
        val createdAtEpochMs = payload.optLong("created_at_epoch_ms", System.currentTimeMillis())
        database.openHelper.writableDatabase.execSQL(
            """
            INSERT INTO catalog_categories (
                id, organizationCode, siteCode, profileCode, name, active, createdAtEpochMs
            ) VALUES (?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
                organizationCode=excluded.organizationCode,
                siteCode=excluded.siteCode,
                profileCode=excluded.profileCode,
                name=excluded.name,
                active=excluded.active,
                createdAtEpochMs=excluded.createdAtEpochMs
            """.trimIndent(),
            arrayOf(
                change.entityId, change.organizationId, change.siteId, profileCode, name,
                active, createdAtEpochMs
            )
        )
    }
}
