/*
 * Keeps a point-of-sale device's local Room database in order for one organization and site:
 * restaurant layout and kitchen production, hardware routing, sales screens, open orders and
 * checkout, register shifts with Y and Z reports, hash-chained day closures, catalog, inventory,
 * delivery, customers, local users and authentication. Most reads and writes are scoped by the
 * organization and site that localScopeProvider returns on each access. Helpers ending in Tx seed
 * missing defaults or write rows inside the caller's transaction. Public writers usually take
 * criticalWriteMutex and then open db.withTransaction, so business rows, audit events and outbox
 * or sync rows commit together or not at all. A sale flows from buildSaleQuote into commitSaleTx,
 * which books it on the default register and its open shift, moves stock, freezes a receipt
 * snapshot and queues sync; onSyncRequired runs only after the lock and the transaction have been
 * left.
 */
package com.lanvotro.lite.data

import android.content.Context
import androidx.room.withTransaction
import com.lanvotro.lite.domain.LocalFx
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.sync.SyncPayload
import java.lang.reflect.Modifier
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built from the database, a provider that is asked for the active scope on every scope lookup,
 * and an optional callback. The callback runs after sales, cancellations and control-report
 * changes have committed, and it does nothing by default.
 */
class LocalSalesRepository(
    internal val db: WoloDatabase,
    /**
     * Provides the active local scope for each repository call.
     */
    private val localScopeProvider: () -> LocalScope,
    /**
     * Called when a sync is required.
     */
    private val onSyncRequired: () -> Unit = {},
) {
    // Obtained once at construction; every method below goes through this one DAO, so a
    // transaction opened on db covers all the calls made inside it.
    internal val dao = db.dao()

    /** Serializes the locked bootstrap writes. */
    internal val criticalWriteMutex = Mutex()

    /**
     * Organization and site of the active local scope; every read is scoped by them.
     */
    private val localOrganizationCode: String
        get() = localScopeProvider().requireReady().organizationId

    // Like the organization code, each read calls the provider and requireReady again. Two reads
    // inside one method can therefore differ if the active scope changes between them.
    private val localSiteCode: String
        get() = localScopeProvider().requireReady().siteId

    // Internal accessor for the same scope value; many writers call it instead of reading the
    // property, with identical result.
    internal fun getLocalOrganizationCode(): String = localOrganizationCode

    internal fun getLocalSiteCode(): String = localSiteCode

    // Public forms of the two scope values for callers outside this module; each call resolves the
    // provider again.
    fun localOrganizationId(): String = localOrganizationCode

    fun localSiteId(): String = localSiteCode

    /**
     * Safety net for the main restaurant layout.
     *
     * Creates one default dining area when the site has no zone, and twelve placeable tables when it
     * has no table. Callers run it inside a Room transaction; the count checks keep repeated runs from
     * creating duplicates.
     */
    private suspend fun ensureRestaurantLayoutBootstrapTx() {
        // One timestamp is shared by the seeded zone and all twelve tables, so their creation and
        // update times are identical.
        val now = System.currentTimeMillis()
        val organizationId = localOrganizationCode
        val siteId = localSiteCode

        // Read before seeding so that, when zones already exist, new tables attach to the first
        // zone this query returns.
        var zones = dao.restaurantZonesNow(organizationId, siteId)
        // Whether to seed is decided by the count query, not by the list above. The zone id is
        // built from organization and site, so a repeated run upserts the same row instead of
        // adding a second one.
        if (dao.restaurantZoneCountAll(organizationId, siteId) == 0) {
            val zone = RestaurantZoneEntity(
                id = "$organizationId::$siteId::ZONE::MAIN",
                organizationCode = organizationId,
                siteCode = siteId,
                code = "SALLE",
                name = "Salle principale",
                zoneType = "DINING",
                active = true,
                sortOrder = 10,
                createdAtEpochMs = now,
                updatedAtEpochMs = now,
            )
            dao.upsertRestaurantZone(zone)
            // Replaces the list so the table seeding below attaches to the zone just created.
            zones = listOf(zone)
        }

        // Checked independently of zones: a site that already has zones but no table still gets
        // twelve tables, placed in its first listed zone.
        if (dao.restaurantTableCountAll(organizationId, siteId) == 0) {
            // Falls back to the MAIN zone id when the zone list came back empty even though the
            // zone count was not zero.
            val defaultZoneId = zones.firstOrNull()?.id ?: "$organizationId::$siteId::ZONE::MAIN"
            // Index runs from 0 to 11. For index 5 the table number is 6, its code is T06, and it
            // sits at column 1, row 1 of a four-column grid.
            repeat(12) { index ->
                val tableNumber = index + 1
                // Zero-padded to two digits, so codes sort correctly as text: table 3 becomes T03
                // and table 12 becomes T12.
                val code = "T%02d".format(tableNumber)
                // Every third table (3, 6, 9 and 12) is a round six-seater and the others are
                // square four-seaters. positionX is index mod 4 and positionY is index div 4,
                // which gives three rows of four. The id repeats the code, so a rerun overwrites a
                // table instead of duplicating it.
                dao.upsertRestaurantTable(
                    RestaurantTableEntity(
                        id = "$organizationId::$siteId::TABLE::$code",
                        organizationCode = organizationId,
                        siteCode = siteId,
                        zoneId = defaultZoneId,
                        code = code,
                        name = "Table %02d".format(tableNumber),
                        furnitureType = if (tableNumber % 3 == 0) "ROUND" else "SQUARE",
                        capacity = if (tableNumber % 3 == 0) 6 else 4,
                        availabilityStatus = "AVAILABLE",
                        positionX = (index % 4),
                        positionY = (index / 4),
                        active = true,
                        sortOrder = tableNumber * 10,
                        createdAtEpochMs = now,
                        updatedAtEpochMs = now,
                    ),
                )
            }
        }
    }

    // Runs the layout seeding under the write lock, in its own transaction, before reading. The
    // first read on a new site therefore already sees the default zone. The read itself happens
    // after the lock is released.
    suspend fun restaurantZonesNow(): List<RestaurantZoneEntity> {
        criticalWriteMutex.withLock {
            db.withTransaction { ensureRestaurantLayoutBootstrapTx() }
        }
        return dao.restaurantZonesNow(localOrganizationCode, localSiteCode)
    }

    // Same seeding step as the zone read, since either screen may be opened first; the table read
    // then runs outside the lock.
    suspend fun restaurantTablesNow(): List<RestaurantTableEntity> {
        criticalWriteMutex.withLock {
            db.withTransaction { ensureRestaurantLayoutBootstrapTx() }
        }
        return dao.restaurantTablesNow(localOrganizationCode, localSiteCode)
    }

    // Creates or updates a restaurant zone and records an audit event; returns the zone id.
    suspend fun saveRestaurantZone(
        id: String?,
        code: String,
        name: String,
        zoneType: String,
        sortOrder: Int,
        operatorCode: String
    ): String {
        // All checks run before any database access, so invalid input fails with
        // IllegalArgumentException and nothing is written.
        require(code.isNotBlank()) { "Code zone requis" }
        require(name.isNotBlank()) { "Nom zone requis" }
        // Only these five zone types are accepted; the value is stored exactly as passed, with no
        // case folding.
        require(zoneType in setOf("DINING", "TERRACE", "VIP", "LOUNGE", "BAR")) { "Type de zone invalide" }
        // Zero is a valid sort order; only negative values are refused.
        require(sortOrder >= 0) { "Ordre zone invalide" }

        val now = System.currentTimeMillis()
        val organizationCode = getLocalOrganizationCode()
        val siteCode = getLocalSiteCode()
        // A blank id and an id that matches no stored zone are handled alike: the zone gets a
        // fresh UUID instead of the id that was passed.
        val existing = id?.takeIf { it.isNotBlank() }?.let { dao.restaurantZoneNow(it) }
        // The code is trimmed and uppercased, so ' salle ' is saved as SALLE. active is forced to
        // true, so saving an archived zone reactivates it, while createdAt is carried over from
        // the stored row.
        val zone = RestaurantZoneEntity(
            id = existing?.id ?: UUID.randomUUID().toString(),
            organizationCode = organizationCode,
            siteCode = siteCode,
            code = code.trim().uppercase(),
            name = name.trim(),
            zoneType = zoneType,
            active = true,
            sortOrder = sortOrder,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            updatedAtEpochMs = now
        )

        // The upsert and its audit row share one transaction under the write lock, so a failed
        // audit insert also undoes the zone change.
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertRestaurantZone(zone)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "RESTAURANT_ZONE_SAVED",
                        sourceId = zone.id,
                        message = "${zone.code} / ${zone.zoneType} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now
                    )
                )
            }
        }

        // Returns the stored id. For a new zone this is the generated UUID, which the caller needs
        // for later table saves.
        return zone.id
    }

    // Validates the input, checks the zone and any existing table, then writes the table and its audit event
    // under the critical write lock inside a database transaction.
    suspend fun saveRestaurantTable(
        id: String?,
        zoneId: String,
        code: String,
        name: String,
        furnitureType: String,
        capacity: Int,
        availabilityStatus: String,
        positionX: Int,
        positionY: Int,
        sortOrder: Int,
        operatorCode: String,
    ): String {
        // All argument checks run before the zone lookup, so a malformed request never touches the
        // database.
        require(zoneId.isNotBlank()) { "Zone requise" }
        require(code.isNotBlank()) { "Code table requis" }
        require(name.isNotBlank()) { "Nom table requis" }
        // Furniture type, capacity (1 to 99), availability status and non-negative grid positions
        // are limited to these sets and ranges. Any value outside them raises
        // IllegalArgumentException.
        require(furnitureType in setOf("ROUND", "SQUARE", "RECTANGLE", "BOOTH", "SOFA", "BAR")) { "Type de mobilier invalide" }
        require(capacity in 1..99) { "Capacité invalide" }
        require(availabilityStatus in setOf("AVAILABLE", "RESERVED", "UNAVAILABLE")) { "Statut table invalide" }
        require(positionX >= 0 && positionY >= 0) { "Position invalide" }
        require(sortOrder >= 0) { "Ordre table invalide" }
        // The target zone must exist and be active. A missing zone raises IllegalStateException
        // through error; an inactive one raises IllegalArgumentException through require.
        val zone = dao.restaurantZoneNow(zoneId) ?: error("Zone introuvable")
        require(zone.active) { "Zone inactive" }

        val now = System.currentTimeMillis()
        val organizationCode = getLocalOrganizationCode()
        val siteCode = getLocalSiteCode()
        // As for zones, an id that matches no stored table gets a new UUID instead of being kept.
        val existing = if (id.isNullOrBlank()) null else dao.restaurantTableNow(id)
        // The code is trimmed and uppercased. active is forced to true and createdAt survives from
        // the stored row, so re-saving an archived table brings it back under the given zone.
        val item = RestaurantTableEntity(
            id = existing?.id ?: UUID.randomUUID().toString(),
            organizationCode = organizationCode,
            siteCode = siteCode,
            zoneId = zoneId,
            code = code.trim().uppercase(),
            name = name.trim(),
            furnitureType = furnitureType,
            capacity = capacity,
            availabilityStatus = availabilityStatus,
            positionX = positionX,
            positionY = positionY,
            active = true,
            sortOrder = sortOrder,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            updatedAtEpochMs = now,
        )
        // The table upsert and its audit row commit together under the write lock.
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertRestaurantTable(item)
                // The audit message records code, zone id, furniture type, capacity and operator;
                // a blank operator is logged as LOCAL.
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "RESTAURANT_TABLE_SAVED", item.id, "${item.code} / zone=${item.zoneId} / ${item.furnitureType} / capacity=${item.capacity} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
            }
        }
        return item.id
    }

    // Archiving of restaurant tables and zones, plus helpers for merchant sync
    // JSON, the business-day window and SHA-256 hex digests.

    suspend fun deactivateRestaurantTable(id: String, operatorCode: String) {
        // Looked up before taking the lock, so an unknown id fails fast with
        // IllegalStateException. The fetched code is used only in the audit text.
        val table = dao.restaurantTableNow(id) ?: error("Table introuvable")
        val now = System.currentTimeMillis()
        criticalWriteMutex.withLock {
            db.withTransaction {
                // Archiving is a DAO update stamped with now. The table row is kept, and the audit
                // row in the same transaction records who archived it.
                dao.deactivateRestaurantTable(id, now)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "RESTAURANT_TABLE_ARCHIVED",
                        sourceId = id,
                        message = "${table.code} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now
                    )
                )
            }
        }
    }

    suspend fun deactivateRestaurantZone(id: String, operatorCode: String) {
        // The count is taken before the lock. A zone with any active table is refused with
        // IllegalArgumentException, so its tables must be archived or moved first.
        val activeTables = dao.activeRestaurantTableCountForZone(id)
        require(activeTables == 0) { "Archivez ou déplacez d'abord les tables actives de cette zone" }
        // Existence is checked only after the table count, so an unknown id that has no tables
        // reaches this error.
        val zone = dao.restaurantZoneNow(id) ?: error("Zone introuvable")
        val now = System.currentTimeMillis()
        criticalWriteMutex.withLock {
            db.withTransaction {
                // The archive update and its audit row share one transaction, so both are written
                // or neither is.
                dao.deactivateRestaurantZone(id, now)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "RESTAURANT_ZONE_ARCHIVED",
                        sourceId = id,
                        message = "${zone.code} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now
                    )
                )
            }
        }
    }

    // Serializes each line's non-static instance fields by reflection; fields that
    // cannot be read are skipped.
    private fun merchantSyncLinesJson(lines: Iterable<*>): String = JSONArray().apply {
        // Each element becomes one JSON object. A null element still yields an empty object, which
        // keeps array positions aligned with the input.
        lines.forEach { line ->
            put(
                JSONObject().apply {
                    // declaredFields lists only the fields declared on the element's own class,
                    // not inherited ones. Synthetic and static fields are dropped, so only
                    // per-instance state is written.
                    line?.javaClass?.declaredFields
                        ?.filter { field -> !field.isSynthetic && !Modifier.isStatic(field.modifiers) }
                        ?.forEach { field ->
                            runCatching {
                                // Kotlin properties are backed by private fields, so without this
                                // call field.get would throw for every field.
                                field.isAccessible = true
                                // The read and the put run inside runCatching. Any failure on one
                                // field leaves out only that key; the other fields are still
                                // written.
                                val value = field.get(line)
                                put(
                                    field.name,
                                    when (value) {
                                        // Null becomes JSONObject.NULL, so the key is present with
                                        // a JSON null. Numbers, booleans and strings keep their
                                        // JSON types; anything else is written as its toString
                                        // text. An Int quantity 3 stays the number 3.
                                        null -> JSONObject.NULL
                                        is Number, is Boolean, is String -> value
                                        else -> value.toString()
                                    }
                                )
                            }
                        }
                }
            )
        }
    }.toString()

    private fun currentBusinessDayWindow(): BusinessDayWindow {
        // Uses the device's default time zone, so the business day begins at the device's local
        // midnight.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // Start of the window: today's local midnight in epoch milliseconds.
        val startedAt = calendar.timeInMillis
        // Locale.US keeps the digits ASCII whatever the device language. The key is year, month
        // and day zero-padded to 4, 2 and 2 digits. Calendar months count from zero, hence the +
        // 1.
        val key = String.format(
            Locale.US,
            "%04d-%02d-%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // Adding one calendar day, rather than 24 hours, lands on the next local midnight even on
        // a day with a daylight-saving shift.
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        // Returns the date key with today's midnight as start and the next midnight as end.
        return BusinessDayWindow(key, startedAt, calendar.timeInMillis)
    }

    private fun sha256Hex(value: String): String {
        // The text is encoded as UTF-8 before hashing, so the same text gives the same digest on
        // any device.
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits. Formatter treats a negative byte as
        // unsigned, so -1 prints as ff and the result is always 64 characters long.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }


    // Retourne la caisse locale par défaut, en la créant si elle n'existe pas encore.
    private suspend fun ensureDefaultLocalRegisterTx(): LocalRegisterEntity {
        // Returns early when the scope already has a default register, so the seed below runs once
        // per organization and site.
        dao.defaultLocalRegisterNow(localOrganizationCode, localSiteCode)?.let { return it }
        // The seeded register has the fixed id REGISTER-REG-01 and the code REG-01; the id has no
        // scope prefix.
        val register = LocalRegisterEntity("REGISTER-REG-01", localOrganizationCode, localSiteCode, "REG-01", "Caisse principale", isDefault = true, active = true, createdAtEpochMs = System.currentTimeMillis())
        dao.insertLocalRegister(register)
        // Reads the row back so the caller gets what was stored; the built entity is used only if
        // that read returns nothing.
        return dao.defaultLocalRegisterNow(localOrganizationCode, localSiteCode) ?: register
    }

    // Retourne la session ouverte de la caisse, ou en ouvre une nouvelle ; elle est marquée réouverte si un Z existe déjà pour la journée.
    private suspend fun ensureOpenRegisterShiftTx(register: LocalRegisterEntity, operatorCode: String, operatorName: String = operatorCode): RegisterShiftEntity {
        // One open shift is reused per register: if one exists it is returned and nothing is
        // written.
        dao.openRegisterShiftNow(localOrganizationCode, localSiteCode, register.code)?.let { return it }
        // The business date key of today, used for numbering and for the Z lookup.
        val window = currentBusinessDayWindow()
        // Numbering restarts on each business date for each register. With two shifts already
        // opened today the DAO returns 2, and the new shift is number 3.
        val nextShiftSequence = dao.maxRegisterShiftSequenceNow(localOrganizationCode, localSiteCode, register.code, window.businessDate) + 1
        val now = System.currentTimeMillis()
        // A blank operator code is stored as LOCAL, and a blank operator name falls back to that
        // code.
        val safeOperatorCode = operatorCode.ifBlank { "LOCAL" }
        val safeOperatorName = operatorName.ifBlank { safeOperatorCode }
        // Any Z report already produced for this register and date means the day was closed once,
        // so the new shift is flagged as a reopening.
        val zAlreadyCreated = dao.maxRegisterReportSequenceNow(localOrganizationCode, localSiteCode, register.code, window.businessDate, "Z") > 0
        // Created with status OPEN at now. The final argument is REOPEN_AFTER_Z when a Z exists
        // for the day and empty otherwise.
        val shift = RegisterShiftEntity(UUID.randomUUID().toString(), localOrganizationCode, localSiteCode, register.code, register.name, window.businessDate, nextShiftSequence, "OPEN", now, safeOperatorCode, safeOperatorName, 0L, "", "", if (zAlreadyCreated) "REOPEN_AFTER_Z" else "")
        dao.insertRegisterShift(shift)
        // The audit event type tells a normal opening from a reopening after Z. Its message
        // carries the register, the date and the shift number.
        dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), if (zAlreadyCreated) "REGISTER_SHIFT_REOPENED_AFTER_Z" else "REGISTER_SHIFT_OPENED", shift.id, "${register.code} / ${shift.businessDate} / shift=${shift.sequenceNumber} / operator=$safeOperatorCode", now))
        return shift
    }

    // Public entry point. It takes the write lock and a transaction and normalizes the code with
    // Locale.ROOT, so ' reg-01 ' finds REG-01. An unknown register raises IllegalStateException.
    suspend fun ensureOpenRegisterShift(registerCode: String, operatorCode: String, operatorName: String = operatorCode): RegisterShiftEntity = criticalWriteMutex.withLock {
        db.withTransaction {
            val normalizedRegisterCode = registerCode.trim().uppercase(Locale.ROOT)
            val register = dao.localRegisterByCodeNow(localOrganizationCode, localSiteCode, normalizedRegisterCode) ?: error("Caisse introuvable")
            ensureOpenRegisterShiftTx(register, operatorCode, operatorName)
        }
    }

    // Plain reads without the lock; the register code is normalized the same way as in
    // ensureOpenRegisterShift.
    suspend fun openRegisterShiftNow(registerCode: String): RegisterShiftEntity? = dao.openRegisterShiftNow(localOrganizationCode, localSiteCode, registerCode.trim().uppercase(Locale.ROOT))
    suspend fun registerShiftsNow(registerCode: String): List<RegisterShiftEntity> = dao.registerShiftsNow(localOrganizationCode, localSiteCode, registerCode.trim().uppercase(Locale.ROOT))
    // One workspace per organization and site; its id also prefixes every sales-screen id.
    private fun commercialWorkspaceId(): String = "$localOrganizationCode::$localSiteCode::COMMERCIAL"

    /** Loads the workspace configuration and then its sales screens. */
    suspend fun commercialWorkspaceSnapshot(): CommercialWorkspaceSnapshot {
        // Two reads without a transaction: the configuration row by scope, and the screens by
        // workspace id.
        val workspaceId = commercialWorkspaceId()
        return CommercialWorkspaceSnapshot(
            dao.commercialWorkspaceNow(getLocalOrganizationCode(), getLocalSiteCode()),
            dao.commercialSalesScreensNow(workspaceId)
        )
    }

    // Rebuilds the whole commercial workspace. It validates the profile choices, computes a screen
    // order, writes one screen row per SalesProfile, and records audit and outbox events.
    suspend fun saveCommercialWorkspace(
        businessName: String,
        enabledProfiles: List<SalesProfile>,
        defaultProfile: SalesProfile,
        orderedProfiles: List<SalesProfile>,
        operatorCode: String,
        salesLayoutModes: Map<SalesProfile, String>,
        productDisplayModes: Map<SalesProfile, String>
    ) {
        // All checks fail before any write. The default profile must be one of the enabled ones.
        require(businessName.isNotBlank()) { "Nom commercial requis" }
        require(enabledProfiles.isNotEmpty()) { "SÃ©lectionnez au moins un Ã©cran de vente" }
        // distinct keeps the first occurrence, so [A, B, A] becomes [A, B] with the order kept.
        val uniqueEnabledProfiles = enabledProfiles.distinct()
        require(defaultProfile in uniqueEnabledProfiles) { "L\u00e2\u20ac\u2122Ã©cran par dÃ©faut doit Ãªtre activÃ©" }
        val enabledSet = uniqueEnabledProfiles.toSet()
        // The requested order is cut down to enabled profiles and deduplicated, so disabled or
        // repeated entries in orderedProfiles are ignored.
        val explicitOrder = orderedProfiles.filter { it in enabledSet }.distinct()
        // Enabled profiles the caller did not order are appended in their enabled-list order. With
        // enabled [A, B, C] and ordered [C, X, A], this gives [C, A] and then [C, A, B].
        val normalizedOrder = explicitOrder + uniqueEnabledProfiles.filterNot { it in explicitOrder }
        // By construction both lists hold the same distinct profiles, so the sizes match; the
        // check guards that invariant.
        require(normalizedOrder.size == uniqueEnabledProfiles.size) { "Ordre des Ã©crans incohÃ©rent" }
        val workspaceId = commercialWorkspaceId()
        // Existing rows keyed by profile code, so layout and display modes the caller did not send
        // are kept from the previous save.
        val existingSalesScreens = dao.commercialSalesScreensNow(workspaceId).associateBy { it.profileCode }
        // Modes outside these two sets are ignored at every fallback step below.
        val allowedLayoutModes = setOf("SIDE_MENU", "TOP_MENU", "SEARCH")
        val allowedDisplayModes = setOf("LIST", "GRID", "GRID_WITH_IMAGE")
        val now = System.currentTimeMillis()
        // The configuration row reuses the fixed workspace id, so each save overwrites it.
        // completedAt is set to now on every save, not only on the first.
        val workspace = CommercialWorkspaceConfigEntity(
            id = workspaceId,
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            businessName = businessName.trim(),
            onboardingVersion = 1,
            completedAtEpochMs = now,
            updatedAtEpochMs = now
        )
        // One row is built for every SalesProfile entry, enabled or not, so the stored screens
        // always cover the whole enum.
        val salesScreens = SalesProfile.entries.map { profile ->
            val existing = existingSalesScreens[profile.name]
            // Precedence: a valid mode passed for this profile, then a valid stored mode, then
            // TOP_MENU. An unknown value is skipped at each step.
            val layoutMode = salesLayoutModes[profile]?.takeIf { it in allowedLayoutModes }
                ?: existing?.layoutMode?.takeIf { it in allowedLayoutModes }
                ?: "TOP_MENU"
            // Same precedence for the product display mode, ending on GRID_WITH_IMAGE.
            val productDisplayMode = productDisplayModes[profile]?.takeIf { it in allowedDisplayModes }
                ?: existing?.productDisplayMode?.takeIf { it in allowedDisplayModes }
                ?: "GRID_WITH_IMAGE"
            // A row id is the workspace id plus the profile name, so replacing the rows keeps ids
            // stable. A profile missing from the normalized order, such as one at ordinal 3, gets
            // sort order 1003.
            CommercialSalesScreenEntity(
                id = "$workspaceId::${profile.name}",
                workspaceId = workspaceId,
                profileCode = profile.name,
                enabled = profile in enabledSet,
                isDefault = profile == defaultProfile,
                // Profiles outside the normalized order are placed after all ordered ones
                sortOrder = normalizedOrder.indexOf(profile).takeIf { it >= 0 } ?: (1000 + profile.ordinal),
                layoutMode = layoutMode,
                productDisplayMode = productDisplayMode,
                updatedAtEpochMs = now
            )
        }
        // The writes below run under the write lock in one transaction, so the delete and
        // re-insert of the screens is never seen half done.
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertCommercialWorkspace(workspace)
                // All screens of the workspace are removed and the full list is inserted again,
                // which also drops rows whose codes are no longer in the enum.
                dao.deleteCommercialSalesScreens(workspaceId)
                dao.upsertCommercialSalesScreens(salesScreens)
                // Post-write checks inside the transaction. If the stored rows do not show at
                // least one enabled screen and exactly one default, require throws and everything
                // here rolls back, including the delete.
                require(dao.enabledCommercialSalesScreenCount(workspaceId) >= 1) { "Aucun Ã©cran de vente activÃ©" }
                require(dao.defaultCommercialSalesScreenCount(workspaceId) == 1) { "Un seul Ã©cran par dÃ©faut est requis" }
                // The audit message lists the enabled profiles and the layout and display modes of
                // enabled screens only.
                dao.insertAudit(
                    AuditEventEntity(
                        UUID.randomUUID().toString(),
                        "COMMERCIAL_WORKSPACE_CONFIG_SAVED",
                        workspaceId,
                        "business=${workspace.businessName} / enabled=${uniqueEnabledProfiles.joinToString(",") { it.name }} / default=${defaultProfile.name} / layouts=${salesScreens.filter { it.enabled }.joinToString(",") { "${it.profileCode}:${it.layoutMode}:${it.productDisplayMode}" }} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        now
                    )
                )
                // Escapes user-entered text placed inside the JSON payload
                fun jsonEscape(value: String) = value.replace("\\", "\\\\").replace("\"", "\\\"")
                // The payload text is assembled by hand. Inside this block the local jsonEscape
                // shadows the class helper and escapes only backslashes and quotes. The
                // idempotency key is the workspace id plus now, so each save is a separate event.
                dao.insertOutbox(
                    OutboxEventEntity(
                        UUID.randomUUID().toString(),
                        "COMMERCIAL_WORKSPACE_CONFIG_SAVED",
                        workspaceId,
                        "$workspaceId::$now",
                        "{\"workspace_id\":\"$workspaceId\",\"business_name\":\"${jsonEscape(workspace.businessName)}\",\"enabled_profiles\":\"${uniqueEnabledProfiles.joinToString(",") { it.name }}\",\"default_profile\":\"${defaultProfile.name}\",\"operator_code\":\"${jsonEscape(operatorCode.ifBlank { "LOCAL" })}\"}",
                        createdAtEpochMs = now
                    )
                )
            }
        }
    }

    // Enabled screens in their stored sort order. A profileCode that no longer names a
    // SalesProfile is dropped silently instead of failing.
    fun enabledSalesProfiles(snapshot: CommercialWorkspaceSnapshot): List<SalesProfile> {
        return snapshot.screens
            .filter { it.enabled }
            .sortedBy { it.sortOrder }
            .mapNotNull { screen -> runCatching { SalesProfile.valueOf(screen.profileCode) }.getOrNull() }
    }

    // First screen that is both enabled and default; null when there is none or when its code is
    // not a known SalesProfile.
    fun defaultSalesProfile(snapshot: CommercialWorkspaceSnapshot): SalesProfile? {
        return snapshot.screens
            .firstOrNull { it.enabled && it.isDefault }
            ?.let { screen -> runCatching { SalesProfile.valueOf(screen.profileCode) }.getOrNull() }
    }

    // Returns the stored row for the profile whether or not it is enabled; null when the snapshot
    // holds no row for it.
    fun salesScreenConfig(snapshot: CommercialWorkspaceSnapshot, profile: SalesProfile): CommercialSalesScreenEntity? {
        return snapshot.screens.firstOrNull { it.profileCode == profile.name }
    }

    // Seeds two built-in devices, each only when its fixed id is absent. No lock or transaction is
    // taken, and the ids are fixed strings with no scope prefix.
    suspend fun ensureHardwareBootstrap() {
        val now = System.currentTimeMillis()
        if (dao.hardwareDeviceNow("BUILTIN-CAMERA-SCANNER") == null) {
            dao.upsertHardwareDevice(
                HardwareDeviceEntity(
                    id = "BUILTIN-CAMERA-SCANNER",
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    code = "CAMERA",
                    name = "Scanner cam\u00c3\u00a9ra int\u00c3\u00a9gr\u00c3\u00a9",
                    deviceType = "SCANNER",
                    transport = "INTERNAL",
                    endpoint = "CAMERA",
                    capabilityCsv = "BARCODE",
                    driverMode = "BUILTIN_ACTIVE",
                    enabled = true,
                    createdAtEpochMs = now,
                    updatedAtEpochMs = now
                )
            )
        }
        // The system print device is the last fallback of receiptPrinterForProfile, so it has to
        // exist before that lookup runs.
        if (dao.hardwareDeviceNow("SYSTEM-PRINT-ANDROID") == null) {
            dao.upsertHardwareDevice(
                HardwareDeviceEntity(
                    id = "SYSTEM-PRINT-ANDROID",
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    code = "SYSTEM-PRINT",
                    name = "Impression syst\u00c3\u00a8me Android",
                    deviceType = "PRINTER",
                    transport = "SYSTEM",
                    endpoint = "ANDROID_PRINT_MANAGER",
                    capabilityCsv = "SYSTEM_PRINT,PDF,NETWORK_PRINTERS",
                    driverMode = "SYSTEM_READY",
                    enabled = true,
                    createdAtEpochMs = now,
                    updatedAtEpochMs = now
                )
            )
        }
    }

    // Seeds the built-ins first, so they appear in the list on first use.
    suspend fun hardwareDevicesNow(): List<HardwareDeviceEntity> {
        ensureHardwareBootstrap()
        return dao.hardwareDevicesNow(getLocalOrganizationCode(), getLocalSiteCode())
    }

    // Routes of the current scope for one profile; filtering by role and enabled flag happens in
    // callers such as receiptPrinterForProfile.
    suspend fun hardwareRoutesNow(profile: SalesProfile): List<HardwareRouteEntity> {
        return dao.hardwareRoutesNow(getLocalOrganizationCode(), getLocalSiteCode(), profile.name)
    }

    // Resolution order: the profile's enabled RECEIPT_PRINTER route, then the default printer of
    // the receipt configuration, then the built-in system print device. Each of the first two must
    // be an enabled PRINTER, otherwise the next step is tried.
    suspend fun receiptPrinterForProfile(profile: SalesProfile? = null): HardwareDeviceEntity? {
        ensureHardwareBootstrap()
        if (profile != null) {
            // With no profile this step is skipped. A route that points to a disabled or
            // non-printer device falls through instead of failing.
            hardwareRoutesNow(profile)
                .firstOrNull { it.enabled && it.roleCode == "RECEIPT_PRINTER" }
                ?.let { route ->
                    dao.hardwareDeviceNow(route.deviceId)
                        ?.takeIf { it.enabled && it.deviceType == "PRINTER" }
                        ?.let { return it }
                }
        }
        // The configured default may be blank, unknown, disabled or not a printer; in each of
        // these cases the search moves on.
        receiptConfigurationNow().defaultPrinterDeviceId
            .takeIf { it.isNotBlank() }
            ?.let { deviceId -> dao.hardwareDeviceNow(deviceId)?.takeIf { it.enabled && it.deviceType == "PRINTER" }?.let { return it } }
        // Final fallback, returned as stored, without the enabled and type checks used above.
        return dao.hardwareDeviceNow("SYSTEM-PRINT-ANDROID")
    }

    suspend fun markHardwarePrinterVerified(id: String, operatorCode: String) {
        // The device must exist, be enabled and be a PRINTER.
        val device = dao.hardwareDeviceNow(id) ?: error("Imprimante introuvable")
        require(device.enabled && device.deviceType == "PRINTER") { "Imprimante invalide" }
        // Only direct transports qualify, so a system printer cannot be marked physically
        // verified.
        require(device.transport in setOf("BLUETOOTH", "USB", "LAN")) { "La confirmation physique concerne uniquement une imprimante DIRECT" }
        val now = System.currentTimeMillis()
        // copy keeps every other field; only the driver mode and the update time change.
        val verified = device.copy(driverMode = "VERIFIED_PHYSICAL", updatedAtEpochMs = now)
        // Critical writes are serialized and applied in a single transaction.
        criticalWriteMutex.withLock {
            db.withTransaction {
                // The device and its audit row are written together.
                dao.upsertHardwareDevice(verified)
                // A blank operator code is audited as LOCAL; the audit row reuses now so its time
                // matches updatedAtEpochMs.
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "PRINTER_PHYSICAL_VERIFIED", id, "transport=${device.transport} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
            }
        }
    }

    // Creates or updates a device. Its driver mode is derived from type, transport and endpoint
    // instead of being taken from the caller.
    suspend fun saveHardwareDevice(
        id: String?,
        code: String,
        name: String,
        deviceType: String,
        transport: String,
        endpoint: String,
        capabilityCsv: String,
        operatorCode: String,
    ): String {
        require(code.isNotBlank()) { "Code mat\u00c3\u00a9riel requis" }
        require(name.isNotBlank()) { "Nom mat\u00c3\u00a9riel requis" }
        // Device type and transport are restricted to these fixed sets. An unknown value raises
        // IllegalArgumentException before anything is read.
        require(
            deviceType in setOf(
                "PRINTER",
                "SCANNER",
                "SCALE",
                "KDS_DISPLAY",
                "CUSTOMER_DISPLAY",
                "CASH_DRAWER",
            )
        ) { "Type mat\u00c3\u00a9riel invalide" }
        require(
            transport in setOf(
                "INTERNAL",
                "USB",
                "BLUETOOTH",
                "LAN",
                "MANUAL",
                "SYSTEM",
            )
        ) { "Transport mat\u00c3\u00a9riel invalide" }

        val now = System.currentTimeMillis()
        // Blank and unknown ids both lead to a new UUID, so an id chosen by the client is never
        // stored.
        val existing = id?.takeIf { it.isNotBlank() }?.let { dao.hardwareDeviceNow(it) }
        // The code is trimmed and uppercased with Locale.ROOT. enabled is forced to true, so
        // saving a deactivated device re-enables it.
        val device = HardwareDeviceEntity(
            id = existing?.id ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            code = code.trim().uppercase(Locale.ROOT),
            name = name.trim(),
            deviceType = deviceType,
            transport = transport,
            endpoint = endpoint.trim(),
            capabilityCsv = capabilityCsv.trim(),
                driverMode = when {
                // A camera scanner on the internal transport is active at once. The endpoint test
                // ignores case, so camera also matches.
                deviceType == "SCANNER" && transport == "INTERNAL" && endpoint.equals("CAMERA", true) -> "BUILTIN_ACTIVE"
                // A system printer goes through the Android print manager and needs no physical
                // confirmation.
                deviceType == "PRINTER" && transport == "SYSTEM" -> "SYSTEM_READY"
                // A direct printer keeps VERIFIED_PHYSICAL on re-save only if the stored row
                // already had it. A new one starts as CONFIGURED_UNVERIFIED until
                // markHardwarePrinterVerified runs. Every other combination becomes CONFIG_ONLY.
                deviceType == "PRINTER" && transport in setOf("BLUETOOTH", "USB", "LAN") ->
                    existing?.driverMode?.takeIf { it == "VERIFIED_PHYSICAL" } ?: "CONFIGURED_UNVERIFIED"
                else -> "CONFIG_ONLY"
            },
            enabled = true,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            updatedAtEpochMs = now,
        )
        // The device row and its audit row commit together; the audit message includes the derived
        // driver mode.
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertHardwareDevice(device)
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "HARDWARE_DEVICE_SAVED", device.id, "${device.code} / ${device.deviceType} / ${device.transport} / ${device.driverMode} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
            }
        }
        return device.id
    }

    suspend fun deactivateHardwareDevice(id: String, operatorCode: String) {
        // The two seeded devices are refused. receiptPrinterForProfile relies on the system print
        // device as its last fallback.
        require(
            id !in setOf(
                "BUILTIN-CAMERA-SCANNER",
                "SYSTEM-PRINT-ANDROID",
            )
        ) { "Le périphérique système intégré ne peut pas être supprimé" }
        // A device still used by an active route has to be unassigned first. Both checks run
        // before the lock.
        require(dao.activeHardwareRouteCountForDevice(id) == 0) { "Ce matériel est encore affecté à un profil" }
        val now = System.currentTimeMillis()
        criticalWriteMutex.withLock {
            db.withTransaction {
                // Deactivation is a DAO update stamped with now, written together with its audit
                // row.
                dao.deactivateHardwareDevice(id, now)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "HARDWARE_DEVICE_DEACTIVATED",
                        sourceId = id,
                        message = "operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now,
                    )
                )
            }
        }
    }

    // Maps each route role to the only device type allowed for it. An unknown role throws
    // IllegalStateException, which saveHardwareRoute hits before any lookup.
    private fun expectedHardwareTypeForRole(roleCode: String): String = when (roleCode) {
        "RECEIPT_PRINTER" -> "PRINTER"
        "BARCODE_SCANNER" -> "SCANNER"
        "CASH_DRAWER" -> "CASH_DRAWER"
        "CUSTOMER_DISPLAY" -> "CUSTOMER_DISPLAY"
        "KDS_DISPLAY" -> "KDS_DISPLAY"
        "SCALE" -> "SCALE"
        else -> error("Rôle matériel inconnu")
    }

    // Assigns one device to a role for a profile. The route id is scope plus profile plus role, so
    // a new assignment replaces the previous device for that role.
    suspend fun saveHardwareRoute(profile: SalesProfile, roleCode: String, deviceId: String, operatorCode: String) {
        val expectedType = expectedHardwareTypeForRole(roleCode)
        // The device must exist, be enabled, and have the type the role expects; a SCANNER cannot
        // serve as RECEIPT_PRINTER.
        val device = dao.hardwareDeviceNow(deviceId) ?: error("Matériel introuvable")
        require(device.enabled) { "Matériel inactif" }
        require(device.deviceType == expectedType) { "Matériel incompatible : attendu=$expectedType" }
        val now = System.currentTimeMillis()
        // Saving always marks the route enabled, which is what receiptPrinterForProfile looks for.
        val route = HardwareRouteEntity(
            id = "$localOrganizationCode::$localSiteCode::${profile.name}::$roleCode",
            organizationCode = localOrganizationCode,
            siteCode = localSiteCode,
            profileCode = profile.name,
            roleCode = roleCode,
            deviceId = device.id,
            enabled = true,
            updatedAtEpochMs = now,
        )
        criticalWriteMutex.withLock {
            db.withTransaction {
                // The route upsert and its audit row commit together under the lock.
                dao.upsertHardwareRoute(route)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "HARDWARE_ROUTE_SAVED",
                        sourceId = route.id,
                        message = "${profile.name} / $roleCode -> ${device.code} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now,
                    )
                )
            }
        }
    }

    // Restaurant production bootstrap and the read and save operations for the
    // restaurant production configuration.
    // Creates the default production config and default sectors when they are missing.
    // Must be called inside a transaction.
    private suspend fun ensureRestaurantProductionBootstrapTx() {
        // One timestamp for the configuration row and every seeded sector.
        val now = System.currentTimeMillis()
        // A deterministic id, so a second bootstrap upserts the same row rather than adding one.
        val configId = getLocalOrganizationCode() + "::" + getLocalSiteCode() + "::RESTAURANT-PRODUCTION"
        // Created only when missing, with both boolean settings passed as true; an existing
        // configuration is never changed here.
        if (dao.restaurantProductionConfigNow(getLocalOrganizationCode(), getLocalSiteCode()) == null) {
            dao.upsertRestaurantProductionConfig(
                RestaurantProductionConfigEntity(
                    configId,
                    getLocalOrganizationCode(),
                    getLocalSiteCode(),
                    true,
                    true,
                    now
                )
            )
        }

        // Existing sectors keyed by code; a code already present, in whatever state, is left
        // untouched.
        val existingSectors = dao.restaurantProductionSectorsNow(getLocalOrganizationCode(), getLocalSiteCode())
            .associateBy { it.code }
        // Four defaults with sort orders 10 to 40. GENERAL is the sector that dispatch falls back
        // to when an item has no active routed sector.
        val defaultSectors = listOf(
            Triple("GENERAL", "G\u00c3\u00a9n\u00c3\u00a9ral", 10),
            Triple("CUISINE", "Cuisine", 20),
            Triple("BAR", "Bar", 30),
            Triple("PIZZERIA", "Pizzeria", 40)
        )
        // Only missing codes are inserted, so a site that already has BAR but not PIZZERIA gets
        // only PIZZERIA.
        for ((code, name, sortOrder) in defaultSectors) {
            if (existingSectors[code] == null) {
                // The id is scope plus SECTOR plus code, the same form that
                // saveRestaurantProductionSector derives. Printer and KDS device ids start blank.
                dao.upsertRestaurantProductionSector(
                    RestaurantProductionSectorEntity(
                        getLocalOrganizationCode() + "::" + getLocalSiteCode() + "::SECTOR::" + code,
                        getLocalOrganizationCode(),
                        getLocalSiteCode(),
                        code,
                        name,
                        "",
                        "",
                        true,
                        sortOrder,
                        now,
                        now
                    )
                )
            }
        }
    }

    // Seeds under the lock in its own transaction, then reads outside it. The error is reached
    // only if the row is absent right after seeding.
    suspend fun restaurantProductionConfigNow(): RestaurantProductionConfigEntity {
        criticalWriteMutex.withLock {
            db.withTransaction {
                ensureRestaurantProductionBootstrapTx()
            }
        }
        return dao.restaurantProductionConfigNow(getLocalOrganizationCode(), getLocalSiteCode())
            ?: error("Configuration production introuvable")
    }

    // Updates the two production flags. The bootstrap runs inside the same transaction, so the row
    // to update exists even on a new site.
    suspend fun saveRestaurantProductionConfig(
        productionEnabled: Boolean,
        productionTicketEnabled: Boolean,
        operatorCode: String
    ) {
        val now = System.currentTimeMillis()

        criticalWriteMutex.withLock {
            db.withTransaction {
                ensureRestaurantProductionBootstrapTx()
                val current = dao.restaurantProductionConfigNow(
                    getLocalOrganizationCode(),
                    getLocalSiteCode()
                ) ?: error("Configuration production introuvable")

                // copy keeps the id and every other stored field; only the two flags and the
                // update time change.
                val saved = current.copy(
                    productionEnabled = productionEnabled,
                    productionTicketEnabled = productionTicketEnabled,
                    updatedAtEpochMs = now
                )

                dao.upsertRestaurantProductionConfig(saved)
                // The audit message records both flags and the operator, with LOCAL for a blank
                // one.
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "RESTAURANT_PRODUCTION_CONFIG_SAVED",
                        sourceId = saved.id,
                        message = "enabled=$productionEnabled / bon=$productionTicketEnabled / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now
                    )
                )
            }
        }
    }

    // Verrou unique pour les écritures critiques.

    suspend fun restaurantProductionSectorsNow(): List<RestaurantProductionSectorEntity> {
        // S'assurer que la config des secteurs existe avant la lecture.
        criticalWriteMutex.withLock { db.withTransaction { ensureRestaurantProductionBootstrapTx() } }
        // Read after the seeding step, so the default sectors exist before this query runs.
        return dao.restaurantProductionSectorsNow(
            // Périmètre limité à l'organisation et au site locaux.
            getLocalOrganizationCode(),
            getLocalSiteCode()
        )
    }

    // Creates or updates a production sector, after checking that any chosen printer or KDS device
    // exists, is enabled and has the right type.
    suspend fun saveRestaurantProductionSector(
        id: String?,
        code: String,
        name: String,
        printerDeviceId: String,
        kdsDeviceId: String,
        sortOrder: Int,
        operatorCode: String
    ): String {
        require(code.isNotBlank()) { "Code secteur requis" }
        require(name.isNotBlank()) { "Nom secteur requis" }
        // Zero is a valid sort order; negative values are refused.
        require(sortOrder >= 0) { "Ordre secteur invalide" }
        // Empêcher l'affectation d'une imprimante inconnue, inactive ou d'un mauvais device dans le registre local.
        if (printerDeviceId.isNotBlank()) {
            val p = dao.hardwareDeviceNow(printerDeviceId)
            // check raises IllegalStateException for an unknown device, while require raises
            // IllegalArgumentException for a disabled device or the wrong type. A blank id skips
            // both checks and leaves the sector without a printer.
            check(p != null) { "Imprimante introuvable" }
            require(p.enabled && p.deviceType == "PRINTER") { "Le matÃ©riel choisi n'est pas une imprimante active" }
        }
        // Empêcher l'affectation d'un écran KDS inactif ou d'un mauvais device dans le registre local.
        if (kdsDeviceId.isNotBlank()) {
            // Same two checks for the KDS screen; a blank id means the sector shows on no KDS
            // device.
            val k = dao.hardwareDeviceNow(kdsDeviceId)
            check(k != null) { "Ã‰cran KDS introuvable" }
            require(k.enabled && k.deviceType == "KDS_DISPLAY") { "Le matÃ©riel choisi n'est pas un Ã©cran KDS actif" }
        }
        val now = System.currentTimeMillis()
        // Sans id fourni, l'id est dérivé de l'organisation, du site et du code secteur.
        val sectorId = if (id.isNullOrBlank()) {
            "${getLocalOrganizationCode()}::${getLocalSiteCode()}::SECTOR::${code.trim().uppercase()}"
        } else {
            // A given id is used as is, even if no sector has it yet; a new row is then created
            // under that id.
            id
        }
        // A derived id follows the pattern of the seeded sectors, so saving code ' bar ' without
        // an id targets the seeded BAR row. It overwrites that row's name and devices and keeps
        // its createdAt.
        val existing = dao.restaurantProductionSectorNow(sectorId)
        // active is forced to true, so re-saving a deactivated sector brings it back.
        val entity = RestaurantProductionSectorEntity(
            id = sectorId,
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            code = code.trim().uppercase(),
            name = name.trim(),
            printerDeviceId = printerDeviceId,
            kdsDeviceId = kdsDeviceId,
            active = true,
            sortOrder = sortOrder,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            updatedAtEpochMs = now
        )
        // The sector row and its audit row commit together under the write lock.
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertRestaurantProductionSector(entity)
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "RESTAURANT_PRODUCTION_SECTOR_SAVED", sectorId,
                    "${entity.code} / ${entity.name} / printer=${entity.printerDeviceId} / kds=${entity.kdsDeviceId} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                    now
                ))
            }
        }
        // Returns the id actually used, whether derived or given.
        return sectorId
    }


    // Reads, checks and deactivates inside one locked transaction, so the GENERAL check and the
    // update see the same row.
    suspend fun deactivateRestaurantProductionSector(id: String, operatorCode: String) {
        val now = System.currentTimeMillis()
        criticalWriteMutex.withLock {
            db.withTransaction {
                val current = dao.restaurantProductionSectorNow(id) ?: throw IllegalStateException("Secteur introuvable")
                // GENERAL is protected because dispatch uses it as the fallback sector and fails
                // when it cannot find it.
                require(current.code != "GENERAL") { "Le secteur GÃ©nÃ©ral ne peut pas Ãªtre dÃ©sactivÃ©" }
                dao.deactivateRestaurantProductionSector(id, now)
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "RESTAURANT_PRODUCTION_SECTOR_DEACTIVATED", id, "${current.code} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
            }
        }
    }

    // Plain scoped read of item-to-sector routes, with no seeding.
    suspend fun restaurantProductionRoutesNow(): List<RestaurantItemProductionRouteEntity> =
        dao.restaurantItemProductionRoutesNow(
            getLocalOrganizationCode(),
            getLocalSiteCode()
        )

    // Routes one Restaurant / Bar item to a sector. The route id is scope plus item, so each item
    // has at most one sector and a new save replaces the old one.
    suspend fun saveRestaurantItemProductionRoute(itemId: String, sectorId: String, operatorCode: String) {
        val item = dao.catalogItemNow(itemId) ?: throw IllegalStateException("Article introuvable")
        // Only items of the RESTAURANT_BAR profile can be routed; others raise
        // IllegalArgumentException.
        require(item.profileCode == "RESTAURANT_BAR") { "Le routage production est rÃ©servÃ© aux articles Restaurant / Bar" }
        val sector = dao.restaurantProductionSectorNow(sectorId) ?: throw IllegalStateException("Secteur de production introuvable")
        // An inactive sector is refused here. A sector deactivated later sends its items to
        // GENERAL at dispatch time.
        require(sector.active) { "Secteur de production inactif" }
        val now = System.currentTimeMillis()
        val value = RestaurantItemProductionRouteEntity("${getLocalOrganizationCode()}::${getLocalSiteCode()}::ITEM-SECTOR::$itemId", getLocalOrganizationCode(), getLocalSiteCode(), itemId, sectorId, now)
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertRestaurantItemProductionRoute(value)
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "RESTAURANT_ITEM_PRODUCTION_ROUTE_SAVED", itemId, "${item.designation} -> ${sector.code} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
            }
        }
    }

    // The scope values are fixed when the flow is created, so a later scope change needs a new
    // flow.
    fun activeRestaurantKitchenTickets(): Flow<List<RestaurantKitchenTicketEntity>> = dao.activeRestaurantKitchenTickets(getLocalOrganizationCode(), getLocalSiteCode())
    fun restaurantKitchenTicketHistory(): Flow<List<RestaurantKitchenTicketEntity>> = dao.restaurantKitchenTicketHistory(getLocalOrganizationCode(), getLocalSiteCode())

    // checkNotNull raises IllegalStateException for an unknown ticket. The lines are read
    // separately, outside any transaction.
    suspend fun restaurantKitchenTicketSnapshot(ticketId: String): RestaurantKitchenTicketSnapshot {
        val ticket = checkNotNull(dao.restaurantKitchenTicketNow(ticketId)) { "Bon de production introuvable" }
        return RestaurantKitchenTicketSnapshot(
            ticket = ticket,
            lines = dao.restaurantKitchenTicketLinesNow(ticketId),
        )
    }

    // Plain-text ticket for printing and preview.
    suspend fun restaurantKitchenTicketText(ticketId: String): String {
        val snapshot = restaurantKitchenTicketSnapshot(ticketId)
        val ticket = snapshot.ticket
        return buildString {
            appendLine("WOLO Lite Â· BON DE PRODUCTION")
            appendLine("Secteur : ${ticket.sectorNameSnapshot}")
            appendLine("Bon : #${ticket.sequenceNumber}")
            appendLine("Commande : ${ticket.orderContextLabel}")
            appendLine("Statut : ${ticket.status}")
            // The note line appears only when the note is not blank.
            if (ticket.note.isNotBlank()) appendLine("Note : ${ticket.note}")
            appendLine("--------------------------------")
            // One line per ticket line, written as quantity x designation.
            snapshot.lines.forEach { line ->
                appendLine("${line.quantity} x ${line.designationSnapshot}")
            }
            appendLine("--------------------------------")
            appendLine("OpÃ©rateur : ${ticket.operatorCode}")
        }
    }

    // Moves a KDS ticket one step along its status chain and audits the change, all inside one
    // locked transaction.
    suspend fun advanceRestaurantKitchenTicket(
        ticketId: String,
        targetStatus: String,
        operatorCode: String,
    ) {
        // Only forward targets are accepted. QUEUED can never be a target, so a ticket is never
        // sent back.
        require(targetStatus in setOf("IN_PROGRESS", "READY", "DELIVERED")) { "Statut KDS invalide" }
        val now = System.currentTimeMillis()
        criticalWriteMutex.withLock {
            db.withTransaction {
                // Read inside the transaction, so the status check and the update see the same
                // row.
                val ticket = checkNotNull(dao.restaurantKitchenTicketNow(ticketId)) { "Bon de production introuvable" }
                // A ticket only moves one step forward: QUEUED -> IN_PROGRESS -> READY -> DELIVERED.
                val allowed = when (ticket.status) {
                    "QUEUED" -> targetStatus == "IN_PROGRESS"
                    "IN_PROGRESS" -> targetStatus == "READY"
                    "READY" -> targetStatus == "DELIVERED"
                    else -> false
                }
                // READY to IN_PROGRESS or QUEUED to READY is refused with
                // IllegalArgumentException, and a DELIVERED ticket allows no further step.
                require(allowed) { "Transition KDS interdite : ${ticket.status} -> $targetStatus" }
                // deliveredAt is now only on the DELIVERED step; the other steps pass 0L.
                dao.updateRestaurantKitchenTicketStatus(
                    id = ticketId,
                    status = targetStatus,
                    now = now,
                    deliveredAt = if (targetStatus == "DELIVERED") now else 0L,
                )
                // The audit row is written in the same transaction, so a rejected or failed
                // transition leaves no audit entry. The ticket id goes in sourceId, and a
                // blank operator is recorded as LOCAL.
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "RESTAURANT_KDS_STATUS_CHANGED",
                        sourceId = ticketId,
                        message = "${ticket.status} -> $targetStatus / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now,
                    ),
                )
            }
        }
    }

    // Sends a Restaurant / Bar order to production. The draft is first saved as the ACTIVE open
    // order, then its new quantities are dispatched, both in one locked transaction.
    suspend fun dispatchRestaurantOrderToProduction(
        draft: OpenOrderDraft,
        operatorCode: String,
    ): RestaurantProductionDispatchResult {
        // Checked before the lock; any other profile raises IllegalArgumentException.
        require(draft.profileCode == "RESTAURANT_BAR") { "Commande Restaurant / Bar requise" }
        return criticalWriteMutex.withLock {
            db.withTransaction {
                // Because persisting comes first in the same transaction, a failure during
                // dispatch also rolls back the draft save.
                persistDraftTx(draft, "ACTIVE", System.currentTimeMillis())
                // Takes its own now value; both timestamps fall within the same transaction.
                dispatchRestaurantOrderToProductionTx(draft, operatorCode, System.currentTimeMillis())
            }
        }
    }

    // Sends the not yet dispatched quantities of an order to the kitchen production sectors:
    // one kitchen ticket per sector, with its lines, an audit event and an outbox event.
    private suspend fun dispatchRestaurantOrderToProductionTx(
        draft: OpenOrderDraft,
        operatorCode: String,
        now: Long
    ): RestaurantProductionDispatchResult {
        // Bootstrapping here guarantees that the configuration and the GENERAL sector exist, even
        // on the site's first production call.
        ensureRestaurantProductionBootstrapTx()
        val config = dao.restaurantProductionConfigNow(getLocalOrganizationCode(), getLocalSiteCode())
            ?: throw IllegalStateException("Configuration production introuvable")
        // With production disabled nothing is written and a zero result is returned;
        // checkoutOpenOrder still goes on with the sale.
        if (!config.productionEnabled) {
            return RestaurantProductionDispatchResult(0, 0, 0, "Production / KDS dÃ©sactivÃ©")
        }

        // Repeated ids become counts: [A, A, B] gives A=2 and B=1.
        val requestedByItem = draft.repeatedItemIds.groupingBy { it }.eachCount()
        if (requestedByItem.isEmpty()) {
            return RestaurantProductionDispatchResult(0, 0, 0, "Commande vide")
        }

        // One batched lookup for all items; a missing item is reported below, item by item.
        val itemMap = dao.itemsByIds(requestedByItem.keys.toList()).associateBy { it.id }
        val sectors = dao.restaurantProductionSectorsNow(getLocalOrganizationCode(), getLocalSiteCode())
        // Sectors are read once and GENERAL is picked by code; without it the whole transaction
        // fails with IllegalStateException.
        val generalSector = sectors.firstOrNull { it.code == "GENERAL" }
            ?: throw IllegalStateException("Secteur GÃ©nÃ©ral introuvable")

        // Local holder for one item: the quantity still to send and the sector it goes to.
        data class DeltaLine(
            val item: CatalogItemEntity,
            val quantity: Int,
            val sector: RestaurantProductionSectorEntity
        )

        // Only the quantity not yet dispatched for each item is sent; items without an active
        // routed sector go to the general sector.
        val pending = requestedByItem.mapNotNull { (itemId, requestedQuantity) ->
            val deltaQuantity = requestedQuantity - dao.restaurantDispatchedQuantityNow(draft.contextKey, itemId)
            // Requested 3 with 2 already dispatched for this order context sends 1. If the order
            // drops to 1, the delta is -1 and the item is skipped, so production tickets are never
            // reduced.
            if (deltaQuantity <= 0) return@mapNotNull null
            // An id with no catalog row aborts the dispatch with IllegalStateException and rolls
            // back every ticket of this call.
            val item = itemMap[itemId] ?: throw IllegalStateException("Article introuvable : $itemId")
            // A route to a missing or inactive sector also falls back to GENERAL.
            val route = dao.restaurantItemProductionRouteNow(itemId)
            val sector = route?.let { dao.restaurantProductionSectorNow(it.sectorId) }
                ?.takeIf { it.active }
                ?: generalSector
            DeltaLine(item = item, quantity = deltaQuantity, sector = sector)
        }
        // Everything is already dispatched: nothing is written and the caller gets a zero result.
        if (pending.isEmpty()) {
            return RestaurantProductionDispatchResult(0, 0, 0, "Aucun nouvel article \u00c3\u00a0 envoyer en production")
        }

        // Ticket numbers continue from the highest sequence the DAO reports; each ticket of this
        // call takes the next number.
        val initialSequence = dao.restaurantKitchenMaxSequenceNow()
        var sequence = initialSequence
        var createdTickets = 0
        var createdLines = 0
        var createdQuantity = 0
        val operatorCodeSafe = operatorCode.ifBlank { "LOCAL" }

        // One ticket per sector. With A routed to CUISINE, B to BAR and C unrouted, three tickets
        // are made, numbered max + 1, max + 2 and max + 3 in grouping order.
        pending.groupBy { it.sector.id }.forEach { (_, lines) ->
            val sector = lines.first().sector
            sequence += 1L
            val ticketId = UUID.randomUUID().toString()
            // The sector code, name, printer and KDS device ids are copied onto the ticket, so
            // later sector edits do not change tickets already queued. Every ticket starts as
            // QUEUED.
            dao.insertRestaurantKitchenTicket(
                RestaurantKitchenTicketEntity(
                    id = ticketId,
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    orderContextKey = draft.contextKey,
                    orderContextLabel = draft.contextLabel,
                    sectorId = sector.id,
                    sectorCodeSnapshot = sector.code,
                    sectorNameSnapshot = sector.name,
                    status = "QUEUED",
                    sequenceNumber = sequence,
                    productionTicketEnabled = config.productionTicketEnabled,
                    printerDeviceIdSnapshot = sector.printerDeviceId,
                    kdsDeviceIdSnapshot = sector.kdsDeviceId,
                    note = draft.note,
                    operatorCode = operatorCodeSafe,
                    createdAtEpochMs = now,
                    updatedAtEpochMs = now,
                    deliveredAtEpochMs = 0L
                )
            )

            // Each line keeps the item's designation at dispatch time and the delta quantity, not
            // the full order quantity.
            val ticketLines = lines.map { line ->
                RestaurantKitchenTicketLineEntity(
                    id = UUID.randomUUID().toString(),
                    ticketId = ticketId,
                    orderContextKey = draft.contextKey,
                    itemId = line.item.id,
                    designationSnapshot = line.item.designation,
                    quantity = line.quantity
                )
            }
            dao.insertRestaurantKitchenTicketLines(ticketLines)

            // Running totals feed the result: two tickets of 3 and 2 units give ticketCount 2 and
            // totalQuantity 5.
            val totalQuantity = ticketLines.sumOf { it.quantity }
            createdTickets += 1
            createdLines += ticketLines.size
            createdQuantity += totalQuantity

            // The audit message holds the order label, the sector code, the quantity and the
            // device ids, which is enough to trace the routing.
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "RESTAURANT_PRODUCTION_DISPATCHED",
                    sourceId = ticketId,
                    message = "${draft.contextLabel} -> ${sector.code} / qty=$totalQuantity / printer=${sector.printerDeviceId} / kds=${sector.kdsDeviceId}",
                    createdAtEpochMs = now
                )
            )
            // The outbox state is LOCAL_ONLY and the idempotency key is PRODUCTION plus the ticket
            // id, so each ticket is one event.
            dao.insertOutbox(
                OutboxEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "RESTAURANT_PRODUCTION_TICKET_CREATED",
                    sourceId = ticketId,
                    idempotencyKey = "PRODUCTION::$ticketId",
                    payloadJson = "{\"ticket_id\":\"$ticketId\",\"order_key\":\"${draft.contextKey}\",\"sector\":\"${sector.code}\",\"quantity\":$totalQuantity}",
                    state = "LOCAL_ONLY",
                    createdAtEpochMs = now
                )
            )
        }

        // The message text is built from the counts for display.
        return RestaurantProductionDispatchResult(
            ticketCount = createdTickets,
            lineCount = createdLines,
            totalQuantity = createdQuantity,
            message = "$createdTickets bon(s) / $createdQuantity article(s) envoyÃ©(s)"
        )
    }

    /**
     * Sales-side reads and writes, all scoped to localOrganizationCode and localSiteCode.
     */
    // Falls back to a default receipt configuration when none is stored for this organization and site.
    suspend fun receiptConfigurationNow(): ReceiptConfigurationEntity =
        dao.receiptConfigurationNow(localOrganizationCode, localSiteCode) ?: run {
            // Used only for the default: the workspace's business name when one is saved,
            // otherwise WOLO.
            val workspace = dao.commercialWorkspaceNow(localOrganizationCode, localSiteCode)
            // This fallback is not stored. Its id matches the id that saveReceiptConfiguration
            // writes, so a later save replaces the same row.
            ReceiptConfigurationEntity(
                "$localOrganizationCode::${localSiteCode}::RECEIPT",
                localOrganizationCode,
                localSiteCode,
                workspace?.businessName ?: "WOLO",
                "",
                "",
                "",
                "",
                "",
                "Merci pour votre achat",
                80,
                "AUTO",
                1,
                false,
                false,
                true,
                true,
                true,
                true,
                true,
                "",
                0L,
            )
        }

    // Validates and stores the single receipt configuration of the scope, trimming the free-text
    // fields.
    suspend fun saveReceiptConfiguration(
        value: ReceiptConfigurationEntity,
        operatorCode: String,
    ) {
        require(value.businessName.isNotBlank()) { "Nom commercial du ticket requis" }
        // Paper width is limited to 57, 58 or 80, and the report font to four modes.
        require(value.paperWidthMm in setOf(57, 58, 80)) { "Largeur ticket invalide" }
        require(value.reportFontMode in setOf("AUTO", "COMPACT", "NORMAL", "LARGE")) {
            "Profil de police rapport invalide"
        }
        // Between one and three copies are allowed.
        require(value.copies in 1..3) { "Nombre de copies invalide" }
        // A blank default printer is allowed. A non-blank one must exist (IllegalStateException
        // otherwise) and be an enabled PRINTER (IllegalArgumentException otherwise).
        if (value.defaultPrinterDeviceId.isNotBlank()) {
            val printer = checkNotNull(dao.hardwareDeviceNow(value.defaultPrinterDeviceId)) {
                "Imprimante par dÃ©faut introuvable"
            }
            require(printer.enabled && printer.deviceType == "PRINTER") {
                "Imprimante par dÃ©faut invalide"
            }
        }
        val now = System.currentTimeMillis()
        // Id, organization and site are overwritten from the scope, so whatever the caller passes,
        // the saved row is this site's single receipt row.
        val next = value.copy(
            id = "$localOrganizationCode::${localSiteCode}::RECEIPT",
            organizationCode = localOrganizationCode,
            siteCode = localSiteCode,
            businessName = value.businessName.trim(),
            addressLine = value.addressLine.trim(),
            phone = value.phone.trim(),
            email = value.email.trim(),
            taxIdLabel = value.taxIdLabel.trim(),
            headerText = value.headerText.trim(),
            footerText = value.footerText.trim(),
            updatedAtEpochMs = now,
        )
        // The configuration and its audit row commit together under the lock.
        criticalWriteMutex.withLock {
            db.withTransaction {
                dao.upsertReceiptConfiguration(next)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "RECEIPT_CONFIGURATION_SAVED",
                        sourceId = next.id,
                        message = "paper=${next.paperWidthMm} / report_font=${next.reportFontMode} / " +
                            "copies=${next.copies} / auto=${next.autoPrintQuickSale} / " +
                            "operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now,
                    ),
                )
            }
        }
    }

    // These DAO flows take no organization or site arguments; the open-order flows filter by
    // profile name only.
    fun recentSales(): Flow<List<SaleEntity>> = dao.recentSales()

    fun pendingOutbox(): Flow<Int> = dao.pendingOutbox()

    fun openOrders(profile: SalesProfile): Flow<List<OpenOrderEntity>> =
        dao.openOrders(profile.name)

    fun activeOpenOrderFlow(profile: SalesProfile): Flow<OpenOrderEntity?> =
        dao.activeOpenOrderFlow(profile.name)

    // Scoped by organization, site and profile; the scope is fixed when the flow is created.
    fun activeBusinessContextFlow(profile: SalesProfile): Flow<ActiveBusinessContextEntity?> =
        dao.activeBusinessContextFlow(
            org = localOrganizationCode,
            site = localSiteCode,
            profile = profile.name,
        )

    // Sets the active business context of a profile. The row id is scope plus profile, so there is
    // at most one context per profile and a new selection replaces it.
    suspend fun selectBusinessContext(
        profile: SalesProfile,
        contextType: String,
        contextRef: String,
        contextLabel: String,
        payloadJson: String,
    ) {
        // Reference and label must not be blank; type and payload are stored as given.
        require(contextRef.isNotBlank()) { "RÃ©fÃ©rence contexte requise" }
        require(contextLabel.isNotBlank()) { "LibellÃ© contexte requis" }
        val now = System.currentTimeMillis()
        // Runs in a transaction without the write lock.
        db.withTransaction {
            val row = ActiveBusinessContextEntity(
                id = "$localOrganizationCode::${localSiteCode}::${profile.name}",
                organizationCode = localOrganizationCode,
                siteCode = localSiteCode,
                profileCode = profile.name,
                contextType = contextType,
                contextRef = contextRef,
                contextLabel = contextLabel,
                payloadJson = payloadJson,
                updatedAtEpochMs = now,
            )
            dao.upsertActiveBusinessContext(row)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "BUSINESS_CONTEXT_SELECTED",
                    sourceId = row.id,
                    message = "${profile.name} / $contextType / $contextLabel",
                    createdAtEpochMs = now,
                ),
            )
        }
    }

    suspend fun clearBusinessContext(profile: SalesProfile) {
        // Read before the transaction, only to decide whether to audit and which label to log.
        val activeContext = dao.activeBusinessContextNow(localOrganizationCode, localSiteCode, profile.name)
        val now = System.currentTimeMillis()
        db.withTransaction {
            // Clearing runs even when nothing was active; the audit row is added only if a context
            // existed.
            dao.clearActiveBusinessContext(localOrganizationCode, localSiteCode, profile.name)
            if (activeContext != null) {
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "BUSINESS_CONTEXT_CLEARED",
                        sourceId = activeContext.id,
                        message = "${profile.name} / ${activeContext.contextLabel}",
                        createdAtEpochMs = now,
                    ),
                )
            }
        }
    }

    // Called on every catalog read, so the inserts run repeatedly. Seeded items that carry a
    // barcode then have it passed to backfillBarcode by id.
    suspend fun ensureSeedData() {
        val seededCatalog = seedCatalog()
        dao.insertCatalog(seededCatalog)
        dao.insertUoms(defaultUoms())
        seededCatalog.forEach { item ->
            item.barcode?.let { barcode -> dao.backfillBarcode(item.id, barcode) }
        }
    }

    suspend fun catalog(profile: SalesProfile): List<CatalogItemEntity> {
        // Seeds before each read, so the seeded items are in place before the profile's catalog is
        // returned.
        ensureSeedData()
        return dao.catalog(profile.name)
    }

    // Raises IllegalStateException through checkNotNull when no open order has this key.
    suspend fun openOrderSnapshot(contextKey: String): OpenOrderSnapshot = db.withTransaction {
        checkNotNull(snapshotTx(contextKey))
    }

    // Returns null when the profile has no active open order; otherwise returns that order's
    // stored snapshot.
    suspend fun activeOpenOrderSnapshot(profile: SalesProfile): OpenOrderSnapshot? = db.withTransaction {
        val active = dao.activeOpenOrder(profile.name) ?: return@withTransaction null
        snapshotTx(active.contextKey)
    }

    suspend fun saveOpenOrderDraft(draft: OpenOrderDraft, status: String = "ACTIVE") {
        // Only ACTIVE and HOLD are valid here. The write and its audit are left to
        // saveOpenOrderDraftAudit, under the lock and the transaction.
        require(status == "ACTIVE" || status == "HOLD") { "Statut commande ouverte invalide" }
        criticalWriteMutex.withLock {
            db.withTransaction {
                saveOpenOrderDraftAudit(status, draft)
            }
        }
    }

    // Parks the current draft, makes the target order active, and copies the target's context onto
    // the profile's business context; everything runs in one locked transaction.
    suspend fun switchOpenOrder(
        profile: SalesProfile,
        currentDraft: OpenOrderDraft,
        target: OpenOrderTarget,
    ): OpenOrderSnapshot {
        // Checked before the lock, so a blank target never parks the current draft.
        require(target.contextKey.isNotBlank()) { "Contexte cible manquant" }
        return criticalWriteMutex.withLock {
            db.withTransaction {
                val now = System.currentTimeMillis()
                // An empty cart or a blank key has nothing worth keeping, so the current order row
                // is deleted instead of held.
                if (currentDraft.repeatedItemIds.isEmpty() || currentDraft.contextKey.isBlank()) {
                    dao.deleteOpenOrder(currentDraft.contextKey)
                } else {
                    // Other orders of the profile are put on hold first, except the target, and
                    // the current draft is then saved as HOLD with its latest lines.
                    dao.holdOtherOpenOrders(profile.name, target.contextKey, now)
                    persistDraftTx(currentDraft, "HOLD", now)
                }
                // When the target has no row nothing is activated. The checkNotNull at the end
                // then throws and the transaction rolls back, including the hold of the current
                // draft.
                dao.openOrder(target.contextKey)?.let { targetEntity ->
                    dao.holdOtherOpenOrders(profile.name, target.contextKey, now)
                    // Holding all the others before activating keeps a single ACTIVE order per
                    // profile.
                    dao.markOpenOrderActive(target.contextKey, now)
                    // Restaurant / Bar orders leave the business context alone; other profiles get
                    // it copied from the target order.
                    if (profile != SalesProfile.RESTAURANT_BAR) {
                        // A contextRef of DEFAULT clears the active context instead of copying it.
                        if (targetEntity.contextRef == "DEFAULT") {
                            dao.clearActiveBusinessContext(
                                localOrganizationCode,
                                localSiteCode,
                                profile.name,
                            )
                        } else {
                            dao.upsertActiveBusinessContext(
                                ActiveBusinessContextEntity(
                                    "$localOrganizationCode::$localSiteCode::${profile.name}",
                                    localOrganizationCode,
                                    localSiteCode,
                                    profile.name,
                                    targetEntity.contextType,
                                    targetEntity.contextRef,
                                    targetEntity.contextLabel,
                                    targetEntity.specializedPayloadJson,
                                    now,
                                )
                            )
                        }
                    }
                }
                // The snapshot is read after the writes, within the same transaction.
                checkNotNull(snapshotTx(target.contextKey))
            }
        }
    }

    // Resumes an existing open order of the same profile, makes it the only active one, and copies
    // its context in the same way as switchOpenOrder.
    suspend fun activateExistingOpenOrder(
        profile: SalesProfile,
        contextKey: String,
    ): OpenOrderSnapshot = criticalWriteMutex.withLock {
        db.withTransaction {
            val now = System.currentTimeMillis()
            val openOrder = checkNotNull(dao.openOrder(contextKey)) { "Commande ouverte introuvable" }
            // An order that belongs to another profile is refused with IllegalArgumentException.
            require(openOrder.profileCode == profile.name) { "Commande ouverte hors profil" }
            dao.holdOtherOpenOrders(profile.name, contextKey, now)
            dao.markOpenOrderActive(contextKey, now)
            // Held orders with no items are removed once the chosen order is active.
            dao.deleteEmptyHeldOrders(profile.name)
            if (profile != SalesProfile.RESTAURANT_BAR) {
                if (openOrder.contextRef == "DEFAULT") {
                    dao.clearActiveBusinessContext(
                        localOrganizationCode,
                        localSiteCode,
                        profile.name,
                    )
                } else {
                    dao.upsertActiveBusinessContext(
                        ActiveBusinessContextEntity(
                            "$localOrganizationCode::$localSiteCode::${profile.name}",
                            localOrganizationCode,
                            localSiteCode,
                            profile.name,
                            openOrder.contextType,
                            openOrder.contextRef,
                            openOrder.contextLabel,
                            openOrder.specializedPayloadJson,
                            now,
                        )
                    )
                }
            }
            // OPEN_ORDER_RESUMED is audited with the order's profile and label.
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "OPEN_ORDER_RESUMED",
                    sourceId = contextKey,
                    message = "${openOrder.profileCode} / ${openOrder.contextLabel}",
                    createdAtEpochMs = now,
                )
            )
            snapshotTx(contextKey) ?: error("Commande ouverte introuvable aprÃ¨s reprise")
        }
    }

    // Checks out an open order: the order is re-read, persisted and committed as a sale inside one
    // transaction under the critical write lock, then the open order is removed and audited.
    suspend fun checkoutOpenOrder(
        profile: SalesProfile,
        draft: OpenOrderDraft,
        paymentMethodId: String?,
        operatorCode: String,
        checkoutOptions: CheckoutOptions,
    ): String {
        // Rejects an empty draft before the lock; the stored lines are checked again inside the
        // transaction.
        require(draft.repeatedItemIds.isNotEmpty()) { "Commande vide" }

        val saleId = criticalWriteMutex.withLock {
            db.withTransaction {
            val now = System.currentTimeMillis()
            // Re-read inside the lock: if another checkout has already finalized and deleted this
            // order, this call fails here and no second sale is made.
            val current = dao.openOrder(draft.contextKey) ?: error("Commande dÃ©jÃ  finalisÃ©e ou introuvable")
            // Stores the caller's latest lines, so the sale is built from what is in the database
            // rather than from memory.
            persistDraftTx(
                draft = draft,
                status = "ACTIVE",
                now = now,
            )

            // Read again after persisting, to pick up the currency, payload, note and the checkout
            // idempotency key that is kept across saves.
            val entity = dao.openOrder(current.contextKey) ?: error("Commande ouverte introuvable")
            // The cart is rebuilt from the stored lines: A with quantity 2 and B with 1 become [A,
            // A, B].
            val snapshot = snapshotTx(draft.contextKey) ?: error("Lignes de commande introuvables")
            require(snapshot.repeatedItemIds.isNotEmpty()) { "Commande vide" }
            // Restaurant / Bar orders send any undispatched quantities to production in the same
            // transaction, before the sale is committed.
            if (profile == SalesProfile.RESTAURANT_BAR) {
                dispatchRestaurantOrderToProductionTx(
                    draft = draft.copy(
                        currency = entity.currency,
                        specializedPayloadJson = entity.specializedPayloadJson,
                        note = entity.note,
                        repeatedItemIds = snapshot.repeatedItemIds,
                    ),
                    operatorCode = operatorCode,
                    now = now,
                )
            }
            // Uses the order's stored idempotency key, so every checkout attempt for this order
            // carries the same key into the sale and its outbox rows.
            val saleId = commitSaleTx(
                profile = profile,
                repeatedItemIds = snapshot.repeatedItemIds,
                currency = entity.currency,
                specializedPayloadJson = entity.specializedPayloadJson,
                checkoutIdempotencyKey = entity.checkoutIdempotencyKey,
                paymentMethodId = paymentMethodId,
                operatorCode = operatorCode,
                checkoutOptions = checkoutOptions,
            )
            // Lines and order are removed in the same transaction, so a committed sale never
            // leaves its open order behind.
            dao.deleteOpenOrderLines(entity.contextKey)
            dao.deleteOpenOrder(entity.contextKey)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "OPEN_ORDER_CHECKED_OUT",
                    sourceId = entity.contextKey,
                    message = "${entity.contextLabel} -> $saleId",
                    createdAtEpochMs = System.currentTimeMillis(),
                ),
            )
            saleId
            }
        }
        // Called after the lock and the transaction have ended, so sync sees committed rows;
        // callback errors are swallowed.
        requestSyncAfterCommittedSale()
        return saleId
    }

    // Direct checkout of a cart without an open order; commitSaleTx then generates a new
    // idempotency key on each call.
    suspend fun checkout(
        profile: SalesProfile,
        repeatedItemIds: List<String>,
        currency: String,
        specializedPayloadJson: String?,
        paymentMethodId: String,
        operatorCode: String,
        checkoutOptions: CheckoutOptions?
    ): String {
        require(repeatedItemIds.isNotEmpty()) { "Panier vide" }
        val saleId = criticalWriteMutex.withLock {
            db.withTransaction {
                commitSaleTx(
                    profile = profile,
                    repeatedItemIds = repeatedItemIds,
                    currency = currency,
                    specializedPayloadJson = specializedPayloadJson,
                    paymentMethodId = paymentMethodId,
                    operatorCode = operatorCode,
                    checkoutOptions = checkoutOptions
                )
            }
        }
        // Same post-commit sync request as for open orders.
        requestSyncAfterCommittedSale()
        return saleId
    }

    private fun requestSyncAfterCommittedSale() {
        // runCatching keeps a failing callback from turning a sale that is already committed into
        // an error for the caller.
        runCatching { onSyncRequired() }
    }

    // Commits one sale inside the caller's transaction: the sale with its lines and payment, the
    // stock movements of tracked products, its FX, context and receipt snapshots, and its audit,
    // outbox and sync rows. Returns the sale id.
    private suspend fun commitSaleTx(
        profile: SalesProfile,
        repeatedItemIds: List<String>,
        currency: String,
        specializedPayloadJson: String?,
        checkoutIdempotencyKey: String = UUID.randomUUID().toString(),
        paymentMethodId: String?,
        operatorCode: String,
        checkoutOptions: CheckoutOptions?,
    ): String {
        // Repeated for direct callers; an empty cart raises IllegalArgumentException before any
        // read.
        require(repeatedItemIds.isNotEmpty()) { "Panier vide" }
        // A null options object means default CheckoutOptions.
        val options = (checkoutOptions ?: CheckoutOptions()).normalized()
        val now = System.currentTimeMillis()
        // A blank operator is recorded as LOCAL on the sale, shift, audit and sync rows.
        val resolvedOperator = operatorCode.ifBlank { "LOCAL" }
        // The quote supplies every amount below, and its item lookup already fails when an id is
        // unknown.
        val quote = buildSaleQuote(repeatedItemIds, currency, options)
        // A blank method id takes the site's default method; an unknown one fails.
        val method = paymentMethodId?.takeIf { it.isNotBlank() }
            ?.let { dao.paymentMethodNow(it) ?: error("Mode de paiement introuvable") }
            ?: defaultPaymentMethod()
            ?: error("Mode de paiement introuvable")
        // An inactive method is refused, even when it is the default.
        require(method.active) { "Mode de paiement inactif" }
        // A blank customer id means an anonymous sale; a non-blank unknown id raises
        // IllegalStateException.
        val customer = options.customerId.takeIf { it.isNotBlank() }
            ?.let { dao.customerNow(it) ?: error("Client introuvable") }
        // A CREDIT method with no customer is refused; other method types allow anonymous sales.
        require(method.methodType != "CREDIT" || customer != null) { "Le crédit exige un client" }
        // The sale is booked on the default register, whose shift is opened if needed.
        val register = ensureDefaultLocalRegisterTx()
        // Opens a shift if none is open, inside the sale's transaction. A sale after the day's Z
        // therefore opens a shift flagged as a reopening.
        ensureOpenRegisterShiftTx(register, resolvedOperator)

        val saleId = UUID.randomUUID().toString()
        // Items needed for the line snapshots. getValue cannot miss, because buildSaleQuote
        // required every id to exist.
        val itemsById = dao.itemsByIds(quote.lines.map { it.itemId }).associateBy { it.id }
        val lines = quote.lines.map { line ->
            val item = itemsById.getValue(line.itemId)
            // unitAmountMinor is the converted unit price, and lineAmountMinor is the line gross
            // after complimentary units and discount. baseStockQuantity uses multiplyExact: an Int
            // overflow throws ArithmeticException and aborts the sale, while 3 packs of 6 base
            // units give 18.
            SaleLineEntity(
                id = UUID.randomUUID().toString(),
                saleId = saleId,
                itemId = line.itemId,
                designation = line.designation,
                quantity = line.quantity,
                unitAmountMinor = line.unitBaseMinor,
                lineAmountMinor = line.grossAmountMinor,
                currency = currency,
                itemType = item.itemType,
                taxId = line.taxId,
                taxNameSnapshot = line.taxName,
                taxRateBps = line.taxRateBps,
                taxAmountMinor = line.taxAmountMinor,
                netAmountMinor = line.netAmountMinor,
                catalogRoleSnapshot = item.catalogRole,
                variantSignatureSnapshot = item.variantSignature,
                sellUomCode = item.sellUomCode,
                baseQuantityPerSaleUnit = item.baseQuantityPerSaleUnit,
                // Items without a separate stock item are counted under their own id.
                stockItemId = item.stockItemId.ifBlank { item.id },
                baseStockQuantity = Math.multiplyExact(line.quantity, item.baseQuantityPerSaleUnit),
                discountMinor = line.discountMinor,
                complimentaryQuantity = line.complimentaryQuantity,
                promotionCodeSnapshot = options.promotionCode,
            )
        }

        // Only stock-tracked products move stock, from the default location; several lines of one
        // stock item are summed before the availability check.
        val location = ensureDefaultInventoryLocationTx()
        // Lines on one stock item add up: a 6-unit pack sold twice plus 3 single units of the same
        // stock item give one entry of 15. Services, untracked products and zero totals are left
        // out.
        val stockQuantities = lines
            .filter { line -> itemsById.getValue(line.itemId).let { it.itemType == "PRODUCT" && it.stockTracked } }
            .groupBy { it.stockItemId }
            .mapValues { (_, rows) -> rows.sumOf { it.baseStockQuantity } }
            .filterValues { it > 0 }
        // allowOutOfStock skips the availability check, and the movements are written anyway.
        if (!options.allowOutOfStock) {
            stockQuantities.forEach { (stockItemId, quantity) ->
                val available = dao.inventoryQuantityNow(stockItemId, location.id)
                // Availability is read at the default location only. A shortfall raises
                // IllegalArgumentException and no part of the sale is written.
                require(available >= quantity) { "Stock insuffisant pour $stockItemId: disponible=$available" }
            }
        }

        // totalMinor is the quote's gross, netTotalMinor is its net plus extra charges, and
        // subtotalMinor is the gross before discounts plus extras. Customer fields are snapshots
        // and are empty for anonymous sales.
        val sale = SaleEntity(
            id = saleId,
            idempotencyKey = checkoutIdempotencyKey,
            profileCode = profile.name,
            organizationCode = localOrganizationCode,
            siteCode = localSiteCode,
            operatorCode = resolvedOperator,
            currency = currency,
            totalMinor = quote.grossTotalMinor,
            netTotalMinor = quote.netTotalMinor,
            taxTotalMinor = quote.taxTotalMinor,
            paymentMethodCode = method.code,
            paymentAccountId = method.accountId,
            fxSnapshot = LocalFx.rateSnapshot(currency),
            createdAtEpochMs = now,
            subtotalMinor = quote.subtotalMinor,
            discountTotalMinor = quote.discountTotalMinor,
            checkoutMode = options.mode,
            discountType = options.discountType,
            discountValue = options.discountValue,
            promotionCode = options.promotionCode,
            customerId = customer?.id.orEmpty(),
            customerNameSnapshot = customer?.name.orEmpty(),
            customerPhoneSnapshot = customer?.phone.orEmpty(),
            customerEmailSnapshot = customer?.email.orEmpty(),
            registerCode = register.code,
        )
        // Sale, lines and payment are inserted in the caller's transaction; a single payment
        // covers the full total with the chosen method.
        dao.insertSale(sale)
        dao.insertLines(lines)
        dao.insertPayment(PaymentEntity(UUID.randomUUID().toString(), saleId, method.code, sale.totalMinor, currency, method.accountId, method.id))
        if (stockQuantities.isNotEmpty()) {
            // One movement per stock item with a negative signed quantity: 15 units become
            // quantity 15 with signed quantity -15 at the default location.
            dao.insertStock(stockQuantities.map { (stockItemId, quantity) ->
                StockMovementEntity(UUID.randomUUID().toString(), saleId, stockItemId, "VENTE", quantity, now, "SALE", saleId, location.id, -quantity)
            })
        }
        // The FX snapshot stored on the sale is also kept as its own row.
        dao.insertFx(FxRateSnapshotEntity(UUID.randomUUID().toString(), saleId, currency, sale.fxSnapshot, now))
        // The specialized context is stored only when its JSON is not blank.
        specializedPayloadJson?.takeIf { it.isNotBlank() }?.let {
            dao.insertContext(SpecializedContextEntity(UUID.randomUUID().toString(), saleId, profile.name, it))
        }
        // The receipt text is frozen with the sale, under the id saleReceiptText reads back.
        dao.upsertSaleReceiptSnapshot(
            SaleReceiptSnapshotEntity("RECEIPT::$saleId", saleId, buildReceiptText(sale, lines, method, receiptConfigurationNow()), now)
        )
        // The audit message shows the formatted total, the method, the register and the operator.
        dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "SALE_COMMITTED", saleId, "${profile.name} / ${LocalFx.format(sale.totalMinor, currency)} / ${method.code} / register=${register.code} / operator=$resolvedOperator", now))
        // Built with org.json, so every value is escaped. The lines come from
        // merchantSyncLinesJson and are parsed back into an array, so they nest as JSON instead of
        // a quoted string.
        val payload = JSONObject()
            .put("schema", "wolo-sale/1")
            .put("sale_id", saleId)
            .put("idempotency_key", checkoutIdempotencyKey)
            .put("organization_id", sale.organizationCode)
            .put("site_id", sale.siteCode)
            .put("register_code", sale.registerCode)
            .put("profile", sale.profileCode)
            .put("currency", currency)
            .put("subtotal_minor", sale.subtotalMinor)
            .put("discount_minor", sale.discountTotalMinor)
            .put("tax_minor", sale.taxTotalMinor)
            .put("total_minor", sale.totalMinor)
            .put("payment_method", method.code)
            .put("payment_account_id", method.accountId)
            .put("customer_id", sale.customerId)
            .put("operator_code", resolvedOperator)
            .put("created_at_epoch_ms", now)
            .put("lines", JSONArray(merchantSyncLinesJson(lines)))
            .toString()
        // The outbox row is keyed by the checkout idempotency key, the same key that is stored on
        // the sale.
        dao.insertOutbox(OutboxEventEntity(UUID.randomUUID().toString(), "SALE_COMMITTED", saleId, checkoutIdempotencyKey, payload, createdAtEpochMs = now))
        // The sync operation id is SALE plus the sale id; the operation is queued as PENDING with
        // the payload and its SHA-256 digest.
        dao.insertSyncOutbox(SyncOutboxOperationEntity("SALE::$saleId", "SALE", saleId, "APPEND", sale.organizationCode, sale.siteCode, resolvedOperator, null, now, 1, payload, sha256Hex(payload), "PENDING", 0, 0L, "", 0L, "", "", "", "", now, now))
        return saleId
    }

    // Writes a draft as the open order of its context key and replaces all of its lines; it must
    // run inside the caller's transaction.
    internal suspend fun persistDraftTx(
        draft: OpenOrderDraft,
        status: String,
        now: Long
    ) {
        // An empty held draft without a note is dropped entirely.
        if (status == "HOLD" && draft.repeatedItemIds.isEmpty() && draft.note.isBlank()) {
            dao.deleteOpenOrderLines(draft.contextKey)
            dao.deleteOpenOrder(draft.contextKey)
            return
        }
        // Lines are stored as counts per item.
        val requestedCounts = draft.repeatedItemIds.groupingBy { it }.eachCount()
        val itemsById = if (requestedCounts.isEmpty()) {
            emptyMap()
        } else {
            dao.itemsByIds(requestedCounts.keys.toList()).associateBy { it.id }
        }
        // Every item must exist; three distinct ids with only two found raise
        // IllegalArgumentException.
        require(itemsById.size == requestedCounts.size) { "Article commande ouverte introuvable" }
        // The estimated total uses default options, so discounts and complimentary items chosen at
        // checkout are not reflected.
        val estimatedTotal = if (draft.repeatedItemIds.isEmpty()) {
            0L
        } else {
            buildSaleQuote(
                repeatedItemIds = draft.repeatedItemIds,
                currency = draft.currency
            ).grossTotalMinor
        }
        // The existing row supplies the idempotency key and the creation time, so both stay fixed
        // for the life of the order.
        val existing = dao.openOrder(draft.contextKey)
        dao.upsertOpenOrder(
            OpenOrderEntity(
                contextKey = draft.contextKey,
                profileCode = draft.profileCode,
                contextType = draft.contextType,
                contextRef = draft.contextRef,
                contextLabel = draft.contextLabel,
                status = status,
                currency = draft.currency,
                totalMinor = estimatedTotal,
                itemCount = draft.repeatedItemIds.size,
                specializedPayloadJson = draft.specializedPayloadJson,
                note = draft.note,
                checkoutIdempotencyKey = existing?.checkoutIdempotencyKey ?: UUID.randomUUID().toString(),
                createdAtEpochMs = existing?.createdAtEpochMs ?: now,
                updatedAtEpochMs = now
            )
        )
        // Lines are replaced in full: all are deleted and the current counts are inserted.
        dao.deleteOpenOrderLines(draft.contextKey)

        // A line id is the context key plus the item id, one line per item: [A, A, B] gives A with
        // quantity 2 and B with 1.
        val lineRows = requestedCounts.map { (itemId, quantity) ->
            OpenOrderLineEntity(
                id = "${draft.contextKey}::$itemId",
                orderId = draft.contextKey,
                itemId = itemId,
                quantity = quantity
            )
        }
        // An empty cart, either an ACTIVE draft or a HOLD draft with a note, keeps the order row
        // with no lines.
        if (lineRows.isNotEmpty()) dao.upsertOpenOrderLines(lineRows)
    }

    // Returns null when the order does not exist. Callers run it inside a transaction so that the
    // order and its lines are read together.
    suspend fun snapshotTx(contextKey: String): OpenOrderSnapshot? {
        val order = dao.openOrder(contextKey) ?: return null
        // Expands counts back into repeated ids, grouped per item, so the original interleaving of
        // the cart is not kept. A negative quantity yields no entries.
        val cart = dao.openOrderLines(contextKey).flatMap { line -> List(line.quantity.coerceAtLeast(0)) { line.itemId } }
        return OpenOrderSnapshot(order, cart)
    }
    // Quote with default options for display; an empty cart raises IllegalArgumentException.
    suspend fun saleQuote(repeatedItemIds: List<String>, currency: String): SaleQuote {
        require(repeatedItemIds.isNotEmpty()) { "Panier vide" }
        val normalizedOptions = CheckoutOptions()
        return buildSaleQuote(repeatedItemIds, currency, normalizedOptions)
    }

    // Quote with the caller's checkout options, after normalization.
    suspend fun saleQuoteWithOptions(repeatedItemIds: List<String>, currency: String, checkoutOptions: CheckoutOptions): SaleQuote {
        require(repeatedItemIds.isNotEmpty()) { "Panier vide" }
        val normalizedOptions = checkoutOptions.normalized()
        return buildSaleQuote(repeatedItemIds, currency, normalizedOptions)
    }

    // Seeds the default methods when the scope has none, then prefers the one flagged as default
    // and falls back to the first. Returns null only if the list is still empty.
    suspend fun defaultPaymentMethod(): PaymentMethodEntity? {
        ensurePaymentBootstrapTx()
        val methods = dao.paymentMethodsNow(getLocalOrganizationCode(), getLocalSiteCode())
        return methods.firstOrNull { it.isDefault } ?: methods.firstOrNull()
    }

    // Seeds the default financial accounts and payment methods when the local site has no payment method yet.
    private suspend fun ensurePaymentBootstrapTx() {
        // Seeding is decided only by whether any payment method exists; accounts are not checked
        // separately.
        val existing = dao.paymentMethodsNow(getLocalOrganizationCode(), getLocalSiteCode())
        if (existing.isNotEmpty()) return
        val now = System.currentTimeMillis()
        // Scope suffix added to every seeded id, so each organization and site gets its own set.
        val scope = "${getLocalOrganizationCode()}::${getLocalSiteCode()}"
        // Four accounts; only the cash account is created as default.
        listOf(
            FinancialAccountEntity("ACC-CASH-LOCAL::$scope", getLocalOrganizationCode(), getLocalSiteCode(), "CAISSE", "Caisse locale", "RECEIPT", "MULTI", true, true, now),
            FinancialAccountEntity("ACC-MOBILE-LOCAL::$scope", getLocalOrganizationCode(), getLocalSiteCode(), "MOBILE", "Mobile Money local", "MOBILE", "MULTI", false, true, now),
            FinancialAccountEntity("ACC-CARD-LOCAL::$scope", getLocalOrganizationCode(), getLocalSiteCode(), "CARTE", "Encaissements carte", "BANK", "MULTI", false, true, now),
            FinancialAccountEntity("ACC-CREDIT-LOCAL::$scope", getLocalOrganizationCode(), getLocalSiteCode(), "CLIENTS", "CrÃ©ances clients", "RECEIVABLE", "MULTI", false, true, now)
        ).forEach { dao.upsertFinancialAccount(it) }
        // Four methods, each linked to its matching account by id; only cash is the default
        // method.
        listOf(
            PaymentMethodEntity("PM-CASH-LOCAL::$scope", getLocalOrganizationCode(), getLocalSiteCode(), "CASH", "EspÃ¨ces", "CASH", "ACC-CASH-LOCAL::$scope", true, true, now),
            PaymentMethodEntity("PM-MOBILE-LOCAL::$scope", getLocalOrganizationCode(), getLocalSiteCode(), "MOBILE", "Mobile Money", "MOBILE", "ACC-MOBILE-LOCAL::$scope", false, true, now),
            PaymentMethodEntity("PM-CARD-LOCAL::$scope", getLocalOrganizationCode(), getLocalSiteCode(), "CARD", "Carte", "CARD", "ACC-CARD-LOCAL::$scope", false, true, now),
            PaymentMethodEntity("PM-CREDIT-LOCAL::$scope", getLocalOrganizationCode(), getLocalSiteCode(), "CREDIT", "CrÃ©dit client", "CREDIT", "ACC-CREDIT-LOCAL::$scope", false, true, now)
        ).forEach { dao.upsertPaymentMethod(it) }
    }

    suspend fun paymentMethodsNow(): List<PaymentMethodEntity> {
        ensurePaymentBootstrapTx()
        return dao.paymentMethodsNow(getLocalOrganizationCode(), getLocalSiteCode())
    }

    // Creates or updates a payment method linked to an active financial account of the scope.
    suspend fun savePaymentMethod(
        id: String?,
        code: String,
        name: String,
        methodType: String,
        accountId: String,
        isDefault: Boolean,
    ): String {
        require(code.isNotBlank()) { "Code mode de paiement requis" }
        require(name.isNotBlank()) { "Nom mode de paiement requis" }
        // The method type is limited to this set; an unknown type raises IllegalArgumentException.
        require(methodType in setOf("CASH", "MOBILE", "CARD", "BANK", "CREDIT", "OTHER")) { "Type de paiement invalide" }
        require(accountId.isNotBlank()) { "Compte financier requis" }
        // The account is searched in the scope's own list, so an account of another site counts as
        // not found.
        val account = dao.financialAccountsNow(getLocalOrganizationCode(), getLocalSiteCode())
            .firstOrNull { it.id == accountId }
            ?: error("Compte financier introuvable")
        require(account.active) { "Compte financier inactif" }
        val now = System.currentTimeMillis()
        // A given id is kept even if no such method exists. createdAt is set to now on every save,
        // and active is forced to true.
        val method = PaymentMethodEntity(
            id = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            code = code.trim().uppercase(Locale.ROOT),
            name = name.trim(),
            methodType = methodType,
            accountId = accountId,
            isDefault = isDefault,
            active = true,
            createdAtEpochMs = now,
        )
        db.withTransaction {
            // Clearing other defaults before the upsert, in the same transaction, leaves a single
            // default method per scope.
            if (isDefault) {
                dao.clearDefaultPaymentMethods(method.organizationCode, method.siteCode)
            }
            dao.upsertPaymentMethod(method)
        }
        return method.id
    }

    suspend fun deactivatePaymentMethod(id: String) {
        // The soft delete and its audit entry are written in one transaction.
        db.withTransaction {
            // There is no existence check; an unknown id still produces an audit row.
            dao.deactivatePaymentMethod(id)
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    "PAYMENT_METHOD_DEACTIVATED",
                    id,
                    "soft-delete",
                    System.currentTimeMillis()
                )
            )
        }
    }

    // Builds the permission set of a user. Returns null for a blank id, an unknown or inactive
    // user, or an unknown or inactive role.
    suspend fun localPermissionContext(userId: String): LocalPermissionContext? {
        if (userId.isBlank()) return null
        val user = dao.localUserNow(userId) ?: return null
        if (!user.active) return null
        val role = dao.localRoleNow(user.roleId) ?: return null
        if (!role.active) return null
        // The CSV is split, trimmed, uppercased and deduplicated: ' sale_void,ALL, ,ALL' becomes
        // {SALE_VOID, ALL}.
        val permissions = role.permissionsCsv
            .split(",")
            .map { it.trim().uppercase() }
            .filter { it.isNotBlank() }
            .toSet()
        return LocalPermissionContext(
            userId = user.id,
            username = user.username,
            displayName = user.displayName,
            roleId = role.id,
            roleName = role.name,
            permissions = permissions
        )
    }

    // Prices a cart. It converts unit prices, applies tax, takes off at most one complimentary
    // unit per item, applies a percent or fixed discount, and splits each discounted gross back
    // into net and tax.
    private suspend fun buildSaleQuote(
        repeatedItemIds: List<String>,
        currency: String,
        checkoutOptions: CheckoutOptions = CheckoutOptions()
    ): SaleQuote {
        val options = checkoutOptions.normalized()
        // Quantities per item: [A, A, B] gives A=2 and B=1.
        val qtyByItemId = repeatedItemIds.groupingBy { it }.eachCount()
        val itemsById = dao.itemsByIds(qtyByItemId.keys.toList()).associateBy { it.id }
        // Every id must resolve; one unknown item raises IllegalArgumentException.
        require(itemsById.size == qtyByItemId.size) { "Article local introuvable" }
        // Only non-blank tax ids are fetched, each one once.
        val taxIds = itemsById.values.map { it.taxId }.filter { it.isNotBlank() }.distinct()
        val taxesById = if (taxIds.isEmpty()) {
            emptyMap<String, TaxDefinitionEntity>()
        } else {
            dao.taxesByIds(taxIds).associateBy { it.id }
        }

        // Amounts of one item before discounts; remainingGrossMinor is what is left to bill
        // once the complimentary unit is taken off.
        data class Basis(
            val item: CatalogItemEntity,
            val qty: Int,
            val unitMinor: Long,
            val originalNetMinor: Long,
            val originalTaxMinor: Long,
            val originalGrossMinor: Long,
            val taxId: String,
            val taxName: String,
            val taxRateBps: Int,
            val taxPriceMode: String,
            val complimentaryQty: Int,
            val complimentaryGrossMinor: Long,
            val remainingGrossMinor: Long
        )

        val basis = qtyByItemId.map { (itemId, qty) ->
            val item = itemsById.getValue(itemId)
            /**
             * Prices are held in USD cents and converted once per item into the sale currency.
             */
            val unitMinor = LocalFx.fromUsdCents(item.baseUsdCents, currency)
            /**
             * An inactive or unknown tax counts as no tax, so the rate becomes 0.
             */
            val tax = taxesById[item.taxId]?.takeIf { it.active }
            val taxRateBps = tax?.rateBps ?: 0

            // Net, tax and gross of an amount, read as tax-inclusive or tax-exclusive by the tax's price mode.
            fun amountsFor(amountMinor: Long): Triple<Long, Long, Long> {
                if (taxRateBps > 0 && tax != null) {
                    if (tax.priceMode == "INCLUSIVE") {
                        // Tax-inclusive price: 1180 at 1800 bps gives tax 1180 * 1800 / 11800 =
                        // 180 and net 1000.
                        val taxMinor = roundDivide(amountMinor * taxRateBps, taxRateBps + 10_000L)
                        return Triple(amountMinor - taxMinor, taxMinor, amountMinor)
                    }
                    // Tax-exclusive price: 1000 at 1800 bps adds 180, for a gross of 1180.
                    val taxMinor = roundDivide(taxRateBps * amountMinor, 10_000L)
                    return Triple(amountMinor, taxMinor, amountMinor + taxMinor)
                }
                // With a zero rate or no tax, net and gross are equal.
                return Triple(amountMinor, 0L, amountMinor)
            }

            /**
             * Tax is computed on the whole line, not per unit, so rounding happens once per line;
             * multiplyExact throws on overflow.
             */
            val (originalNet, originalTax, originalGross) = amountsFor(Math.multiplyExact(unitMinor, qty.toLong()))
            /**
             * Gross of one unit, used to price the complimentary unit.
             */
            val unitGross = amountsFor(unitMinor).third
            /**
             * At most one complimentary unit per item, however many units are in the cart.
             */
            val complimentaryQty = if (item.id in options.complimentaryItemIds && qty > 0) 1 else 0
            /**
             * Capped at the line's gross, since rounding on a whole line can come out below the
             * unit gross.
             */
            val complimentaryGross = Math.multiplyExact(unitGross, complimentaryQty.toLong())
                .coerceAtMost(originalGross)
            Basis(
                item = item,
                qty = qty,
                unitMinor = unitMinor,
                originalNetMinor = originalNet,
                originalTaxMinor = originalTax,
                originalGrossMinor = originalGross,
                taxId = tax?.id.orEmpty(),
                taxName = tax?.name.orEmpty(),
                taxRateBps = taxRateBps,
                taxPriceMode = tax?.priceMode.orEmpty(),
                complimentaryQty = complimentaryQty,
                complimentaryGrossMinor = complimentaryGross,
                remainingGrossMinor = (originalGross - complimentaryGross).coerceAtLeast(0L)
            )
        }

        // Gross still billable after complimentary units; this is the base for a fixed discount.
        val totalBillableGross = basis.sumOf { it.remainingGrossMinor }
        // A fixed discount larger than the bill is capped; a percent discount is worked out per
        // line below.
        val requestedDiscount = if (options.discountType == "FIXED") {
            options.discountValue.coerceAtMost(totalBillableGross)
        } else {
            0L
        }

        var remainingDiscount = requestedDiscount
        var remainingGross = totalBillableGross
        // Percent discount values are basis points: 1000 on a line of 2500 takes off 250, capped
        // at the line's gross.
        val lines = basis.mapIndexed { index, row ->
            val discount = when (options.discountType) {
                "PERCENT" -> roundDivide(row.remainingGrossMinor * options.discountValue, 10_000L)
                    .coerceAtMost(row.remainingGrossMinor)
                // A fixed discount is spread in proportion to each line; the last line takes what is left.
                "FIXED" -> if (remainingDiscount > 0L && row.remainingGrossMinor > 0L) {
                    // The last line, or a line whose gross covers all the gross still left, takes
                    // the whole remaining discount, so rounding leaves nothing over.
                    if (index == basis.lastIndex || remainingGross <= row.remainingGrossMinor) {
                        remainingDiscount.coerceAtMost(row.remainingGrossMinor)
                    } else {
                        // Earlier lines get their share in proportion: 300 over lines of 1000 and
                        // 2000 gives 300 * 1000 / 3000 = 100 here, and the last line then takes
                        // the remaining 200.
                        roundDivide(requestedDiscount * row.remainingGrossMinor, totalBillableGross.coerceAtLeast(1L))
                            .coerceAtMost(row.remainingGrossMinor)
                            .coerceAtMost(remainingDiscount)
                    }
                } else {
                    // A line with no billable gross, or with no discount left to give, gets
                    // nothing.
                    0L
                }
                else -> 0L
            }
            // Running totals matter only for FIXED; they track how much discount and gross remain
            // for later lines.
            if (options.discountType == "FIXED") {
                remainingDiscount -= discount
                remainingGross -= row.remainingGrossMinor
            }
            // Gross after complimentary units and discount, never below zero.
            val netGross = (row.originalGrossMinor - row.complimentaryGrossMinor - discount).coerceAtLeast(0L)
            // The tax is taken back out of the discounted gross.
            val split = if (row.taxRateBps <= 0) {
                Triple(netGross, 0L, netGross)
            } else {
                // The discounted gross is treated as tax-inclusive in both price modes: 1180 at
                // 1800 bps splits into net 1180 * 10000 / 11800 = 1000 and tax 180.
                val net = roundDivide(netGross * 10_000L, 10_000L + row.taxRateBps)
                Triple(net, netGross - net, netGross)
            }
            // discountMinor also counts the complimentary unit: 3 units at 500 with one free and
            // 10 % off give netGross 900 and discountMinor 600.
            SaleQuoteLine(
                itemId = row.item.id,
                designation = row.item.designation,
                quantity = row.qty,
                currency = currency,
                unitBaseMinor = row.unitMinor,
                netAmountMinor = split.first,
                taxAmountMinor = split.second,
                grossAmountMinor = split.third,
                taxId = row.taxId,
                taxName = row.taxName,
                taxRateBps = row.taxRateBps,
                taxPriceMode = row.taxPriceMode,
                discountMinor = (row.originalGrossMinor - netGross).coerceAtLeast(0L),
                complimentaryQuantity = row.complimentaryQty
            )
        }
        // Extra charges are added untaxed to the totals and are not spread over lines.
        val extraChargesTotal = options.extraCharges.sumOf { it.amountMinor }
        // Original gross plus extras becomes the quote's subtotalMinor, while net plus extras (the
        // local subtotalMinor below) becomes netTotalMinor.
        val grossWithExtras = basis.sumOf { it.originalGrossMinor } + extraChargesTotal
        val totalMinor = lines.sumOf { it.grossAmountMinor } + extraChargesTotal
        val subtotalMinor = lines.sumOf { it.netAmountMinor } + extraChargesTotal
        val taxAmountMinor = lines.sumOf { it.taxAmountMinor }
        // discountTotalMinor is the original gross minus the final line gross, so complimentary
        // value is included and extras are not; the tax total is summed from the lines.
        return SaleQuote(
            lines = lines,
            netTotalMinor = subtotalMinor,
            taxTotalMinor = taxAmountMinor,
            grossTotalMinor = totalMinor,
            currency = currency,
            subtotalMinor = grossWithExtras,
            discountTotalMinor = (basis.sumOf { it.originalGrossMinor } - lines.sumOf { it.grossAmountMinor })
                .coerceAtLeast(0L)
        )
    }

    // Rounds halves up for a non-negative numerator: 5 / 2 gives 3 and 4 / 3 gives 1. A zero or
    // negative denominator returns 0 instead of throwing.
    private fun roundDivide(numerator: Long, denominator: Long): Long {
        if (denominator <= 0L) return 0L
        return (numerator + denominator / 2L) / denominator
    }

    /**
     * Builds the offline integrity report: checks each day closure's hash and counts the orphan
     * and mismatch records found by the DAO.
     */
    suspend fun offlineIntegrityReport(): OfflineIntegrityReport {
        // Each closure's hash is recomputed from its stored rows, and any closure that no longer
        // matches counts as a mismatch. This makes several reads per closure.
        val immutableHashMismatchCount = dao.immutableDayClosuresNow(localOrganizationCode, localSiteCode)
            .count { !verifyImmutableDayClosureHash(it.id) }
        // The other counters come straight from DAO queries; only the hash check is computed here.
        return OfflineIntegrityReport(
            orphanSaleLines = dao.orphanSaleLineCount(),
            orphanPayments = dao.orphanPaymentCount(),
            orphanSaleStockMovements = dao.orphanSaleStockMovementCount(),
            orphanSpecializedContexts = dao.orphanSpecializedContextCount(),
            orphanFxSnapshots = dao.orphanFxSnapshotCount(),
            orphanSaleOutbox = dao.orphanSaleOutboxCount(),
            orphanOpenOrderLines = dao.orphanOpenOrderLineCount(),
            profilesWithMultipleActiveOrders = dao.profileWithMultipleActiveOrdersCount(),
            invalidOpenOrderStatuses = dao.invalidOpenOrderStatusCount(),
            grossTotalMismatches = dao.grossTotalMismatchCount(),
            netTotalMismatches = dao.netTotalMismatchCount(),
            taxTotalMismatches = dao.taxTotalMismatchCount(),
            paymentTotalMismatches = dao.paymentTotalMismatchCount(),
            salesMissingFxSnapshot = dao.saleMissingFxSnapshotCount(),
            nonStandardSalesMissingContext = dao.nonStandardSaleMissingContextCount(),
            serviceSaleStockMovements = dao.serviceSaleStockMovementCount(),
            duplicateSaleIdempotency = dao.duplicateSaleIdempotencyCount(),
            duplicateSaleOutboxIdempotency = dao.duplicateSaleOutboxIdempotencyCount(),
            emptyOutboxPayloads = dao.emptyOutboxPayloadCount(),
            stockMovementsUnknownLocation = dao.stockMovementUnknownLocationCount(),
            orphanInventoryTransferLines = dao.orphanInventoryTransferLineCount(),
            invalidInventoryTransferStatuses = dao.invalidInventoryTransferStatusCount(),
            receivedTransferImbalances = dao.receivedTransferImbalanceCount(),
            invalidCheckoutModes = dao.invalidCheckoutModeCount(),
            invalidSaleDiscountMath = dao.invalidSaleDiscountMathCount(),
            invalidLineDiscounts = dao.invalidLineDiscountCount(),
            invalidImmutableDayClosureStatuses = dao.invalidImmutableDayClosureStatusCount(),
            orphanDayClosureCurrencyTotals = dao.orphanDayClosureCurrencyTotalCount(),
            orphanDayClosurePaymentTotals = dao.orphanDayClosurePaymentTotalCount(),
            orphanDayClosureTaxTotals = dao.orphanDayClosureTaxTotalCount(),
            orphanDayClosureAdjustments = dao.orphanDayClosureAdjustmentCount(),
            immutableDayClosureHashMismatches = immutableHashMismatchCount,
            checkedAtEpochMs = System.currentTimeMillis(),
        )
    }

    // Receipt text of a sale: the frozen snapshot when one exists, otherwise a text built now and
    // stored, so later calls return the same text.
    suspend fun saleReceiptText(saleId: String): String {
        val existing = dao.saleReceiptSnapshotNow(saleId)
        if (existing != null) return existing.receiptText
        // The sale and its payment must both exist; a missing one raises IllegalStateException.
        val sale = dao.saleNow(saleId)
            ?: throw IllegalStateException("Vente introuvable")
        val lines = dao.saleLinesNow(saleId)
        val oldPayment = dao.salePaymentNow(saleId)
            ?: throw IllegalStateException("Paiement de la vente introuvable")
        // The method row is looked up by the id stored on the payment. When that id is blank or
        // the row is gone, a PaymentMethodEntity is built from the payment's mode and account,
        // with LEGACY labels when the mode is blank.
        val paymentMethod = oldPayment.paymentMethodId.takeIf { it.isNotBlank() }?.let {
            dao.paymentMethodNow(it)
        } ?: PaymentMethodEntity(
            id = oldPayment.paymentMethodId.ifBlank { "LEGACY-${sale.id}" },
            organizationCode = sale.organizationCode,
            siteCode = sale.siteCode,
            code = oldPayment.mode.ifBlank { "LEGACY" },
            name = oldPayment.mode.ifBlank { "Paiement historique" },
            methodType = oldPayment.mode.ifBlank { "OTHER" },
            accountId = oldPayment.accountId,
            createdAtEpochMs = sale.createdAtEpochMs
        )
        // The current receipt configuration is used, so a rebuilt receipt shows today's header and
        // options rather than those in force at sale time.
        val configuration = receiptConfigurationNow()
        val receiptText = buildReceiptText(sale, lines, paymentMethod, configuration)
        // Stored under the same RECEIPT id that commitSaleTx uses, so the next call finds it and
        // returns early.
        dao.upsertSaleReceiptSnapshot(
            SaleReceiptSnapshotEntity(
                id = "RECEIPT::$saleId",
                saleId = saleId,
                receiptText = receiptText,
                createdAtEpochMs = System.currentTimeMillis()
            )
        )
        // Audits that the snapshot was generated on first access rather than at checkout.
        dao.insertAudit(
            AuditEventEntity(
                id = UUID.randomUUID().toString(),
                eventType = "LEGACY_RECEIPT_SNAPSHOT_GENERATED",
                sourceId = saleId,
                message = "generated_on_first_document_access",
                createdAtEpochMs = System.currentTimeMillis()
            )
        )
        return receiptText
    }

    // Cancelled sale ids as a set, for fast membership tests.
    suspend fun cancelledSaleIdsNow(): Set<String> =
        dao.cancelledSaleIdsNow().toSet()

    suspend fun controlReportingConfigNow(): ControlReportingConfigEntity? =
        dao.controlReportingConfigNow(localOrganizationCode, localSiteCode)

    // Saves the control e-mail and daily report settings, audits the change and queues a sync
    // operation, all in one transaction.
    suspend fun saveControlReportingConfig(
        controlEmail: String,
        cancellationNotificationEnabled: Boolean,
        dailyReportEnabled: Boolean,
        dailyReportLocalTime: String,
        timezoneId: String,
        operatorCode: String,
        permissionTokens: Set<String>?
    ) {
        // Null tokens, or a set without ALL or CONTROL_REPORT_CONFIG, raise
        // IllegalArgumentException before anything else.
        require(
            permissionTokens != null &&
                (permissionTokens.contains("ALL") || permissionTokens.contains("CONTROL_REPORT_CONFIG"))
        ) {
            "Permission CONTROL_REPORT_CONFIG requise"
        }

        val normalizedEmail = controlEmail.trim()
        require(normalizedEmail.contains("@") && normalizedEmail.substringAfter("@").contains(".")) {
            "Adresse e-mail de contr\u00c3\u00b4le invalide"
        }
        // 24-hour HH:mm with leading zeros: 07:30 and 23:59 pass, while 7:30 and 24:00 fail.
        require(Regex("^(?:[01]\\d|2[0-3]):[0-5]\\d$").matches(dailyReportLocalTime)) {
            "Heure attendue au format HH:mm"
        }
        // The timezone id is checked only for blankness, not against known zones.
        require(timezoneId.isNotBlank()) { "Fuseau horaire requis" }

        val now = System.currentTimeMillis()
        // The configuration id is organization plus site, so there is one row per scope.
        val configId = getLocalOrganizationCode() + "::" + getLocalSiteCode()
        val entity = ControlReportingConfigEntity(
            configId,
            getLocalOrganizationCode(),
            getLocalSiteCode(),
            true,
            normalizedEmail,
            cancellationNotificationEnabled,
            dailyReportEnabled,
            dailyReportLocalTime,
            timezoneId,
            operatorCode.ifBlank { "LOCAL" },
            now,
            "LOCAL_PENDING"
        )
        // Every string field goes through the class-level jsonEscape; booleans and the timestamp
        // are written as bare JSON values.
        val payload = """
            {"schema":"wolo-control-report-config/1","organization_id":"${jsonEscape(getLocalOrganizationCode())}","site_id":"${jsonEscape(getLocalSiteCode())}","enabled":true,"control_email":"${jsonEscape(normalizedEmail)}","cancellation_notification_enabled":$cancellationNotificationEnabled,"daily_report_enabled":$dailyReportEnabled,"daily_report_local_time":"${jsonEscape(dailyReportLocalTime)}","timezone_id":"${jsonEscape(timezoneId)}","updated_by":"${jsonEscape(operatorCode.ifBlank { "LOCAL" })}","updated_at_epoch_ms":$now}
        """.trimIndent()
        // The timestamp in the id makes each save a separate sync operation rather than a
        // replacement of a pending one.
        val operationId = "CONTROL-REPORT-CONFIG::$configId::$now"
        db.withTransaction {
            dao.upsertControlReportingConfig(entity)
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    "CONTROL_REPORT_CONFIG_CHANGED",
                    configId,
                    "email=$normalizedEmail / daily=$dailyReportEnabled / time=$dailyReportLocalTime / timezone=$timezoneId / operator=${operatorCode.ifBlank { "LOCAL" }}",
                    now
                )
            )
            // Queued as an UPSERT in PENDING state, with the payload's SHA-256 from
            // SyncPayload.sha256Hex.
            dao.insertSyncOutbox(
                SyncOutboxOperationEntity(
                    operationId,
                    "CONTROL_REPORT_CONFIG",
                    configId,
                    "UPSERT",
                    getLocalOrganizationCode(),
                    getLocalSiteCode(),
                    operatorCode.ifBlank { "LOCAL" },
                    null,
                    now,
                    1,
                    payload,
                    SyncPayload.sha256Hex(payload),
                    "PENDING",
                    0,
                    0L,
                    "",
                    0L,
                    "",
                    "",
                    "",
                    "",
                    now,
                    now
                )
            )
        }
        // Called after the transaction commits, so the rows are stored whether or not the callback
        // succeeds.
        onSyncRequired()
    }

    // Queues a control e-mail test request as a sync operation, with an audit row.
    suspend fun queueControlEmailTest(
        operatorCode: String,
        permissionTokens: Set<String>?
    ) {
        require(
            permissionTokens != null &&
                (permissionTokens.contains("ALL") || permissionTokens.contains("CONTROL_REPORT_CONFIG"))
        ) {
            "Permission CONTROL_REPORT_CONFIG requise"
        }
        // A saved configuration is required; the payload carries the stored address.
        val config = controlReportingConfigNow()
            ?: throw IllegalStateException("Configurez d'abord l'adresse e-mail de contr\u00c3\u00b4le")
        val now = System.currentTimeMillis()
        // A fresh request id makes each test a new operation; it is both the entity id and part of
        // the sync id.
        val requestId = UUID.randomUUID().toString()
        val payload = """
            {"schema":"wolo-control-email-test/1","request_id":"${jsonEscape(requestId)}","organization_id":"${jsonEscape(getLocalOrganizationCode())}","site_id":"${jsonEscape(getLocalSiteCode())}","requested_by":"${jsonEscape(operatorCode.ifBlank { "LOCAL" })}","requested_at_epoch_ms":$now,"control_email":"${jsonEscape(config.controlEmail)}"}
        """.trimIndent()
        // The sync row and the audit row are two separate writes, not one transaction.
        dao.insertSyncOutbox(
            SyncOutboxOperationEntity(
                "CONTROL-EMAIL-TEST::$requestId",
                "CONTROL_EMAIL_TEST_REQUEST",
                requestId,
                "APPEND",
                getLocalOrganizationCode(),
                getLocalSiteCode(),
                operatorCode.ifBlank { "LOCAL" },
                null,
                now,
                1,
                payload,
                SyncPayload.sha256Hex(payload),
                "PENDING",
                0,
                0L,
                "",
                0L,
                "",
                "",
                "",
                "",
                now,
                now
            )
        )
        dao.insertAudit(
            AuditEventEntity(
                UUID.randomUUID().toString(),
                "CONTROL_EMAIL_TEST_QUEUED",
                requestId,
                "operator=${operatorCode.ifBlank { "LOCAL" }}",
                now
            )
        )
        // Requests sync after both writes.
        onSyncRequired()
    }

    // Escapes text for a JSON string literal: quote and backslash, the short forms for newline,
    // return and tab, and u-escapes for other control characters and the two Unicode line
    // separators.
    private fun jsonEscape(value: String): String {
        // A capacity of the length plus 8 leaves room for a few escapes before the builder grows.
        val sb = StringBuilder(value.length + 8)
        for (c in value) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (c < ' ' || c == '\u2028' || c == '\u2029') {
                    // Hex digits are lowercase and padded to four, so character 1 becomes u0001
                    // after the backslash and U+2028 becomes u2028.
                    sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                } else {
                    sb.append(c)
                }
            }
        }
        return sb.toString()
    }

    // cancelValidatedSale cancels a validated sale: it checks the permission and reason,
    // takes the write lock, writes the cancellation, stock reversals, audit, outbox and sync
    // records in one transaction, then runs the sync callback.
    /**
     * Critical POS and stock transactions are serialized.
     */

    suspend fun cancelValidatedSale(
        saleId: String,
        reason: String,
        operatorCode: String,
        permissionTokens: Set<String>?
    ): String {
        // Null tokens, or tokens without ALL or SALE_DOCUMENT_VOID, are refused before any read.
        require(permissionTokens != null && (permissionTokens.contains("ALL") || permissionTokens.contains("SALE_DOCUMENT_VOID"))) { "Permission SALE_DOCUMENT_VOID requise" }
        val cleanReason = reason.trim()
        // The trimmed reason needs at least 3 characters, so 'ok' is refused.
        require(cleanReason.length >= 3) { "Motif d'annulation obligatoire" }
        // All writes run under the lock in one transaction; onSyncRequired runs via also after
        // both have been released.
        return criticalWriteMutex.withLock {
            db.withTransaction {
                // checkNotNull raises IllegalStateException for an unknown sale.
                val sale = checkNotNull(dao.saleNow(saleId)) { "Vente introuvable" }
                // A sale can be cancelled only once; a second attempt raises
                // IllegalArgumentException.
                require(dao.saleCancellationNow(saleId) == null) { "Cette facture est d\u00c3\u00a9j\u00c3\u00a0 annul\u00c3\u00a9e" }
                val now = System.currentTimeMillis()
                val cancellationId = UUID.randomUUID().toString()
                // Correlation id per sale, reused as the outbox idempotency key and as the sync
                // operation id.
                val correlation = "SALE-CANCEL::$saleId"
                val resolvedOperator = operatorCode.ifBlank { "LOCAL" }
                // The movements originally written for the sale, as read through the DAO.
                val original = dao.originalSaleStockMovementsNow(saleId)
                dao.insertSaleCancellation(SaleCancellationEntity(cancellationId, saleId, sale.organizationCode, sale.siteCode, resolvedOperator, now, cleanReason, "SALE_DOCUMENT_VOID", correlation, "LOCAL_PENDING"))
                // Each non-zero movement is reversed at its own location: a sale movement of -15
                // becomes +15 with quantity 15, tied to the cancellation id.
                val reversals = original.filter { it.signedQuantity != 0 }.map { movement ->
                    val inverse = -movement.signedQuantity
                    StockMovementEntity(UUID.randomUUID().toString(), saleId, movement.itemId, "ANNULATION_VENTE", abs(inverse), now, "SALE_CANCELLATION", cancellationId, movement.locationId, inverse)
                }
                // Service-only sales have no movements, so the insert is skipped.
                if (reversals.isNotEmpty()) dao.insertStock(reversals)
                // Only the reason is quoted with JSONObject.quote; the other fields are ids, codes
                // and numbers from stored rows.
                val payload = """{"schema":"wolo-sale-cancellation/1","cancellation_id":"$cancellationId","sale_id":"$saleId","organization_id":"${sale.organizationCode}","site_id":"${sale.siteCode}","register_code":"${sale.registerCode}","currency":"${sale.currency}","total_minor":${sale.totalMinor},"payment_method":"${sale.paymentMethodCode}","cancelled_by":"$resolvedOperator","cancelled_at_epoch_ms":$now,"permission_used":"SALE_DOCUMENT_VOID","reason":${JSONObject.quote(cleanReason)},"stock_reversal_count":${reversals.size},"correlation_id":"$correlation"}"""
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "INVOICE_CANCELLED_VALIDATED", saleId, "cancellation=$cancellationId / operator=$resolvedOperator / permission=SALE_DOCUMENT_VOID / reason=$cleanReason", now))
                // Outbox state is LOCAL_ONLY, keyed by the correlation id.
                dao.insertOutbox(OutboxEventEntity(UUID.randomUUID().toString(), "SALE_CANCELLED_VALIDATED", saleId, correlation, payload, "LOCAL_ONLY", now))
                // The sync row is appended as PENDING with the payload's SyncPayload digest.
                dao.insertSyncOutbox(SyncOutboxOperationEntity(correlation, "SALE_CANCELLATION", cancellationId, "APPEND", sale.organizationCode, sale.siteCode, resolvedOperator, null, now, 1, payload, SyncPayload.sha256Hex(payload), "PENDING", 0, 0L, "", 0L, "", "", "", "", now, now))
                cancellationId
            }
        }.also { onSyncRequired() }
    }

  // These reads take no organization or site arguments; the DAO queries decide what is returned.
  suspend fun recentSalesNow() = dao.recentSalesNow()

  suspend fun allCatalog() = dao.allCatalog()

  suspend fun recentStockMovements() = dao.recentStockMovements()

  suspend fun recentPayments() = dao.recentPayments()

  suspend fun recentAuditEvents() = dao.recentAuditEvents()

  suspend fun recentOutboxEvents() = dao.recentOutboxEvents()

  // Scoped customer list, also returned for a blank search.
  suspend fun customersNow() =
    dao.customersNow(getLocalOrganizationCode(), getLocalSiteCode())

  // The trimmed query is wrapped as %query% for a substring LIKE match; a blank query returns all
  // customers of the scope.
  suspend fun searchCustomersNow(query: String): List<LocalCustomerEntity> {
    val normalized = query.trim()
    if (normalized.isBlank()) return customersNow()
    return dao.searchCustomersNow(
      org = getLocalOrganizationCode(),
      site = getLocalSiteCode(),
      pattern = "%$normalized%",
    )
  }

  // Convenience form that discards the new id.
  suspend fun addCustomer(name: String, phone: String, email: String) {
    addCustomerAndReturnId(name, phone, email)
  }

  // Always creates a customer: the null id makes saveCustomerAndReturnId generate one.
  suspend fun addCustomerAndReturnId(name: String, phone: String, email: String): String {
    return saveCustomerAndReturnId(null, name, phone, email)
  }

  // Audits a document action on an existing sale; the event type is built from the action, such as
  // SALE_DOCUMENT_EXPORT_PDF.
  suspend fun recordSaleDocumentAction(
    saleId: String,
    action: String,
    operatorCode: String,
  ) {
    val allowed = setOf("REPRINT_ANDROID", "SHARE_ANDROID", "PREVIEW", "EXPORT_PDF")
    // Only these four actions are accepted, which limits the possible event types.
    require(action in allowed) { "Action document invalide" }
    // requireNotNull raises IllegalArgumentException for an unknown sale.
    requireNotNull(dao.saleNow(saleId)) { "Vente introuvable" }
    dao.insertAudit(
      AuditEventEntity(
        id = UUID.randomUUID().toString(),
        eventType = "SALE_DOCUMENT_$action",
        sourceId = saleId,
        message = "operator=${operatorCode.ifBlank { "LOCAL" }}",
        createdAtEpochMs = System.currentTimeMillis(),
      ),
    )
  }

  // Formats a receipt from the sale, its lines, the payment method and a receipt configuration;
  // optional lines appear only when switched on and not blank.
  private fun buildReceiptText(
    sale: SaleEntity,
    lines: List<SaleLineEntity>,
    payment: PaymentMethodEntity,
    config: ReceiptConfigurationEntity,
  ): String {
    val sb = StringBuilder()
    // The business name always comes first; address, phone, e-mail, tax label and header follow
    // only when they are not blank.
    sb.appendLine(config.businessName)
    if (config.addressLine.isNotBlank()) sb.appendLine(config.addressLine)
    if (config.phone.isNotBlank()) sb.appendLine("TÃ©l. ${config.phone}")
    if (config.email.isNotBlank()) sb.appendLine(config.email)
    if (config.taxIdLabel.isNotBlank()) sb.appendLine(config.taxIdLabel)
    if (config.headerText.isNotBlank()) sb.appendLine(config.headerText)
    sb.appendLine("--------------------------------")
    // The ticket number is the first 12 characters of the sale id in upper case.
    sb.appendLine("TICKET ${sale.id.take(12).uppercase()}")
    sb.appendLine("Profil : ${sale.profileCode}")
    sb.appendLine("Mode : ${sale.checkoutMode}")
    if (config.showOperator) sb.appendLine("OpÃ©rateur : ${sale.operatorCode}")
    // Customer details need both the showCustomer option and a non-blank name snapshot; phone and
    // e-mail are then added when present.
    if (config.showCustomer && sale.customerNameSnapshot.isNotBlank()) {
      sb.appendLine("Client : ${sale.customerNameSnapshot}")
      if (sale.customerPhoneSnapshot.isNotBlank()) sb.appendLine("TÃ©l client : ${sale.customerPhoneSnapshot}")
      if (sale.customerEmailSnapshot.isNotBlank()) sb.appendLine("E-mail client : ${sale.customerEmailSnapshot}")
    }
    sb.appendLine("--------------------------------")
    lines.forEach { line ->
      sb.append("${line.designation} x${line.quantity}")
      // Variant signature, sale unit and catalog role are joined into one bracketed detail,
      // skipping blanks and the default SKU role.
      if (config.showVariantUom) {
        // The "SKU" role is the default and is not printed.
        val detail = listOf(
          line.variantSignatureSnapshot,
          line.sellUomCode,
          line.catalogRoleSnapshot?.takeUnless { it == "SKU" }.orEmpty(),
        ).filter { it.isNotBlank() }.joinToString(" Â· ")
        // A line with none of those values gets no brackets.
        if (detail.isNotBlank()) sb.append(" [$detail]")
      }
      sb.appendLine()
      // The complimentary count and the line discount are shown on indented lines under the item.
      if (line.complimentaryQuantity > 0) {
        sb.appendLine("  Offert : ${line.complimentaryQuantity}")
      }
      if (line.discountMinor > 0) {
        sb.appendLine("  Remise : ${LocalFx.format(line.discountMinor, sale.currency)}")
      }
      // The line amount is the gross after discounts and complimentary units.
      sb.appendLine("  ${LocalFx.format(line.lineAmountMinor, sale.currency)}")
    }
    sb.appendLine("--------------------------------")
    // Subtotal and discount are shown only when a discount exists; otherwise the total stands
    // alone.
    if (sale.discountTotalMinor > 0) {
      sb.appendLine("Sous-total : ${LocalFx.format(sale.subtotalMinor, sale.currency)}")
      sb.appendLine("Remise : -${LocalFx.format(sale.discountTotalMinor, sale.currency)}")
    }
    // Taxes and payment method depend on the configuration flags; the promotion code is shown when
    // one was used.
    if (config.showTax) sb.appendLine("Taxes : ${LocalFx.format(sale.taxTotalMinor, sale.currency)}")
    sb.appendLine("TOTAL : ${LocalFx.format(sale.totalMinor, sale.currency)}")
    if (config.showPayment) sb.appendLine("Paiement : ${payment.name}")
    if (sale.promotionCode.isNotBlank()) sb.appendLine("Promotion : ${sale.promotionCode}")
    sb.appendLine("--------------------------------")
    if (config.footerText.isNotBlank()) sb.appendLine(config.footerText)
    return sb.toString()
  }

    // Creates or updates a customer, refusing a phone number or e-mail already used by another
    // customer of the scope.
    suspend fun saveCustomerAndReturnId(
        id: String?,
        name: String,
        phone: String?,
        email: String?
    ): String {
        require(name.isNotBlank()) { "Nom client requis" }
        // Both values are normalized before the uniqueness checks, so equality is tested on the
        // normalized forms.
        val cleanPhone = normalizeE164Phone(phone.orEmpty())
        val cleanEmail = normalizeCustomerEmail(email.orEmpty())

        // A blank or unknown id means a new customer.
        val existing = id
            ?.takeIf { it.isNotBlank() }
            ?.let { dao.customerAnyNow(it) }

        val phoneOwner = dao.customerByPhoneNow(
            org = getLocalOrganizationCode(),
            site = getLocalSiteCode(),
            phone = cleanPhone
        )

        // The owner may only be this same customer; for a new customer, any owner is a conflict.
        require(phoneOwner == null || phoneOwner.id == existing?.id) {
            "Ce num\u00c3\u00a9ro de t\u00c3\u00a9l\u00c3\u00a9phone est d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9 par un autre client"
        }

        val emailOwner = dao.customerByEmailNow(
            org = getLocalOrganizationCode(),
            site = getLocalSiteCode(),
            email = cleanEmail
        )

        require(emailOwner == null || emailOwner.id == existing?.id) {
            "Cette adresse e-mail est d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9e par un autre client"
        }

        val now = System.currentTimeMillis()

        // The stored id wins; a given id that matches no customer is replaced by a fresh UUID.
        val id = existing?.id ?: UUID.randomUUID().toString()

        // An existing non-blank code is kept; otherwise the code is CLI- plus the first 8 hex
        // digits of a new UUID, uppercased.
        val code = existing
            ?.customerCode
            ?.takeIf { it.isNotBlank() }
            ?: "CLI-${UUID.randomUUID().toString().replace("-", "").take(8).uppercase()}"

        // active is forced to true, so updating an inactive customer reactivates it; createdAt is
        // kept.
        val customer = LocalCustomerEntity(
            id = id,
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            customerCode = code,
            name = name.trim(),
            phone = cleanPhone,
            email = cleanEmail,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            active = true
        )

        // The row and its audit entry share one transaction, without the write lock.
        db.withTransaction {
            dao.upsertCustomer(customer)

            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = if (existing == null) "LOCAL_CUSTOMER_CREATED" else "LOCAL_CUSTOMER_UPDATED",
                    sourceId = customer.id,
                    message = "${customer.customerCode} / ${customer.name} / ${customer.phone} / ${customer.email}",
                    createdAtEpochMs = now
                )
            )
        }

        return customer.id
    }

    suspend fun deliveryDriversNow(): List<DeliveryDriverEntity> {
        return dao.deliveryDriversNow(getLocalOrganizationCode(), getLocalSiteCode())
    }

    // Always creates a new driver; there is no update path.
    suspend fun saveDeliveryDriver(
        name: String,
        phone: String?,
        operatorCode: String
    ): String {
        require(name.isNotBlank()) { "Nom du livreur requis" }

        // The phone is normalized in the same way as customer phones.
        val normalizedPhone = normalizeE164Phone(phone.orEmpty())
        val now = System.currentTimeMillis()
        val id = UUID.randomUUID().toString()
        // The code is LIV- plus the first 8 hex digits of the driver id, uppercased.
        val code = "LIV-${id.replace("-", "").take(8).uppercase()}"

        db.withTransaction {
            dao.upsertDeliveryDriver(
                DeliveryDriverEntity(
                    id = id,
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    code = code,
                    name = name.trim(),
                    phone = normalizedPhone,
                    active = true,
                    createdAtEpochMs = now,
                    updatedAtEpochMs = now
                )
            )

            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "DELIVERY_DRIVER_CREATED",
                    sourceId = id,
                    message = "$code / ${name.trim()} / $normalizedPhone / operator=${operatorCode.ifBlank { "LOCAL" }}",
                    createdAtEpochMs = now
                )
            )
        }

        return id
    }

    suspend fun deactivateDeliveryDriver(id: String, operatorCode: String) {
        val now = System.currentTimeMillis()

        db.withTransaction {
            // Deactivation and audit share one transaction; no existence check is made.
            dao.deactivateDeliveryDriver(id, now)

            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "DELIVERY_DRIVER_DEACTIVATED",
                    sourceId = id,
                    message = "soft-delete / operator=${operatorCode.ifBlank { "LOCAL" }}",
                    createdAtEpochMs = now
                )
            )
        }
    }

    // Seeds a default delivery method and a default packaging when none exist for the local site.
    private suspend fun ensureDeliveryBootstrapTx() {
        // One timestamp for both seeds.
        val now = System.currentTimeMillis()

        // Each default is seeded only when its own list is empty, independently of the other; both
        // ids are fixed per scope.
        if (dao.deliveryMethodsNow(getLocalOrganizationCode(), getLocalSiteCode()).isEmpty()) {
            dao.upsertDeliveryMethod(
                DeliveryMethodEntity(
                    id = "DELIVERY-METHOD-STANDARD::${getLocalOrganizationCode()}::${getLocalSiteCode()}",
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    code = "STANDARD",
                    name = "Livraison standard",
                    baseUsdCents = 0L,
                    active = true,
                    createdAtEpochMs = now,
                    updatedAtEpochMs = now
                )
            )
        }

        // The seeded packaging has a zero base cost.
        if (dao.deliveryPackagingNow(getLocalOrganizationCode(), getLocalSiteCode()).isEmpty()) {
            dao.upsertDeliveryPackaging(
                DeliveryPackagingEntity(
                    id = "DELIVERY-PACKAGING-INCLUDED::${getLocalOrganizationCode()}::${getLocalSiteCode()}",
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    code = "INCLUS",
                    name = "Emballage inclus / gratuit",
                    baseUsdCents = 0L,
                    active = true,
                    createdAtEpochMs = now,
                    updatedAtEpochMs = now
                )
            )
        }
    }

    // Seeds in a transaction without the write lock, then reads outside it.
    suspend fun deliveryMethodsNow(): List<DeliveryMethodEntity> {
        db.withTransaction {
            ensureDeliveryBootstrapTx()
        }
        return dao.deliveryMethodsNow(getLocalOrganizationCode(), getLocalSiteCode())
    }

    // Always creates a new method. The base fee is held in USD cents and must not be negative.
    suspend fun saveDeliveryMethod(
        name: String,
        baseUsdCents: Long,
        operatorCode: String
    ): String {
        require(name.isNotBlank()) { "Nom du moyen de livraison requis" }
        require(baseUsdCents >= 0L) { "Frais de livraison invalides" }

        val now = System.currentTimeMillis()
        val deliveryMethodId = UUID.randomUUID().toString()
        // The code is MODE- plus the first 8 hex digits of the id, uppercased.
        val code = "MODE-${deliveryMethodId.replace("-", "").take(8).uppercase()}"

        db.withTransaction {
            dao.upsertDeliveryMethod(
                DeliveryMethodEntity(
                    id = deliveryMethodId,
                    organizationCode = getLocalOrganizationCode(),
                    siteCode = getLocalSiteCode(),
                    code = code,
                    name = name.trim(),
                    baseUsdCents = baseUsdCents,
                    active = true,
                    createdAtEpochMs = now,
                    updatedAtEpochMs = now
                )
            )

            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "DELIVERY_METHOD_CREATED",
                    sourceId = deliveryMethodId,
                    message = "$code / ${name.trim()} / base_usd_cents=$baseUsdCents / operator=${operatorCode.ifBlank { "LOCAL" }}",
                    createdAtEpochMs = now
                )
            )
        }

        return deliveryMethodId
    }

    suspend fun deactivateDeliveryMethod(id: String, operatorCode: String) {
        val now = System.currentTimeMillis()

        db.withTransaction {
            // Deactivation and audit share one transaction, with no existence check.
            dao.deactivateDeliveryMethod(id, now)

            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "DELIVERY_METHOD_DEACTIVATED",
                    sourceId = id,
                    message = "soft-delete / operator=${operatorCode.ifBlank { "LOCAL" }}",
                    createdAtEpochMs = now
                )
            )
        }
    }

    // Same seeding as for delivery methods, so either list can be opened first.
    suspend fun deliveryPackagingNow(): List<DeliveryPackagingEntity> {
        db.withTransaction { ensureDeliveryBootstrapTx() }
        return dao.deliveryPackagingNow(getLocalOrganizationCode(), getLocalSiteCode())
    }

    // Always creates a new packaging. The code is EMB- plus 8 hex digits of the id, and the cost
    // is in USD cents, not below zero.
    suspend fun saveDeliveryPackaging(name: String, baseUsdCents: Long, operatorCode: String): String {
        require(name.isNotBlank()) { "Nom de l'emballage requis" }
        require(baseUsdCents >= 0L) { "CoÃ»t d'emballage invalide" }
        val now = System.currentTimeMillis()
        val id = UUID.randomUUID().toString()
        val code = "EMB-${id.replace("-", "").take(8).uppercase()}"
        db.withTransaction {
            dao.upsertDeliveryPackaging(
                DeliveryPackagingEntity(id, getLocalOrganizationCode(), getLocalSiteCode(), code, name.trim(), baseUsdCents, true, now, now)
            )
            dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "DELIVERY_PACKAGING_CREATED", id, "${code} / ${name.trim()} / base_usd_cents=${baseUsdCents} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
        }
        return id
    }

    suspend fun deactivateDeliveryPackaging(id: String, operatorCode: String) {
        val now = System.currentTimeMillis()
        db.withTransaction {
            // Deactivation and audit share one transaction, with no existence check.
            dao.deactivateDeliveryPackaging(id, now)
            dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "DELIVERY_PACKAGING_DEACTIVATED", id, "soft-delete / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
        }
    }

    suspend fun expensesNow(): List<LocalExpenseEntity> =
        dao.expensesNow(getLocalOrganizationCode(), getLocalSiteCode())

    /**
     * Serializes finance-impacting local writes; each one also runs inside a single Room transaction.
     */

    /**
     * Records a local expense on the default register, opening a register shift if needed, and writes its audit
     * rows. An extra audit row is written when the current business day already has an immutable closure.
     */
    suspend fun addExpense(
        label: String,
        category: String,
        amountMinor: Long,
        currency: String,
        accountId: String
    ) {
        // A label and a strictly positive amount are required; currency, category and account are
        // not checked against any list here.
        require(label.isNotBlank()) { "LibellÃ© dÃ©pense requis" }
        require(amountMinor > 0) { "Montant dÃ©pense invalide" }
        // All writes below share the write lock and one transaction.
        criticalWriteMutex.withLock {
            db.withTransaction {
                val now = System.currentTimeMillis()
                // Expenses are booked on the default register, and a LOCAL shift is opened if none
                // is open, as for a sale.
                val register = ensureDefaultLocalRegisterTx()
                ensureOpenRegisterShiftTx(register = register, operatorCode = "LOCAL")
                // The business date comes from the device's local midnight.
                val attemptedBusinessDate = currentBusinessDayWindow().businessDate
                // A closure for this register and date does not block the expense; it only adds
                // the extra audit row below.
                val acceptedClosure = dao.immutableDayClosureByKeyNow(
                    org = localOrganizationCode,
                    site = localSiteCode,
                    registerCode = register.code,
                    businessDate = attemptedBusinessDate
                )
                // A category that is blank after trimming becomes AUTRE.
                val expense = LocalExpenseEntity(
                    id = UUID.randomUUID().toString(),
                    organizationCode = localOrganizationCode,
                    siteCode = localSiteCode,
                    label = label.trim(),
                    category = category.trim().ifBlank { "AUTRE" },
                    amountMinor = amountMinor,
                    currency = currency,
                    createdAtEpochMs = now,
                    accountId = accountId,
                    registerCode = register.code
                )
                dao.insertExpense(expense)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "LOCAL_EXPENSE_CREATED",
                        sourceId = expense.id,
                        message = "${expense.category} / ${expense.currency} / ${expense.amountMinor}",
                        createdAtEpochMs = now
                    )
                )
                if (acceptedClosure != null) {
                    // The expense lands on a business day that already has an immutable closure.
                    dao.insertAudit(
                        AuditEventEntity(
                            id = UUID.randomUUID().toString(),
                            eventType = "POST_CLOSURE_EXPENSE_ACCEPTED",
                            sourceId = expense.id,
                            message = "closure=${acceptedClosure.id} / register=${register.code} / businessDate=$attemptedBusinessDate",
                            createdAtEpochMs = now
                        )
                    )
                }
            }
        }
    }

    suspend fun endDaysNow(): List<EndDayRecordEntity> = dao.endDaysNow(localOrganizationCode, localSiteCode)

    // Always throws IllegalStateException; callers must use closeCurrentImmutableDay.
    @Deprecated("Legacy snapshot disabled; use closeCurrentImmutableDay")
    suspend fun closeLocalDay(currency: String): EndDayRecordEntity =
        error("L'ancien snapshot de fin de journÃ©e est dÃ©sactivÃ©. Utilisez la clÃ´ture journaliÃ¨re immuable P6-E.")

    // Seeds the default register without the lock or a transaction, then lists the scope's
    // registers.
    suspend fun localRegistersNow(): List<LocalRegisterEntity> {
        ensureDefaultLocalRegisterTx()
        return dao.localRegistersNow(localOrganizationCode, localSiteCode)
    }

    // Adds a register with a unique code, optionally making it the single default.
    suspend fun addLocalRegister(
        code: String,
        name: String,
        makeDefault: Boolean,
        operatorCode: String,
    ): String {
        val cleanCode = code.trim().uppercase()
        // The code must have 2 to 20 characters, start with a letter or digit, and continue with
        // letters, digits, underscore or dash. A and -X are refused; REG-02 passes.
        require(cleanCode.matches(Regex("[A-Z0-9][A-Z0-9_-]{1,19}"))) { "Code caisse invalide" }
        require(name.isNotBlank()) { "Nom caisse requis" }
        return criticalWriteMutex.withLock {
            db.withTransaction {
                // Checked inside the locked transaction, so two concurrent adds of one code cannot
                // both pass.
                val existing = dao.localRegisterByCodeNow(localOrganizationCode, localSiteCode, cleanCode)
                require(existing == null) { "Cette caisse existe d\u00c3\u00a9j\u00c3\u00a0" }
                val now = System.currentTimeMillis()
                // The id is REGISTER- plus a random UUID, unlike the fixed id of the seeded
                // register.
                val register = LocalRegisterEntity(
                    id = "REGISTER-${UUID.randomUUID()}",
                    organizationCode = localOrganizationCode,
                    siteCode = localSiteCode,
                    code = cleanCode,
                    name = name.trim(),
                    isDefault = makeDefault,
                    active = true,
                    createdAtEpochMs = now,
                )
                // Existing defaults are cleared first, so the new register is the only default.
                if (makeDefault) dao.clearDefaultLocalRegisters(localOrganizationCode, localSiteCode)
                dao.insertLocalRegister(register)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "LOCAL_REGISTER_CREATED",
                        sourceId = register.id,
                        message = "${register.code} / ${register.name} / default=$makeDefault / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now,
                    ),
                )
                register.id
            }
        }
    }

    // Clears every default, then flags this register, in one locked transaction. An unknown code
    // raises IllegalStateException and nothing changes.
    suspend fun setDefaultLocalRegister(code: String, operatorCode: String) {
        val cleanCode = code.trim().uppercase()
        criticalWriteMutex.withLock {
            db.withTransaction {
                val register = dao.localRegisterByCodeNow(localOrganizationCode, localSiteCode, cleanCode)
                    ?: error("Caisse introuvable")
                dao.clearDefaultLocalRegisters(localOrganizationCode, localSiteCode)
                dao.setDefaultLocalRegister(localOrganizationCode, localSiteCode, register.code)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "LOCAL_REGISTER_DEFAULT_CHANGED",
                        sourceId = register.id,
                        message = "${register.code} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    suspend fun salesAllocationRulesNow(): List<SalesAllocationRuleEntity> =
        dao.salesAllocationRulesNow(localOrganizationCode, localSiteCode)

    // Creates or updates an allocation rule. No range check is made here, but a Y or Z report
    // refuses active rules that add up to more than 10000 bps.
    suspend fun saveSalesAllocationRule(
        id: String?,
        name: String,
        percentageBps: Int,
        sortOrder: Int,
        operatorCode: String
    ): String {
        return criticalWriteMutex.withLock {
            db.withTransaction {
                val now = System.currentTimeMillis()
                // A blank or null id gets a fresh UUID.
                val ruleId = id.orEmpty().ifBlank { UUID.randomUUID().toString() }
                // Every save sets active to true and resets createdAt to now, even for an update.
                dao.upsertSalesAllocationRule(
                    SalesAllocationRuleEntity(
                        id = ruleId,
                        organizationCode = localOrganizationCode,
                        siteCode = localSiteCode,
                        name = name,
                        percentageBps = percentageBps,
                        active = true,
                        sortOrder = sortOrder,
                        createdAtEpochMs = now,
                        updatedAtEpochMs = now
                    )
                )
                // Created versus updated is decided by whether an id was passed, not by whether a
                // row existed.
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = if (id.isNullOrBlank()) "SALES_ALLOCATION_RULE_CREATED" else "SALES_ALLOCATION_RULE_UPDATED",
                        sourceId = ruleId,
                        message = "percentage=$percentageBps operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now
                    )
                )
                ruleId
            }
        }
    }

    suspend fun deactivateSalesAllocationRule(id: String, operatorCode: String) {
        criticalWriteMutex.withLock {
            db.withTransaction {
                val now = System.currentTimeMillis()
                // No existence check; an unknown id still gets an audit row.
                dao.deactivateSalesAllocationRule(id, now)
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "SALES_ALLOCATION_RULE_DEACTIVATED",
                        sourceId = id,
                        message = "operator=${operatorCode.ifBlank { "LOCAL" }}",
                        createdAtEpochMs = now
                    )
                )
            }
        }
    }

    suspend fun registerReportsNow(): List<RegisterReportEntity> {
        return dao.registerReportsNow(localOrganizationCode, localSiteCode)
    }

    // The report must exist; its currency, item and allocation rows are read separately and may be
    // empty.
    suspend fun registerReportSnapshot(reportId: String): RegisterReportSnapshot {
        return RegisterReportSnapshot(
            report = dao.registerReportNow(reportId) ?: error("Rapport introuvable"),
            currencyTotals = dao.registerReportCurrencyTotalsNow(reportId),
            itemTotals = dao.registerReportItemTotalsNow(reportId),
            allocations = dao.registerReportAllocationsNow(reportId)
        )
    }

    // A new formatter on each call, in the device's locale and time zone; SimpleDateFormat is not
    // thread-safe, so no instance is shared.
    private fun formatRegisterReportEpoch(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(epochMs))

    // Builds an immutable Y/Z register report, stores it with its currency, item and allocation rows,
    // then records the matching audit and outbox events.
    private suspend fun buildRegisterReportTx(
        reportType: String,
        reportSequence: Int,
        shiftId: String,
        register: LocalRegisterEntity,
        businessDate: String,
        fromEpochMs: Long,
        toEpochMs: Long,
        operatorCode: String,
        operatorName: String,
    ): RegisterReportSnapshot {
        // Only Y and Z reports are built, over a period whose end comes after its start.
        require(reportType in setOf("Y", "Z")) { "Type de rapport invalide" }
        require(toEpochMs > fromEpochMs) { "PÃ©riode de rapport invalide" }

        // The report period is wrapped as a window so the closure aggregator computes the same
        // totals a day closure would.
        val window = BusinessDayWindow(
            businessDate = businessDate,
            fromEpochMs = fromEpochMs,
            toEpochMs = toEpochMs,
        )
        // Per-currency, payment and tax totals for the period, from the same code the immutable
        // day closure uses.
        val draft = buildImmutableDayClosureDraftTx(register, window)
        // Per-item quantities and gross for the register over the period.
        val itemRows = dao.registerReportItemAggregateNow(
            org = localOrganizationCode,
            site = localSiteCode,
            registerCode = register.code,
            fromEpoch = fromEpochMs,
            toEpoch = toEpochMs,
        )
        // Time of the first sale, or null when the period has no sale.
        val firstSaleMs = dao.firstSaleEpochNow(
            org = localOrganizationCode,
            site = localSiteCode,
            registerCode = register.code,
            fromEpoch = fromEpochMs,
            toEpoch = toEpochMs,
        )
        // Active rules ordered by sortOrder and then name, so the last rule is the same on every
        // run.
        val activeRules = dao.salesAllocationRulesNow(localOrganizationCode, localSiteCode)
            .filter { it.active }
            .sortedWith(compareBy<SalesAllocationRuleEntity> { it.sortOrder }.thenBy { it.name })
        val totalBps = activeRules.sumOf { it.percentageBps }
        // Rules that add up to more than 100 % stop the report with IllegalArgumentException
        // before any row is written.
        require(totalBps <= 10_000) { "RÃ©partition des ventes supÃ©rieure Ã\u00a0 100 %" }

        val reportId = UUID.randomUUID().toString()
        // One currency row per draft currency, keyed by report id and currency code.
        val currencyRows = draft.currencyTotals.map { total ->
            RegisterReportCurrencyTotalEntity(
                id = "$reportId::CUR::${total.currency}",
                reportId = reportId,
                currency = total.currency,
                saleCount = total.saleCount,
                subtotalMinor = total.subtotalMinor,
                discountMinor = total.discountMinor,
                netMinor = total.netMinor,
                taxMinor = total.taxMinor,
                salesMinor = total.salesMinor,
                expensesMinor = total.expensesMinor,
                cashPaymentsMinor = total.cashPaymentsMinor,
                cashExpensesMinor = total.cashExpensesMinor,
                expectedCashMinor = total.expectedCashMinor,
                netPositionMinor = total.netPositionMinor,
            )
        }
        // Item rows are numbered by their position in the aggregate result.
        val itemRowsEntity = itemRows.mapIndexed { index, row ->
            RegisterReportItemTotalEntity(
                id = "$reportId::ITEM::$index",
                reportId = reportId,
                currency = row.currency,
                itemId = row.itemId,
                designationSnapshot = row.designationSnapshot,
                itemTypeSnapshot = row.itemTypeSnapshot,
                quantity = row.quantity,
                grossMinor = row.grossMinor,
            )
        }
        // For each currency, every rule gets a share of salesMinor, plus an unallocated row when
        // the rules cover less than 100 %.
        val allocationRows = mutableListOf<RegisterReportAllocationEntity>()
        currencyRows.forEach { currencyRow ->
            var allocated = 0L
            activeRules.forEachIndexed { index, rule ->
                // The last rule takes the rounding remainder when the rules cover 100 %.
                val amount = if (index == activeRules.lastIndex && totalBps == 10_000) {
                    // With 1001 in sales and rules of 3333 and 6667 bps, the first rule gets 333
                    // and the last takes 1001 - 333 = 668.
                    currencyRow.salesMinor - allocated
                } else {
                    // Integer division truncates: 1001 at 6000 bps gives 600.
                    currencyRow.salesMinor * rule.percentageBps / 10_000L
                }
                allocated += amount
                allocationRows.add(
                    RegisterReportAllocationEntity(
                        id = "$reportId::ALLOC::${currencyRow.currency}::${rule.id}",
                        reportId = reportId,
                        currency = currencyRow.currency,
                        ruleId = rule.id,
                        ruleNameSnapshot = rule.name,
                        percentageBps = rule.percentageBps,
                        amountMinor = amount,
                    ),
                )
            }
            // With a single rule of 6000 bps and 1001 in sales, the unallocated row holds 401 at
            // 4000 bps; with no active rules, it holds the whole amount.
            if (totalBps < 10_000) {
                allocationRows.add(
                    RegisterReportAllocationEntity(
                        id = "$reportId::ALLOC::${currencyRow.currency}::UNALLOCATED",
                        reportId = reportId,
                        currency = currencyRow.currency,
                        ruleId = "UNALLOCATED",
                        ruleNameSnapshot = "Non affectÃ©",
                        percentageBps = 10_000 - totalBps,
                        amountMinor = currencyRow.salesMinor - allocated,
                    ),
                )
            }
        }
        // The chain links to the previous report the DAO returns for this register; the first
        // report has an empty previous hash.
        val previous = dao.previousRegisterReportNow(localOrganizationCode, localSiteCode, register.code)
        val previousHash = previous?.reportHash.orEmpty()
        val safeOperatorCode = operatorCode.ifBlank { "LOCAL" }
        val safeOperatorName = operatorName.ifBlank { safeOperatorCode }
        // Printable body, which is also the bulk of the hashed material below.
        val body = buildString {
            appendLine("WOLO Lite Â· RAPPORT $reportType #$reportSequence")
            appendLine("Organisation : $localOrganizationCode")
            appendLine("Site : $localSiteCode")
            appendLine("Caisse : ${register.code} Â· ${register.name}")
            appendLine("Date mÃ©tier : $businessDate")
            appendLine("Ouverture : ${formatRegisterReportEpoch(fromEpochMs)}")
            // Shows a fixed text when the period has no sale.
            appendLine("PremiÃ¨re vente : ${firstSaleMs?.let(::formatRegisterReportEpoch) ?: "Aucune vente"}")
            appendLine("ClÃ´ture : ${formatRegisterReportEpoch(toEpochMs)}")
            appendLine("OpÃ©rateur clÃ´ture : $safeOperatorName ($safeOperatorCode)")
            appendLine("--------------------------------")
            appendLine("SYNTHÃ\u02c6SE")
            currencyRows.forEach { row ->
                appendLine("${row.currency} Â· ventes=${row.saleCount}")
                appendLine("  Brut : ${LocalFx.format(row.subtotalMinor, row.currency)}")
                appendLine("  Remises : ${LocalFx.format(row.discountMinor, row.currency)}")
                appendLine("  Taxes : ${LocalFx.format(row.taxMinor, row.currency)}")
                appendLine("  Ventes : ${LocalFx.format(row.salesMinor, row.currency)}")
                appendLine("  DÃ©penses : ${LocalFx.format(row.expensesMinor, row.currency)}")
                appendLine("  Cash encaissÃ© : ${LocalFx.format(row.cashPaymentsMinor, row.currency)}")
                appendLine("  Cash dÃ©penses : ${LocalFx.format(row.cashExpensesMinor, row.currency)}")
                appendLine("  Cash attendu : ${LocalFx.format(row.expectedCashMinor, row.currency)}")
                appendLine("  Position nette : ${LocalFx.format(row.netPositionMinor, row.currency)}")
            }
            if (draft.paymentTotals.isNotEmpty()) {
                appendLine("--------------------------------")
                appendLine("PAIEMENTS")
                draft.paymentTotals.forEach { payment ->
                    appendLine("${payment.currency} Â· ${payment.paymentMethodCode} : ${LocalFx.format(payment.amountMinor, payment.currency)}")
                }
            }
            appendLine("--------------------------------")
            appendLine("DÃ\u2030TAIL ARTICLES VENDUS")
            if (itemRowsEntity.isEmpty()) {
                appendLine("Aucun article vendu sur la pÃ©riode.")
            } else {
                itemRowsEntity.forEach { row ->
                    appendLine("${row.currency} Â· ${row.designationSnapshot} Â· QTE=${row.quantity} Â· ${LocalFx.format(row.grossMinor, row.currency)}")
                }
            }
            appendLine("--------------------------------")
            appendLine("RÃ\u2030PARTITION DES VENTES")
            if (allocationRows.isEmpty()) {
                appendLine("Aucune vente Ã\u00a0 rÃ©partir.")
            } else {
                // Percentages print as bps / 100.0, so 2500 shows as 25.0%.
                allocationRows.forEach { row ->
                    appendLine("${row.currency} Â· ${row.ruleNameSnapshot} Â· ${row.percentageBps / 100.0}% Â· ${LocalFx.format(row.amountMinor, row.currency)}")
                }
            }
            appendLine("--------------------------------")
            appendLine("SNAPSHOT IMMUTABLE Â· RÃ\u2030OUVERTURE PAR NOUVEAU SHIFT")
        }
        // Key made of type, scope, register, business date and sequence; it is also the outbox
        // idempotency key.
        val reportKey = "$reportType::$localOrganizationCode::$localSiteCode::${register.code}::$businessDate::$reportSequence"
        // The hash chains this report to the previous one of the same register.
        val hash = sha256Hex(
            buildString {
                appendLine("WOLO_REGISTER_REPORT_V1")
                appendLine("key=$reportKey")
                appendLine("previous=$previousHash")
                appendLine("from=$fromEpochMs")
                appendLine("to=$toEpochMs")
                append(body)
            },
        )
        val now = System.currentTimeMillis()
        // The body is stored with the hash computed over it, so the report text can later be
        // checked against its hash.
        val report = RegisterReportEntity(
            id = reportId,
            reportKey = reportKey,
            reportType = reportType,
            reportSequence = reportSequence,
            shiftId = shiftId,
            organizationCode = localOrganizationCode,
            siteCode = localSiteCode,
            registerCode = register.code,
            registerNameSnapshot = register.name,
            businessDate = businessDate,
            fromEpochMs = fromEpochMs,
            toEpochMs = toEpochMs,
            operatorCode = safeOperatorCode,
            operatorNameSnapshot = safeOperatorName,
            previousReportHash = previousHash,
            reportHash = hash,
            reportText = body,
            createdAtEpochMs = now,
        )
        // Child rows are inserted only when there are any, all within the caller's transaction.
        dao.insertRegisterReport(report)
        if (currencyRows.isNotEmpty()) dao.insertRegisterReportCurrencyTotals(currencyRows)
        if (itemRowsEntity.isNotEmpty()) dao.insertRegisterReportItemTotals(itemRowsEntity)
        if (allocationRows.isNotEmpty()) dao.insertRegisterReportAllocations(allocationRows)
        dao.insertAudit(
            AuditEventEntity(
                id = UUID.randomUUID().toString(),
                eventType = "REGISTER_REPORT_${reportType}_CREATED",
                sourceId = report.id,
                message = "${report.reportKey} / hash=${report.reportHash} / operator=${safeOperatorCode}",
                createdAtEpochMs = now,
            ),
        )
        // One outbox event per report, keyed by reportKey, carrying the hash and the previous
        // hash.
        dao.insertOutbox(
            OutboxEventEntity(
                id = UUID.randomUUID().toString(),
                eventType = "REGISTER_REPORT_${reportType}_CREATED",
                sourceId = report.id,
                idempotencyKey = report.reportKey,
                payloadJson = """{"report_id":"${report.id}","type":"${report.reportType}","sequence":${report.reportSequence},"register":"${report.registerCode}","business_date":"${report.businessDate}","hash":"${report.reportHash}","previous_hash":"${report.previousReportHash}","operator":"${report.operatorCode}"}""",
                createdAtEpochMs = now,
            ),
        )
        return RegisterReportSnapshot(report, currencyRows, itemRowsEntity, allocationRows)
    }

    // Closes the register's open shift: under the write lock and in one transaction it builds
    // the "Y" report, marks the shift closed and returns the report snapshot.
    suspend fun closeCurrentShiftY(
        registerCode: String,
        operatorCode: String,
        operatorName: String = operatorCode,
    ): RegisterReportSnapshot = criticalWriteMutex.withLock {
        db.withTransaction {
            // Normalized with Locale.ROOT, so ' reg-01 ' finds REG-01.
            val canonicalRegisterCode = registerCode.trim().uppercase(Locale.ROOT)
            val register = dao.localRegisterByCodeNow(
                org = localOrganizationCode,
                site = localSiteCode,
                code = canonicalRegisterCode,
            ) ?: error("Caisse introuvable")
            // Closing needs an open shift; the message tells the user that the next sale opens one
            // automatically.
            val shift = dao.openRegisterShiftNow(
                org = localOrganizationCode,
                site = localSiteCode,
                registerCode = register.code,
            ) ?: error("Aucun shift ouvert. Une vente ouvrira automatiquement le prochain shift.")
            // Only open orders that still contain items block the close.
            require(dao.nonEmptyOpenOrderCountNow() == 0) {
                "Des commandes ouvertes contiennent encore des articles."
            }
            val now = System.currentTimeMillis()
            // The Y report takes the shift's sequence number and covers the time from the shift
            // opening until now.
            val report = buildRegisterReportTx(
                reportType = "Y",
                reportSequence = shift.sequenceNumber,
                shiftId = shift.id,
                register = register,
                businessDate = shift.businessDate,
                fromEpochMs = shift.openedAtEpochMs,
                toEpochMs = now,
                operatorCode = operatorCode,
                operatorName = operatorName,
            )
            val closingCode = operatorCode.ifBlank { "LOCAL" }
            // Returns the number of rows updated.
            val closing = dao.closeRegisterShift(
                id = shift.id,
                closedAt = now,
                operatorCode = closingCode,
                operatorName = operatorName.ifBlank { closingCode },
            )
            // Anything other than one updated row means the shift was already closed; require
            // throws and the report insert rolls back with it.
            require(closing == 1) { "Le shift a d\u00e9j\u00e0 \u00e9t\u00e9 cl\u00f4tur\u00e9" }
            report
        }
    }


    // Le rapport Z clôture la journée métier courante de la caisse.
    suspend fun createCurrentDayZ(
        registerCode: String,
        operatorCode: String,
        operatorName: String
    ): RegisterReportSnapshot = criticalWriteMutex.withLock {
        // Uppercased with the default locale, unlike the Locale.ROOT used for Y.
        val normalized = registerCode.trim().uppercase()
        db.withTransaction {
            val register = dao.localRegisterByCodeNow(localOrganizationCode, localSiteCode, normalized)
                ?: error("Caisse introuvable")
            // An open shift must first be closed with a Y.
            val openShift = dao.openRegisterShiftNow(localOrganizationCode, localSiteCode, register.code)
            require(openShift == null) { "ClÃ´turez dâ€™abord le shift courant avec un rapport Y." }
            // Open orders that still contain items block the Z, as they block the Y.
            require(dao.nonEmptyOpenOrderCountNow() == 0) { "Des commandes ouvertes contiennent encore des articles." }

            // A Z covers from local midnight until now, not just the last shift.
            val window = currentBusinessDayWindow()
            val now = System.currentTimeMillis()
            // The latest Z for this register and date, if there is one.
            val lastZ = dao.lastDayZNow(
                org = localOrganizationCode,
                site = localSiteCode,
                registerCode = register.code,
                businessDate = window.businessDate
            )
            // Un nouveau Z du même jour exige une vente depuis le Z précédent.
            if (lastZ != null && dao.firstSaleEpochNow(
                    org = localOrganizationCode,
                    site = localSiteCode,
                    registerCode = register.code,
                    fromEpoch = lastZ.createdAtEpochMs,
                    toEpoch = now
                ) == null
            ) {
                // Raised as IllegalArgumentException when no sale has happened since the previous
                // Z, so two Z reports of one day never cover the same period without a new sale.
                throw IllegalArgumentException("Rapport Z dÃ©jÃ\u00a0 crÃ©Ã© pour cette caisse. RÃ©ouvrez la caisse et enregistrez une nouvelle vente avant de pouvoir produire un nouveau Z.")
            }
            // Z sequences count per register and business date: the second Z of a day is number 2.
            val sequence = dao.maxRegisterReportSequenceNow(
                org = localOrganizationCode,
                site = localSiteCode,
                registerCode = register.code,
                businessDate = window.businessDate,
                reportType = "Z"
            ) + 1
            // A Z belongs to no shift, so shiftId is empty.
            buildRegisterReportTx(
                reportType = "Z",
                reportSequence = sequence,
                shiftId = "",
                register = register,
                businessDate = window.businessDate,
                fromEpochMs = window.fromEpochMs,
                toEpochMs = now,
                operatorCode = operatorCode,
                operatorName = operatorName
            )
        }
    }

    suspend fun immutableDayClosuresNow(): List<ImmutableDayClosureEntity> =
        dao.immutableDayClosuresNow(localOrganizationCode, localSiteCode)

    // The closure must exist; its total and adjustment rows are read separately.
    suspend fun immutableDayClosureSnapshot(closureId: String): ImmutableDayClosureSnapshot {
        val closure = dao.immutableDayClosureNow(closureId) ?: error("ClÃ´ture introuvable")
        return ImmutableDayClosureSnapshot(
            closure = closure,
            currencyTotals = dao.dayClosureCurrencyTotalsNow(closureId),
            paymentTotals = dao.dayClosurePaymentTotalsNow(closureId),
            taxTotals = dao.dayClosureTaxTotalsNow(closureId),
            adjustments = dao.dayClosureAdjustmentsNow(closureId)
        )
    }

    // Aggregates the sales, expenses, payments and taxes of one register over a window into
    // unsaved closure rows, whose ids and closure id carry the DRAFT prefix until
    // closeCurrentImmutableDay rewrites them.
    private suspend fun buildImmutableDayClosureDraftTx(
        register: LocalRegisterEntity,
        window: BusinessDayWindow
    ): ImmutableDayClosureDraft {
        // Four DAO aggregates over the same register and window; buildRegisterReportTx passes a
        // shift period or a Z period instead of a full day.
        val salesAggregates = dao.dayClosureSalesAggregateNow(
            localOrganizationCode,
            localSiteCode,
            register.code,
            window.fromEpochMs,
            window.toEpochMs
        )

        val expenseAggregates = dao.dayClosureExpenseAggregateNow(
            localOrganizationCode,
            localSiteCode,
            register.code,
            window.fromEpochMs,
            window.toEpochMs
        )

        val paymentAggregates = dao.dayClosurePaymentAggregateNow(
            localOrganizationCode,
            localSiteCode,
            register.code,
            window.fromEpochMs,
            window.toEpochMs
        )

        val taxAggregates = dao.dayClosureTaxAggregateNow(
            localOrganizationCode,
            localSiteCode,
            register.code,
            window.fromEpochMs,
            window.toEpochMs
        )

        // Keyed by currency; associateBy keeps the last row if a currency appears twice.
        val salesByCurrency = salesAggregates.associateBy { it.currency }
        val expensesByCurrency = expenseAggregates.associateBy { it.currency }

        // Only cash payments count towards the cash expected in the drawer.
        val cashPaymentsByCurrency = paymentAggregates
            .filter { it.paymentMethodCode == "CASH" }
            .groupBy { it.currency }
            .mapValues { entry -> entry.value.sumOf { it.amountMinor } }

        // Every currency seen in any aggregate gets a row, sorted by code, so a currency with only
        // expenses still appears with zero sales.
        val currencies = salesAggregates.map { it.currency }
            .plus(expenseAggregates.map { it.currency })
            .plus(paymentAggregates.map { it.currency })
            .plus(taxAggregates.map { it.currency })
            .distinct()
            .sorted()

        val currencyTotals = currencies.map { currency ->
            val sales = salesByCurrency[currency]
            val expenses = expensesByCurrency[currency]

            val totalExpensesMinor =
                expenses?.expensesMinor ?: 0L

            val cashPaymentsMinor =
                cashPaymentsByCurrency[currency] ?: 0L

            val totalCashExpensesMinor =
                expenses?.cashExpensesMinor ?: 0L

            // Cash in the drawer is cash payments minus cash expenses: 50000 in and 12000 out give
            // 38000.
            val expectedCashMinor =
                cashPaymentsMinor - totalCashExpensesMinor

            // The net position is all sales minus all expenses, whatever the payment method.
            val netPositionMinor =
                (sales?.salesMinor ?: 0L) - totalExpensesMinor

            // Aggregates that are absent count as zero.
            DayClosureCurrencyTotalEntity(
                "DRAFT::$currency",
                "DRAFT",
                currency = currency,
                saleCount = sales?.saleCount ?: 0,
                subtotalMinor = sales?.subtotalMinor ?: 0L,
                discountMinor = sales?.discountMinor ?: 0L,
                netMinor = sales?.netMinor ?: 0L,
                taxMinor = sales?.taxMinor ?: 0L,
                salesMinor = sales?.salesMinor ?: 0L,
                expensesMinor = totalExpensesMinor,
                cashExpensesMinor = totalCashExpensesMinor,
                cashPaymentsMinor = cashPaymentsMinor,
                expectedCashMinor = expectedCashMinor,
                netPositionMinor = netPositionMinor
            )
        }

        // Payment rows keep the aggregate order and are indexed; a blank method code becomes
        // LEGACY.
        val paymentTotals = paymentAggregates.mapIndexed { index, aggregate ->
            DayClosurePaymentTotalEntity(
                "DRAFT::PAY::$index",
                "DRAFT",
                currency = aggregate.currency,
                paymentMethodCode = aggregate.paymentMethodCode.ifBlank {
                    "LEGACY"
                },
                amountMinor = aggregate.amountMinor
            )
        }

        // Tax rows are copied one to one from the aggregate.
        val taxTotals = taxAggregates.mapIndexed { index, aggregate ->
            DayClosureTaxTotalEntity(
                "DRAFT::TAX::$index",
                "DRAFT",
                currency = aggregate.currency,
                taxId = aggregate.taxId,
                taxNameSnapshot = aggregate.taxNameSnapshot,
                taxRateBps = aggregate.taxRateBps,
                netMinor = aggregate.netMinor,
                taxMinor = aggregate.taxMinor,
                grossMinor = aggregate.grossMinor
            )
        }

        return ImmutableDayClosureDraft(
            register,
            window.businessDate,
            window.fromEpochMs,
            window.toEpochMs,
            currencyTotals,
            paymentTotals,
            taxTotals
        )
    }

    // Shows what closing now would record, without writing or taking the lock; a register already
    // closed for today is refused.
    suspend fun previewCurrentImmutableDayClosure(
        registerCode: String
    ): ImmutableDayClosureDraft {
        // Uppercased with the default locale.
        val normalizedCode = registerCode.trim().uppercase()

        val register = dao.localRegisterByCodeNow(
            localOrganizationCode,
            localSiteCode,
            normalizedCode
        ) ?: error("Caisse introuvable")

        val window = currentBusinessDayWindow()

        dao.immutableDayClosureByKeyNow(
            localOrganizationCode,
            localSiteCode,
            register.code,
            window.businessDate
        )?.let {
            // Raised as IllegalArgumentException naming the business date.
            throw IllegalArgumentException(
                "Cette caisse est d\u00c3\u00a9j\u00c3\u00a0 cl\u00c3\u00b4tur\u00c3\u00a9e pour " +
                    window.businessDate
            )
        }

        return buildImmutableDayClosureDraftTx(
            register = register,
            window = window
        )
    }

    // Builds the canonical text of a closure, with its totals in a fixed order.
    private fun canonicalClosureMaterial(
        organizationCode: String,
        siteCode: String,
        registerCode: String,
        registerName: String,
        businessDate: String,
        fromEpochMs: Long,
        toEpochMs: Long,
        operatorCode: String,
        operatorName: String,
        previousClosureHash: String,
        currencyTotals: List<DayClosureCurrencyTotalEntity>,
        paymentTotals: List<DayClosurePaymentTotalEntity>,
        taxTotals: List<DayClosureTaxTotalEntity>
    ): String {
        val builder = StringBuilder()

        // Fixed version header, part of the hashed text.
        builder.append("WOLO_DAY_CLOSURE_V1\n")
        // One key=value field per line, ending with the previous closure's hash, so each closure
        // chains to the one before.
        builder.append("org=").append(organizationCode).append("\n")
        builder.append("site=").append(siteCode).append("\n")
        builder.append("register=").append(registerCode).append("\n")
        builder.append("register_name=").append(registerName).append("\n")
        builder.append("date=").append(businessDate).append("\n")
        builder.append("from=").append(fromEpochMs).append("\n")
        builder.append("to=").append(toEpochMs).append("\n")
        builder.append("operator=").append(operatorCode).append("\n")
        builder.append("operator_name=").append(operatorName).append("\n")
        builder.append("previous=").append(previousClosureHash).append("\n")

        // Rows are sorted here, so the hash does not depend on the order in which the DAO returns
        // them. Row ids and closure ids are left out, so rewriting the DRAFT ids does not change
        // the hash.
        currencyTotals
            .sortedBy { it.currency }
            .forEach { total ->
                builder.append("CUR|")
                builder.append(total.currency).append("|")
                builder.append(total.saleCount).append("|")
                builder.append(total.subtotalMinor).append("|")
                builder.append(total.discountMinor).append("|")
                builder.append(total.netMinor).append("|")
                builder.append(total.taxMinor).append("|")
                builder.append(total.salesMinor).append("|")
                builder.append(total.expensesMinor).append("|")
                builder.append(total.cashExpensesMinor).append("|")
                builder.append(total.cashPaymentsMinor).append("|")
                builder.append(total.expectedCashMinor).append("|")
                builder.append(total.netPositionMinor).append("\n")
            }

        // Payments are sorted by currency, then by method code.
        paymentTotals
            .sortedWith(compareBy({ it.currency }, { it.paymentMethodCode }))
            .forEach { total ->
                builder.append("PAY|")
                builder.append(total.currency).append("|")
                builder.append(total.paymentMethodCode).append("|")
                builder.append(total.amountMinor).append("\n")
            }

        // Taxes are sorted by currency, tax id and rate.
        taxTotals
            .sortedWith(compareBy({ it.currency }, { it.taxId }, { it.taxRateBps }))
            .forEach { total ->
                builder.append("TAX|")
                builder.append(total.currency).append("|")
                builder.append(total.taxId).append("|")
                builder.append(total.taxNameSnapshot).append("|")
                builder.append(total.taxRateBps).append("|")
                builder.append(total.netMinor).append("|")
                builder.append(total.taxMinor).append("|")
                builder.append(total.grossMinor).append("\n")
            }

        return builder.toString()
    }

    // This file is an excerpt of the LocalSalesRepository class. It holds the private helper that builds
    // the text of a day-closure report from a register, its dates, hashes and currency, payment and tax totals.
    // Members used here but declared elsewhere in the class:
    //   val localSiteCode: String
    //   suspend fun closeCurrentImmutableDay(registerCode: String, operatorCode: String, operatorNameSnapshot: String = operatorCode): ImmutableDayClosureSnapshot
    private fun buildDayClosureReportText(
        register: LocalRegisterEntity,
        businessDate: String,
        operatorCode: String,
        firstActivityEpochMs: Long,
        closedAtEpochMs: Long,
        closureHash: String,
        previousClosureHash: String,
        currencyTotals: List<DayClosureCurrencyTotalEntity>,
        paymentTotals: List<DayClosurePaymentTotalEntity>,
        taxTotals: List<DayClosureTaxTotalEntity>,
    ): String {
        // Human-readable closure slip; the hash lines at the end let a printed copy be matched to
        // the stored closure.
        return buildString {
            appendLine("WOLO LITE")
            appendLine("CL\u00c3\u201dTURE JOURNALI\u00c3\u02c6RE IMMUTABLE")
            appendLine("--------------------------------")
            // The site shown is the current scope's site code.
            appendLine("Site : $localSiteCode")
            appendLine("Caisse : ${register.code} \u00c2\u00b7 ${register.name}")
            // One formatter, in the device's locale and time zone, for both times.
            val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            appendLine("Date : $businessDate")
            appendLine("D\u00c3\u00a9but op\u00c3\u00a9rations : ${fmt.format(Date(firstActivityEpochMs))}")
            appendLine("Cl\u00c3\u00b4ture : ${fmt.format(Date(closedAtEpochMs))}")
            appendLine("Op\u00c3\u00a9rateur : $operatorCode")
            appendLine("--------------------------------")
            // Currencies sorted by code, in the same order as in the hashed material.
            currencyTotals.sortedBy { it.currency }.forEach { total ->
                appendLine(total.currency)
                appendLine("  Ventes : ${LocalFx.format(total.salesMinor, total.currency)}")
                appendLine("  Sous-total : ${LocalFx.format(total.subtotalMinor, total.currency)}")
                appendLine("  Remises : ${LocalFx.format(total.discountMinor, total.currency)}")
                appendLine("  Taxes : ${LocalFx.format(total.taxMinor, total.currency)}")
                appendLine("  D\u00c3\u00a9penses : ${LocalFx.format(total.expensesMinor, total.currency)}")
                appendLine("  D\u00c3\u00a9penses cash : ${LocalFx.format(total.cashExpensesMinor, total.currency)}")
                appendLine("  Cash encaiss\u00c3\u00a9 : ${LocalFx.format(total.cashPaymentsMinor, total.currency)}")
                appendLine("  Cash attendu : ${LocalFx.format(total.expectedCashMinor, total.currency)}")
                appendLine("  Position nette : ${LocalFx.format(total.netPositionMinor, total.currency)}")
            }
            if (paymentTotals.isNotEmpty()) {
                appendLine("--------------------------------")
                appendLine("PAIEMENTS")
                paymentTotals.forEach { payment ->
                    appendLine("${payment.currency} \u00c2\u00b7 ${payment.paymentMethodCode} : ${LocalFx.format(payment.amountMinor, payment.currency)}")
                }
            }
            if (taxTotals.isNotEmpty()) {
                appendLine("--------------------------------")
                appendLine("TAXES")
                taxTotals.forEach { tax ->
                    // Falls back to the tax id, then to a fixed label, when the name snapshot is blank
                    val label = tax.taxNameSnapshot.ifBlank { tax.taxId.ifBlank { "Sans taxe" } }
                    // The rate prints as bps / 100.0, so 1650 shows as 16.5%.
                    appendLine("${tax.currency} \u00c2\u00b7 $label \u00c2\u00b7 ${tax.taxRateBps / 100.0}% : ${LocalFx.format(tax.taxMinor, tax.currency)}")
                }
            }
            appendLine("--------------------------------")
            appendLine("HASH : $closureHash")
            // A first closure has no previous hash, so this line is left out.
            if (previousClosureHash.isNotBlank()) appendLine("HASH PR\u00c3\u2030C\u00c3\u2030DENT : $previousClosureHash")
            appendLine("IMMUTABLE \u00c2\u00b7 CORRECTIONS PAR AJUSTEMENT UNIQUEMENT")
        }
    }

    // Closes the current business day of a register. The closure, its totals, an audit event
    // and an outbox event are written in one transaction; a closure already stored for the
    // same day is never replaced.
suspend fun closeCurrentImmutableDay(registerCode: String, operatorCode: String, operatorNameSnapshot: String): ImmutableDayClosureSnapshot {
        return criticalWriteMutex.withLock {
            db.withTransaction {
                // Locale.ROOT keeps the uppercasing the same whatever the device language.
                val cleanRegisterCode = registerCode.trim().uppercase(Locale.ROOT)
                val register = dao.localRegisterByCodeNow(getLocalOrganizationCode(), getLocalSiteCode(), cleanRegisterCode) ?: throw IllegalStateException("Caisse introuvable")
                val window = currentBusinessDayWindow()
                // One closure per register and business date; a second attempt raises
                // IllegalArgumentException.
                val existing = dao.immutableDayClosureByKeyNow(getLocalOrganizationCode(), getLocalSiteCode(), register.code, window.businessDate)
                require(existing == null) { "Cl\u00c3\u00b4ture d\u00c3\u00a9j\u00c3\u00a0 valid\u00c3\u00a9e pour ${register.code} le ${window.businessDate}. Elle est immuable." }
                // Open orders that still contain items block the closure.
                require(dao.nonEmptyOpenOrderCountNow() == 0) { "Des commandes ouvertes contiennent encore des articles. Encaissez-les ou annulez-les avant la cl\u00c3\u00b4ture." }
                // Totals for the whole day window.
                val draft = buildImmutableDayClosureDraftTx(register, window)
                val closureId = UUID.randomUUID().toString()
                // DRAFT ids are replaced by ids scoped to the closure, such as closureId::CUR::USD
                // and closureId::PAY::0.
                val currencyRows = draft.currencyTotals.map { row ->
                    row.copy(id = "$closureId::CUR::${row.currency}", closureId = closureId)
                }
                val paymentRows = draft.paymentTotals.mapIndexed { index, row ->
                    row.copy(id = "$closureId::PAY::$index", closureId = closureId)
                }
                val taxRows = draft.taxTotals.mapIndexed { index, row ->
                    row.copy(id = "$closureId::TAX::$index", closureId = closureId)
                }
                // The previous closure of the same register, whose hash starts this closure's
                // chain; empty for the first closure.
                val previousClosure = dao.previousImmutableDayClosureNow(getLocalOrganizationCode(), getLocalSiteCode(), register.code)
                val previousHash = previousClosure?.closureHash.orEmpty()
                val safeOperatorCode = operatorCode.ifBlank { "LOCAL" }
                val safeOperatorName = operatorNameSnapshot.ifBlank { safeOperatorCode }
                // Hashed over the full day window, from midnight to the next midnight, not up to
                // the closing time.
                val canonical = canonicalClosureMaterial(
                    getLocalOrganizationCode(),
                    getLocalSiteCode(),
                    register.code,
                    register.name,
                    window.businessDate,
                    window.fromEpochMs,
                    window.toEpochMs,
                    safeOperatorCode,
                    safeOperatorName,
                    previousHash,
                    currencyRows,
                    paymentRows,
                    taxRows
                )
                val closureHash = sha256Hex(canonical)
                val now = System.currentTimeMillis()
                // The first sale or expense time of the day is used only as the start shown in the
                // printed text; with neither, it is now.
                val firstSaleEpoch = dao.firstSaleEpochNow(getLocalOrganizationCode(), getLocalSiteCode(), register.code, window.fromEpochMs, window.toEpochMs)
                val firstExpenseEpoch = dao.firstExpenseEpochNow(getLocalOrganizationCode(), getLocalSiteCode(), register.code, window.fromEpochMs, window.toEpochMs)
                val periodStart = listOfNotNull(firstSaleEpoch, firstExpenseEpoch).minOrNull() ?: now
                val report = buildDayClosureReportText(register, window.businessDate, safeOperatorCode, periodStart, now, closureHash, previousHash, currencyRows, paymentRows, taxRows)
                // Stored as CLOSED with its canonical hash, its previous hash and its printed
                // text.
                val closure = ImmutableDayClosureEntity(closureId, getLocalOrganizationCode(), getLocalSiteCode(), register.code, register.name, window.businessDate, window.fromEpochMs, window.toEpochMs, "CLOSED", safeOperatorCode, safeOperatorName, previousHash, closureHash, report, now)
                dao.insertImmutableDayClosure(closure)
                // Total rows are inserted only when there are any.
                if (currencyRows.isNotEmpty()) dao.insertDayClosureCurrencyTotals(currencyRows)
                if (paymentRows.isNotEmpty()) dao.insertDayClosurePaymentTotals(paymentRows)
                if (taxRows.isNotEmpty()) dao.insertDayClosureTaxTotals(taxRows)
                val audit = AuditEventEntity(id = UUID.randomUUID().toString(), eventType = "IMMUTABLE_DAY_CLOSURE_CREATED", sourceId = closure.id, message = "${closure.businessDate} / ${closure.registerCode} / hash=${closure.closureHash} / operator=$safeOperatorCode", createdAtEpochMs = now)
                dao.insertAudit(audit)
                // The idempotency key is site, register and business date, giving one event per
                // closed day.
                val outbox = OutboxEventEntity(id = UUID.randomUUID().toString(), eventType = "IMMUTABLE_DAY_CLOSURE_CREATED", sourceId = closure.id, idempotencyKey = "DAYCLOSE::${closure.siteCode}::${closure.registerCode}::${closure.businessDate}", payloadJson = """{"closure_id":"${closure.id}","site":"${closure.siteCode}","register":"${closure.registerCode}","business_date":"${closure.businessDate}","closure_hash":"${closure.closureHash}","previous_hash":"${closure.previousClosureHash}","operator_code":"${closure.operatorCode}"}""", createdAtEpochMs = now)
                dao.insertOutbox(outbox)
                // A new closure has no adjustments yet.
                ImmutableDayClosureSnapshot(closure, currencyRows, paymentRows, taxRows, emptyList())
            }
        }
    }

    /** Vérifie la somme immuable de la clôture. */
    suspend fun verifyImmutableDayClosureHash(closureId: String): Boolean {
        // Recomputes the digest from the stored closure and total rows; returns true only when it
        // matches the stored hash.
        val snapshot = immutableDayClosureSnapshot(closureId)
        val closure = snapshot.closure
        val material = canonicalClosureMaterial(
            organizationCode = closure.organizationCode,
            siteCode = closure.siteCode,
            registerCode = closure.registerCode,
            registerName = closure.registerNameSnapshot,
            businessDate = closure.businessDate,
            fromEpochMs = closure.fromEpochMs,
            toEpochMs = closure.toEpochMs,
            operatorCode = closure.operatorCode,
            operatorName = closure.operatorNameSnapshot,
            previousClosureHash = closure.previousClosureHash,
            currencyTotals = snapshot.currencyTotals,
            paymentTotals = snapshot.paymentTotals,
            taxTotals = snapshot.taxTotals
        )
        return sha256Hex(material) == closure.closureHash
    }

    /**
     * Ajoute une correction append-only à une clôture déjà immuable. L'ancienne clôture et ses
     * totaux restent inchangés, puis la correction entre dans la chaîne d'audit et l'outbox.
     */
    suspend fun addImmutableDayClosureAdjustment(
        closureId: String,
        currency: String,
        amountMinor: Long,
        reason: String,
        operatorCode: String,
        operatorNameSnapshot: String = operatorCode
    ): DayClosureAdjustmentEntity {
        // The amount may be positive or negative but not zero, and the reason needs 4 characters
        // after trimming.
        require(amountMinor != 0L) { "Le montant d'ajustement ne peut pas être nul" }
        require(reason.trim().length >= 4) { "Motif d'ajustement requis" }
        val normalizedCurrency = currency.trim().uppercase()
        // Only USD, CDF and EUR are accepted, after trimming and uppercasing.
        require(normalizedCurrency in setOf("USD", "CDF", "EUR")) { "Devise d'ajustement invalide" }
        return criticalWriteMutex.withLock {
            db.withTransaction {
                val closure = dao.immutableDayClosureNow(closureId)
                    ?: error("Clôture introuvable")
                // Only closures with status CLOSED accept adjustments.
                require(closure.status == "CLOSED") { "Clôture invalide" }
                // Adjustments form their own hash chain per closure; the first one starts from an
                // empty previous hash.
                val previousAdjustmentHash = dao.lastDayClosureAdjustmentNow(closureId)?.adjustmentHash.orEmpty()
                val createdAt = System.currentTimeMillis()
                val normalizedOperator = operatorCode.ifBlank { "LOCAL" }
                val normalizedOperatorName = operatorNameSnapshot.ifBlank { normalizedOperator }
                val id = UUID.randomUUID().toString()
                // The material includes the closure hash, the previous adjustment hash, the new id
                // and the time, so every adjustment digest is unique and tied to its closure.
                val material = buildString {
                    append("WOLO_DAY_CLOSURE_ADJUSTMENT_V1\n")
                    append("closure=").append(closure.id).append('\n')
                    append("closure_hash=").append(closure.closureHash).append('\n')
                    append("previous_adjustment=").append(previousAdjustmentHash).append('\n')
                    append("id=").append(id).append('\n')
                    append("currency=").append(normalizedCurrency).append('\n')
                    append("amount=").append(amountMinor).append('\n')
                    append("reason=").append(reason.trim()).append('\n')
                    append("operator=").append(normalizedOperator).append('\n')
                    append("operator_name=").append(normalizedOperatorName).append('\n')
                    append("created=").append(createdAt).append('\n')
                }
                val adjustment = DayClosureAdjustmentEntity(
                    id = id,
                    closureId = closure.id,
                    currency = normalizedCurrency,
                    amountMinor = amountMinor,
                    reason = reason.trim(),
                    operatorCode = normalizedOperator,
                    operatorNameSnapshot = normalizedOperatorName,
                    previousAdjustmentHash = previousAdjustmentHash,
                    adjustmentHash = sha256Hex(material),
                    createdAtEpochMs = createdAt
                )
                // The closure and its totals are not changed; only the adjustment and its audit
                // and outbox rows are added.
                dao.insertDayClosureAdjustment(adjustment)
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "DAY_CLOSURE_ADJUSTMENT_CREATED", adjustment.id,
                    "closure=${closure.id} / ${adjustment.currency} / amount=${adjustment.amountMinor} / reason=${adjustment.reason} / hash=${adjustment.adjustmentHash}", createdAt))
                // Free-text fields are JSON-quoted so they cannot alter the payload structure.
                dao.insertOutbox(OutboxEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "DAY_CLOSURE_ADJUSTMENT_CREATED",
                    sourceId = adjustment.id,
                    idempotencyKey = "DAYCLOSE-ADJ::${adjustment.id}",
                    payloadJson = "{\"adjustment_id\":\"${adjustment.id}\",\"closure_id\":\"${closure.id}\"," +
                        "\"currency\":\"${adjustment.currency}\",\"amount_minor\":${adjustment.amountMinor}," +
                        "\"reason\":${JSONObject.quote(adjustment.reason)},\"adjustment_hash\":\"${adjustment.adjustmentHash}\"," +
                        "\"operator_code\":${JSONObject.quote(adjustment.operatorCode)}}",
                    createdAtEpochMs = createdAt
                ))
                adjustment
            }
        }
    }

    /** Export immuable du texte de clôture journalière ; aucune mutation métier. */
    suspend fun immutableDayClosureReportText(closureId: String): String =
        dao.immutableDayClosureNow(closureId)?.reportText ?: error("Cl\u00c3\u00b4ture introuvable")

    // Audits a document action on an existing closure; the event type appends the action, as in
    // DAY_CLOSURE_DOCUMENT_PREVIEW.
    suspend fun recordDayClosureDocumentAction(closureId: String, action: String, operatorCode: String) {
        require(action in setOf("PREVIEW", "REPRINT_ANDROID", "SHARE_ANDROID", "EXPORT_PDF")) { "Action document cl\u00c3\u00b4ture invalide" }
        require(dao.immutableDayClosureNow(closureId) != null) { "Cl\u00c3\u00b4ture introuvable" }
        val now = System.currentTimeMillis()
        dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "DAY_CLOSURE_DOCUMENT_$action", closureId, "operator=${operatorCode.ifBlank { "LOCAL" }}", now))
    }

    suspend fun noticesNow() = dao.noticesNow(getLocalOrganizationCode(), getLocalSiteCode())

    // A title is required; the body may be empty after trimming.
    suspend fun addNotice(title: String, body: String) {
        require(title.isNotBlank()) { "Titre requis" }
        val now = System.currentTimeMillis()
        db.withTransaction {
            val note = NoticeboardNoteEntity(UUID.randomUUID().toString(), getLocalOrganizationCode(), getLocalSiteCode(), title.trim(), body.trim(), now)
            dao.insertNotice(note)
            dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "NOTICEBOARD_NOTE_CREATED", note.id, note.title, now))
        }
    }

    // Only the customer count is scoped; the other counts come from DAO queries with no
    // organization or site arguments.
    suspend fun localDeviceSummary(): Map<String, Int> = mapOf(
        "sales" to dao.saleCountNow(),
        "customers" to dao.customerCountNow(getLocalOrganizationCode(), getLocalSiteCode()),
        "catalog" to dao.catalogCountNow(),
        "open_orders" to dao.openOrderCountNow(),
        "outbox" to dao.outboxCountNow()
    )

    suspend fun hotelStaysNow() = dao.hotelStaysNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun addHotelStay(roomCode: String, guestName: String, folioMinor: Long, currency: String) {
        require(roomCode.isNotBlank()) { "Chambre requise" }
        require(guestName.isNotBlank()) { "Client requis" }
        val now = System.currentTimeMillis()
        db.withTransaction {
            val stay = HotelLocalStayEntity(UUID.randomUUID().toString(), getLocalOrganizationCode(), getLocalSiteCode(), roomCode.trim(), guestName.trim(), "OPEN", folioMinor.coerceAtLeast(0), currency, now)
            dao.insertHotelStay(stay)
            dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "HOTEL_LOCAL_STAY_CREATED", stay.id, "${stay.roomCode} / ${stay.guestName}", now))
        }
    }

    suspend fun pharmacyLotsNow() = dao.pharmacyLotsNow(getLocalOrganizationCode(), getLocalSiteCode())

    // Suspend functions that add pharmacy lots, station readings, school fees and clinic acts
    // inside a database transaction with a matching audit event, and the reads of the
    // current catalog and station, school and clinic lists.
    // Members used here and declared elsewhere in the class:
    //   fun getLocalOrganizationCode(): String
    //   fun getLocalSiteCode(): String
    suspend fun addPharmacyLot(
        productName: String,
        lotCode: String,
        expiryEpochMs: Long,
        quantity: Int,
    ) {
        require(productName.isNotBlank()) { "Produit requis" }
        require(lotCode.isNotBlank()) { "Lot requis" }
        require(quantity >= 0) { "Quantit\u00c3\u00a9 invalide" }
        val now = System.currentTimeMillis()
        db.withTransaction {
            val entity = PharmacyLocalLotEntity(
                id = UUID.randomUUID().toString(),
                organizationCode = getLocalOrganizationCode(),
                siteCode = getLocalSiteCode(),
                productName = productName.trim(),
                lotCode = lotCode.trim(),
                expiryEpochMs = expiryEpochMs,
                quantity = quantity,
                createdAtEpochMs = now,
            )
            dao.insertPharmacyLot(entity)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "PHARMACY_LOCAL_LOT_CREATED",
                    sourceId = entity.id,
                    message = "${entity.productName} / lot ${entity.lotCode}",
                    createdAtEpochMs = now,
                )
            )
        }
    }

    suspend fun stationReadingsNow(): List<StationLocalReadingEntity> =
        dao.stationReadingsNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun addStationReading(
        pumpCode: String,
        productLabel: String,
        openingIndex: Double,
        closingIndex: Double,
    ) {
        require(pumpCode.isNotBlank()) { "Pompe requise" }
        require(closingIndex >= openingIndex) { "Index final inf\u00c3\u00a9rieur \u00c3\u00a0 l'index initial" }
        val now = System.currentTimeMillis()
        db.withTransaction {
            val entity = StationLocalReadingEntity(
                id = UUID.randomUUID().toString(),
                organizationCode = getLocalOrganizationCode(),
                siteCode = getLocalSiteCode(),
                pumpCode = pumpCode.trim(),
                productLabel = productLabel.trim().ifBlank { "Carburant" },
                openingIndex = openingIndex,
                closingIndex = closingIndex,
                liters = closingIndex - openingIndex,
                createdAtEpochMs = now,
            )
            dao.insertStationReading(entity)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "STATION_LOCAL_READING_CREATED",
                    sourceId = entity.id,
                    message = "${entity.pumpCode} / ${entity.liters} L",
                    createdAtEpochMs = now,
                )
            )
        }
    }

    suspend fun schoolFeesNow(): List<SchoolLocalFeeEntity> =
        dao.schoolFeesNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun addSchoolFee(
        studentName: String,
        className: String,
        period: String,
        amountMinor: Long,
        currency: String,
        paid: Boolean,
    ) {
        require(studentName.isNotBlank()) { "\u00c3\u2030l\u00c3\u00a8ve requis" }
        require(period.isNotBlank()) { "P\u00c3\u00a9riode requise" }
        val now = System.currentTimeMillis()
        db.withTransaction {
            val entity = SchoolLocalFeeEntity(
                id = UUID.randomUUID().toString(),
                organizationCode = getLocalOrganizationCode(),
                siteCode = getLocalSiteCode(),
                studentName = studentName.trim(),
                className = className.trim(),
                period = period.trim(),
                amountMinor = amountMinor.coerceAtLeast(0L),
                currency = currency,
                paid = paid,
                createdAtEpochMs = now,
            )
            dao.insertSchoolFee(entity)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "SCHOOL_LOCAL_FEE_CREATED",
                    sourceId = entity.id,
                    message = "${entity.studentName} / ${entity.period} / ${entity.currency}",
                    createdAtEpochMs = now,
                )
            )
        }
    }

    suspend fun clinicActsNow(): List<ClinicLocalActEntity> =
        dao.clinicActsNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun addClinicAct(
        patientName: String,
        actLabel: String,
        payer: String,
        amountMinor: Long,
        currency: String,
    ) {
        require(patientName.isNotBlank()) { "Patient requis" }
        require(actLabel.isNotBlank()) { "Acte requis" }
        val now = System.currentTimeMillis()
        db.withTransaction {
            val entity = ClinicLocalActEntity(
                id = UUID.randomUUID().toString(),
                organizationCode = getLocalOrganizationCode(),
                siteCode = getLocalSiteCode(),
                patientName = patientName.trim(),
                actLabel = actLabel.trim(),
                payer = payer.trim().ifBlank { "Patient" },
                amountMinor = amountMinor.coerceAtLeast(0L),
                currency = currency,
                createdAtEpochMs = now,
            )
            dao.insertClinicAct(entity)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "CLINIC_LOCAL_ACT_CREATED",
                    sourceId = entity.id,
                    message = "${entity.patientName} / ${entity.actLabel}",
                    createdAtEpochMs = now,
                )
            )
        }
    }

    suspend fun catalogCategoriesNow(profile: SalesProfile): List<CatalogCategoryEntity> =
        dao.catalogCategoriesNow(getLocalOrganizationCode(), getLocalSiteCode(), profile.name)

    suspend fun saveCatalogCategory(
        id: String?,
        profile: SalesProfile,
        name: String
    ): String {
        require(name.isNotBlank()) { "Nom catÃ©gorie requis" }
        // The row's createdAtEpochMs and the audit event share this one timestamp.
        val timestamp = System.currentTimeMillis()
        val entity = CatalogCategoryEntity(
            id = id.takeIf { !it.isNullOrBlank() } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            profileCode = profile.name,
            name = name.trim(),
            active = true,
            createdAtEpochMs = timestamp
        )
        db.withTransaction {
            dao.upsertCatalogCategory(entity)
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    "CATALOG_CATEGORY_SAVED",
                    entity.id,
                    "${profile.name} / ${entity.name}",
                    timestamp
                )
            )
        }
        return entity.id
    }

    suspend fun deactivateCatalogCategory(id: String) {
        db.withTransaction {
            dao.deactivateCatalogCategory(id)
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    "CATALOG_CATEGORY_DEACTIVATED",
                    id,
                    "soft-delete",
                    System.currentTimeMillis()
                )
            )
        }
    }

    suspend fun uomsNow(): List<UnitOfMeasureEntity> {
        dao.insertUoms(defaultUoms())
        return dao.uomsNow()
    }

    suspend fun resolveCatalogCode(profile: SalesProfile, raw: String): CatalogItemEntity? {
        val clean = raw.trim()
        if (clean.isBlank()) return null
        // A barcode alias wins only if it points to an active item of the same profile; otherwise fall back to the legacy code.
        return dao.catalogBarcodeAliasNow(clean)?.let { alias -> dao.catalogItemNow(alias.itemId)?.takeIf { it.active && it.profileCode == profile.name } }
            ?: dao.catalogItemByLegacyCode(profile.name, clean)
    }

    suspend fun catalogChildrenNow(parentItemId: String): List<CatalogItemEntity> = dao.catalogChildrenNow(parentItemId)
    suspend fun variantDimensionsNow(parentItemId: String): List<VariantDimensionEntity> = dao.variantDimensionsNow(parentItemId)
    suspend fun variantValuesNow(dimensionId: String): List<VariantValueEntity> = dao.variantValuesNow(dimensionId)
    suspend fun catalogBarcodesNow(itemId: String): List<CatalogBarcodeAliasEntity> = dao.catalogBarcodesNow(itemId)

    suspend fun saveVariantDimension(parentItemId: String, name: String): String {
        require(name.isNotBlank()) { "Nom de variante requis" }
        val parent = dao.catalogItemNow(parentItemId) ?: error("Article parent introuvable")
        require(parent.catalogRole == "SKU") { "Les dimensions doivent \u00c3\u00aatre rattach\u00c3\u00a9es \u00c3\u00a0 l'article parent" }
        val dimensions = dao.variantDimensionsNow(parentItemId)
        require(dimensions.size < 6) { "Maximum 6 dimensions de variante" }
        val cleanName = name.trim()
        require(dimensions.none { it.name.equals(cleanName, ignoreCase = true) }) { "Cette dimension existe d\u00c3\u00a9j\u00c3\u00a0" }
        val dimension = VariantDimensionEntity(
            id = UUID.randomUUID().toString(),
            parentItemId = parentItemId,
            name = cleanName,
            position = (dimensions.maxOfOrNull { it.position } ?: 0) + 1,
        )
        db.withTransaction {
            dao.upsertVariantDimension(dimension)
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    "VARIANT_DIMENSION_CREATED",
                    dimension.id,
                    "${parent.id} / ${dimension.name} / position=${dimension.position}",
                    System.currentTimeMillis(),
                ),
            )
        }
        return dimension.id
    }

    suspend fun saveVariantValue(dimensionId: String, value: String): String {
        require(value.isNotBlank()) { "Valeur de variante requise" }
        val values = dao.variantValuesNow(dimensionId)
        val cleanValue = value.trim()
        require(values.none { it.value.equals(cleanValue, ignoreCase = true) }) { "Cette valeur existe d\u00c3\u00a9j\u00c3\u00a0" }
        val variantValue = VariantValueEntity(
            id = UUID.randomUUID().toString(),
            dimensionId = dimensionId,
            value = cleanValue,
            sortOrder = (values.maxOfOrNull { it.sortOrder } ?: 0) + 1,
        )
        dao.upsertVariantValue(variantValue)
        return variantValue.id
    }

    suspend fun updateCatalogBaseUom(itemId: String, uomCode: String) {
        val item = dao.catalogItemNow(itemId) ?: error("Article introuvable")
        require(item.catalogRole != "PACKAGING") { "Le packaging h\u00c3\u00a9rite de l'unit\u00c3\u00a9 de stock du SKU source" }
        val uom = uomsNow().firstOrNull { it.code == uomCode } ?: error("Unit\u00c3\u00a9 inconnue")
        if (item.baseUomCode != uom.code) {
            require(dao.stockMovementCountForItem(item.id) == 0) { "Impossible de changer l'unit\u00c3\u00a9 de stock apr\u00c3\u00a8s des mouvements" }
        }
        dao.upsertCatalogItem(
            item.copy(
                baseUomCode = uom.code,
                sellUomCode = uom.code,
                stockItemId = item.stockItemId.ifBlank { item.id },
                baseQuantityPerSaleUnit = 1,
            ),
        )
    }

    // Validates a barcode, links it to a catalog item and stores it as a barcode alias.
    suspend fun saveCatalogBarcodeAlias(itemId: String, barcode: String, secondaryLabel: String): String {
        require(barcode.isNotBlank()) { "Code-barres requis" }
        val item = dao.catalogItemNow(itemId) ?: error("SKU introuvable")
        val cleanBarcode = barcode.trim()
        val existing = dao.catalogBarcodeAliasNow(cleanBarcode)
        require(existing == null || existing.itemId == item.id) { "Code-barres d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9 par un autre SKU" }
        val alias = CatalogBarcodeAliasEntity(
            id = existing?.id ?: UUID.randomUUID().toString(),
            itemId = item.id,
            barcode = cleanBarcode,
            label = secondaryLabel.trim().ifBlank { "Code secondaire" },
            active = true
        )
        dao.upsertCatalogBarcodeAlias(alias)
        return alias.id
    }

    // Validates a variant SKU, checks its parent and dimension values, then stores the new
    // catalog row, its variant assignments, an optional barcode alias and an audit event.
    suspend fun createVariantSku(
        parentItemId: String,
        sku: String,
        designation: String,
        selectedValueIds: List<String>,
        priceUsdCentsOverride: Long?,
        barcode: String
    ): String {
        require(sku.isNotBlank()) { "SKU variante requis" }
        require(designation.isNotBlank()) { "D\u00c3\u00a9signation variante requise" }
        require(selectedValueIds.isNotEmpty()) { "S\u00c3\u00a9lectionnez au moins une valeur de variante" }
        val parent = dao.catalogItemNow(parentItemId) ?: error("Article parent introuvable")
        require(parent.catalogRole == "SKU") { "Parent de variante invalide" }
        val normalizedCode = sku.trim().uppercase()
        require(dao.catalogItemNow(normalizedCode) == null) { "SKU d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9" }
        val dimensionsById = dao.variantDimensionsNow(parent.id).associateBy { it.id }
        val uniqueSelected = selectedValueIds.distinct()
        val values = dao.variantValuesByIds(uniqueSelected)
        require(values.size == uniqueSelected.size) { "Valeur de variante introuvable" }
        val pairs = values.map { value ->
            val dimension = dimensionsById[value.dimensionId] ?: error("Valeur non li\u00c3\u00a9e \u00c3\u00a0 cet article")
            dimension to value
        }
        require(pairs.map { it.first.id }.distinct().size == pairs.size) {
            "Une seule valeur par dimension"
        }
        val signature = pairs.sortedBy { it.first.id }
            .joinToString("|") { "${it.first.name}=${it.second.value}" }
        require(dao.catalogVariantBySignature(parent.id, signature) == null) {
            "Cette combinaison de variante existe d\u00c3\u00a9j\u00c3\u00a0"
        }
        val effectivePrice = priceUsdCentsOverride?.takeIf { it >= 0 } ?: parent.baseUsdCents
        val variant = parent.copy(
            id = normalizedCode,
            designation = designation.trim(),
            baseUsdCents = effectivePrice,
            barcode = barcode.trim().takeIf { it.isNotBlank() },
            parentItemId = parent.id,
            catalogRole = "VARIANT",
            variantSignature = signature,
            baseUomCode = parent.baseUomCode
        )
        db.withTransaction {
            dao.upsertCatalogItem(variant)
            dao.deleteVariantAssignments(variant.id)
            dao.upsertVariantAssignments(
                pairs.map { (dimension, value) ->
                    VariantAssignmentEntity(
                        id = UUID.randomUUID().toString(),
                        variantItemId = variant.id,
                        dimensionId = dimension.id,
                        valueId = value.id
                    )
                }
            )
            val barcodeValue = barcode.trim()
            if (barcodeValue.isNotBlank()) {
                val existing = dao.catalogBarcodeAliasNow(barcodeValue)
                require(existing == null || existing.itemId == variant.id) { "Code-barres d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9" }
                dao.upsertCatalogBarcodeAlias(
                    CatalogBarcodeAliasEntity(
                        existing?.id ?: UUID.randomUUID().toString(),
                        variant.id,
                        barcodeValue,
                        "Code variante",
                        true
                    )
                )
            }
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    "VARIANT_SKU_CREATED",
                    variant.id,
                    "${parent.id} / $signature",
                    System.currentTimeMillis()
                )
            )
        }
        return variant.id
    }

    suspend fun createPackagingSku(
        stockItemId: String,
        sku: String,
        label: String,
        baseQuantityPerSaleUnit: Int,
        sellUomCode: String,
        priceUsdCents: Long,
        barcode: String,
    ): String {
        require(sku.isNotBlank()) { "SKU packaging requis" }
        require(label.isNotBlank()) { "Libell\u00c3\u00a9 packaging requis" }
        require(baseQuantityPerSaleUnit > 0) { "Facteur de conversion invalide" }
        require(priceUsdCents >= 0L) { "Prix invalide" }

        val source = dao.catalogItemNow(stockItemId) ?: error("SKU source introuvable")
        require(source.itemType == "PRODUCT" && source.stockTracked) {
            "Le packaging doit consommer un produit suivi en stock"
        }
        require(source.catalogRole != "PACKAGING") {
            "Un packaging doit pointer vers un SKU de stock, pas vers un autre packaging"
        }

        val normalizedSku = sku.trim().uppercase(Locale.ROOT)
        require(dao.catalogItemNow(normalizedSku) == null) { "SKU d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9" }
        val saleUom = uomsNow().firstOrNull { it.code == sellUomCode } ?: error("Unit\u00c3\u00a9 de vente inconnue")
        // Packaging rows point at the root stock item, falling back to the source itself.
        val rootId = source.parentItemId.ifBlank { source.id }
        val packaging = source.copy(
            id = normalizedSku,
            designation = "${source.designation} \u00c2\u00b7 ${label.trim()}",
            baseUsdCents = priceUsdCents,
            barcode = barcode.trim().ifBlank { null },
            stockTracked = true,
            parentItemId = rootId,
            catalogRole = "PACKAGING",
            sellUomCode = saleUom.code,
            stockItemId = source.id,
            baseQuantityPerSaleUnit = baseQuantityPerSaleUnit,
            packagingLabel = label.trim(),
        )
        db.withTransaction {
            dao.upsertCatalogItem(packaging)
            if (barcode.isNotBlank()) {
                val normalizedBarcode = barcode.trim()
                val existing = dao.catalogBarcodeAliasNow(normalizedBarcode)
                require(existing == null || existing.itemId == packaging.id) { "Code-barres d\u00c3\u00a9j\u00c3\u00a0 utilis\u00c3\u00a9" }
                dao.upsertCatalogBarcodeAlias(
                    CatalogBarcodeAliasEntity(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        itemId = packaging.id,
                        barcode = normalizedBarcode,
                        label = label.trim(),
                        active = true,
                    ),
                )
            }
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "PACKAGING_SKU_CREATED",
                    sourceId = packaging.id,
                    message = "${source.id} / factor=$baseQuantityPerSaleUnit / ${saleUom.code}",
                    createdAtEpochMs = System.currentTimeMillis(),
                ),
            )
        }
        return packaging.id
    }

    suspend fun catalogImageUri(itemId: String): String =
        dao.catalogItemMediaNow(itemId)?.imageUri.orEmpty()

    suspend fun catalogImageUris(itemIds: List<String>): Map<String, String> {
        if (itemIds.isEmpty()) return emptyMap()
        return dao.catalogItemMediaForItems(itemIds.distinct()).associate { it.itemId to it.imageUri }
    }

    suspend fun saveCatalogItemImageUri(
        itemId: String,
        imageUri: String,
    ) {
        if (imageUri.isBlank()) {
            dao.deleteCatalogItemMedia(itemId)
        } else {
            dao.upsertCatalogItemMedia(
                CatalogItemMediaEntity(
                    itemId = itemId,
                    imageUri = imageUri,
                    updatedAtEpochMs = System.currentTimeMillis(),
                ),
            )
        }
    }

    // Serializes critical write sequences such as the inventory bootstrap.

    suspend fun saveCatalogItem(
        id: String?,
        profile: SalesProfile,
        designation: String,
        baseUsdCents: Long,
        itemType: String,
        barcode: String,
        categoryId: String?,
        taxId: String?,
        stockTracked: Boolean,
        minimumStockQuantity: Int,
    ): String {
        require(designation.isNotBlank()) { "DÃ©signation requise" }
        require(baseUsdCents >= 0) { "Prix invalide" }
        require(itemType == "PRODUCT" || itemType == "SERVICE") { "Type article invalide" }

        val itemId = id?.takeIf { it.isNotBlank() } ?: "${profile.name.take(3)}-${UUID.randomUUID().toString().take(8)}"
        val existing = dao.catalogItemNow(itemId)
        val now = System.currentTimeMillis()
        val localOrganizationCode = getLocalOrganizationCode()
        val localSiteCode = getLocalSiteCode()
        val item = CatalogItemEntity(
            id = itemId,
            profileCode = profile.name,
            designation = designation.trim(),
            baseUsdCents = baseUsdCents,
            itemType = itemType,
            barcode = barcode.trim().takeIf { it.isNotBlank() },
            active = true,
            organizationCode = localOrganizationCode,
            siteCode = localSiteCode,
            categoryId = categoryId.orEmpty(),
            taxId = taxId.orEmpty(),
            stockTracked = itemType == "PRODUCT" && stockTracked,
            minimumStockQuantity = if (itemType == "PRODUCT" && stockTracked) minimumStockQuantity.coerceAtLeast(0) else 0,
            parentItemId = existing?.parentItemId ?: "",
            catalogRole = existing?.catalogRole ?: "SKU",
            variantSignature = existing?.variantSignature ?: "",
            baseUomCode = existing?.baseUomCode ?: "EA",
            sellUomCode = existing?.sellUomCode ?: "EA",
            stockItemId = existing?.stockItemId?.takeIf { it.isNotBlank() } ?: itemId,
            baseQuantityPerSaleUnit = existing?.baseQuantityPerSaleUnit ?: 1,
            packagingLabel = existing?.packagingLabel ?: "",
        )
        db.withTransaction {
            dao.upsertCatalogItem(item)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = if (existing == null) "CATALOG_ITEM_CREATED" else "CATALOG_ITEM_UPDATED",
                    sourceId = item.id,
                    message = "${profile.name} / ${item.itemType} / ${item.designation}",
                    createdAtEpochMs = now,
                )
            )
        }
        return item.id
    }

    suspend fun deactivateCatalogItem(id: String) {
        db.withTransaction {
            dao.deactivateCatalogItem(id)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "CATALOG_ITEM_DEACTIVATED",
                    sourceId = id,
                    message = "soft-delete",
                    createdAtEpochMs = System.currentTimeMillis(),
                )
            )
        }
    }

    private fun localDefaultLocationId(): String =
        "${getLocalOrganizationCode()}::${getLocalSiteCode()}::MAIN"

    private suspend fun ensureDefaultInventoryLocationTx(): InventoryLocationEntity {
        val existing = dao.defaultInventoryLocationNow(getLocalOrganizationCode(), getLocalSiteCode())
        if (existing != null) return existing
        val location = InventoryLocationEntity(
            id = localDefaultLocationId(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            code = "MAIN",
            name = "DÃ©pÃ´t principal",
            locationType = "WAREHOUSE",
            active = true,
            isDefault = true,
            createdAtEpochMs = System.currentTimeMillis(),
        )
        dao.upsertInventoryLocation(location)
        return location
    }

    suspend fun ensureInventoryBootstrap(): InventoryLocationEntity {
        return criticalWriteMutex.withLock {
            db.withTransaction {
                ensureDefaultInventoryLocationTx()
            }
        }
    }

    suspend fun inventoryLocationsNow(): List<InventoryLocationEntity> {
        ensureInventoryBootstrap()
        return dao.inventoryLocationsNow()
    }

    suspend fun inventoryBalancesNow(): List<InventoryBalanceRow> {
        ensureInventoryBootstrap()
        return dao.inventoryBalancesNow()
    }

    suspend fun lowStockItemsNow(): List<LowStockAlertItem> {
        ensureInventoryBootstrap()
        val balances = dao.inventoryBalancesNow()
        val totalsByItem = balances.groupBy { it.itemId }.mapValues { (_, rows) -> rows.sumOf { it.quantity } }
        return dao.activeStockTrackedCatalogNow()
            .asSequence()
            .filter {
                it.organizationCode == localOrganizationCode &&
                    it.siteCode == localSiteCode
            }
            .mapNotNull { item ->
                // Items without a separate stock item are tracked under their own id.
                val itemId = item.stockItemId.ifBlank { item.id }
                val total = totalsByItem[itemId] ?: 0
                val minimum = item.minimumStockQuantity.coerceAtLeast(0)
                if (total <= minimum) {
                    LowStockAlertItem(item.id, item.designation, total, minimum)
                } else {
                    null
                }
            }
            .sortedWith(
                compareBy<LowStockAlertItem> { it.quantity }
                    .thenBy { it.designation.lowercase() }
            )
            .toList()
    }

    suspend fun inventoryQuantityNow(itemId: String, locationId: String): Int? =
        dao.inventoryQuantityNow(itemId, locationId)

    suspend fun saveInventoryLocation(
        id: String,
        organizationCode: String,
        siteCode: String,
        code: String,
        name: String,
        locationType: String,
        isDefault: Boolean,
        operatorCode: String
    ): String {
        require(organizationCode.isNotBlank()) { "Organisation requise" }
        require(siteCode.isNotBlank()) { "Site requis" }
        require(code.isNotBlank()) { "Code dÃ©pÃ´t requis" }
        require(name.isNotBlank()) { "Nom dÃ©pÃ´t requis" }
        require(locationType in setOf("WAREHOUSE", "SHOP", "KITCHEN", "MOBILE", "OTHER")) { "Type dÃ©pÃ´t invalide" }
        return criticalWriteMutex.withLock {
            db.withTransaction {
                saveInventoryLocationAudit(
                    id = id,
                    organizationCode = organizationCode,
                    siteCode = siteCode,
                    code = code,
                    name = name,
                    locationType = locationType,
                    isDefault = isDefault,
                    operatorCode = operatorCode
                )
            }
        }
    }

    // Deactivates an inventory location: it checks that the location exists, is not the default one
    // and holds no stock, then deactivates it and records an audit event, all under the critical write lock.
    suspend fun deactivateInventoryLocation(id: String, operatorCode: String) {
        criticalWriteMutex.withLock {
            db.withTransaction {
                val location = dao.inventoryLocationNow(id) ?: error("D\u00c3\u00a9p\u00c3\u00b4t introuvable")
                require(!location.isDefault) { "Le d\u00c3\u00a9p\u00c3\u00b4t principal ne peut pas \u00c3\u00aatre d\u00c3\u00a9sactiv\u00c3\u00a9" }
                require(dao.inventoryBalancesNow().none { it.locationId == id && it.quantity != 0 }) {
                    "Le d\u00c3\u00a9p\u00c3\u00b4t contient encore du stock"
                }
                dao.deactivateInventoryLocation(id)
                dao.insertAudit(
                    AuditEventEntity(
                        UUID.randomUUID().toString(),
                        "INVENTORY_LOCATION_DEACTIVATED",
                        id,
                        "${location.code} / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        System.currentTimeMillis(),
                    ),
                )
            }
        }
    }

    // Stock receipt and inventory import apply operations run their database work in a
    // transaction while holding a critical write mutex.
    suspend fun receiveStock(
        itemId: String,
        locationId: String,
        quantity: Int,
        reference: String,
        note: String,
        operatorCode: String,
    ): String {
        require(quantity > 0) { "Quantit\u00c3\u00a9 re\u00c3\u00a7ue invalide" }
        require(note.isNotBlank() || reference.isNotBlank()) { "R\u00c3\u00a9f\u00c3\u00a9rence ou motif requis" }
        // Escapes text placed inside a JSON string literal.
        fun jsonText(value: CharSequence): String = value.toString()
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
        return criticalWriteMutex.withLock {
            db.withTransaction {
                val item = dao.catalogItemNow(itemId) ?: error("Article introuvable")
                require(item.itemType == "PRODUCT" && item.stockTracked) { "Seul un produit suivi peut entrer en stock" }
                val location = dao.inventoryLocationNow(locationId) ?: error("D\u00c3\u00a9p\u00c3\u00b4t introuvable")
                require(location.active) { "D\u00c3\u00a9p\u00c3\u00b4t inactif" }
                val now = System.currentTimeMillis()
                val receiptGroupId = UUID.randomUUID().toString()
                dao.insertStock(listOf(StockMovementEntity(UUID.randomUUID().toString(), "", item.id, "RECEIPT", quantity, now, "RECEIPT", receiptGroupId, location.id, quantity)))
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "STOCK_RECEIVED", receiptGroupId, "${item.id} / qty=$quantity / location=${location.code} / reference=${reference.trim()} / ${note.trim()} / operator=${operatorCode.ifBlank { "LOCAL" }}", now))
                dao.insertOutbox(OutboxEventEntity(UUID.randomUUID().toString(), "INVENTORY_RECEIPT", receiptGroupId, receiptGroupId, """{"inventory_event":"RECEIPT","item_id":"${item.id}","location_id":"${location.id}","quantity":$quantity,"reference":"${jsonText(reference.trim())}","operator_code":"${jsonText(operatorCode.ifBlank { "LOCAL" })}"}""", createdAtEpochMs = now))
                receiptGroupId
            }
        }
    }

    suspend fun applyInventoryImport(
        rows: List<InventoryImportResolvedRow>,
        operatorCode: String?,
    ): InventoryImportApplyResult {
        require(rows.isNotEmpty()) { "Aucune ligne \u00c3\u00a0 importer" }
        return criticalWriteMutex.withLock {
            db.withTransaction {
                applyInventoryImportRows(rows, this@LocalSalesRepository, operatorCode.orEmpty())
            }
        }
    }

    suspend fun reconcileStock(
        itemId: String,
        locationId: String,
        countedQuantity: Int,
        reason: String,
        operatorCode: String,
    ): String {
        require(countedQuantity >= 0) { "Stock compt\u00c3\u00a9 invalide" }
        require(reason.isNotBlank()) { "Motif de r\u00c3\u00a9conciliation obligatoire" }
        return criticalWriteMutex.withLock {
            db.withTransaction {
            val item = dao.catalogItemNow(itemId) ?: error("Article introuvable")
            require(item.itemType == "PRODUCT" && item.stockTracked) { "Article non suivi en stock" }
            val location = dao.inventoryLocationNow(locationId) ?: error("D\u00c3\u00a9p\u00c3\u00b4t introuvable")
            require(location.active) { "D\u00c3\u00a9p\u00c3\u00b4t inactif" }
            val before = dao.inventoryQuantityNow(item.id, location.id)
            // Counting 7 against 10 on hand gives a delta of -3: the movement stores quantity 3
            // with signedQuantity -3.
            val delta = countedQuantity - before
            val now = System.currentTimeMillis()
            val reconciliationId = UUID.randomUUID().toString()
            val actor = operatorCode.ifBlank { "LOCAL" }
            dao.insertInventoryReconciliation(
                InventoryReconciliationEntity(reconciliationId, location.id, item.id, before, countedQuantity, delta, reason.trim(), actor, now),
            )
            if (delta != 0) {
                dao.insertStock(
                    listOf(
                        StockMovementEntity(
                            id = UUID.randomUUID().toString(),
                            saleId = "",
                            itemId = item.id,
                            movementType = "RECONCILIATION",
                            quantity = abs(delta),
                            createdAtEpochMs = now,
                            sourceType = "RECONCILIATION",
                            sourceRef = reconciliationId,
                            locationId = location.id,
                            signedQuantity = delta,
                        ),
                    ),
                )
            }
            dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "STOCK_RECONCILED", reconciliationId, "${item.id} / location=${location.code} / before=$before / counted=$countedQuantity / delta=$delta / ${reason.trim()} / operator=$actor", now))
            dao.insertOutbox(
                OutboxEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "INVENTORY_RECONCILIATION",
                    sourceId = reconciliationId,
                    idempotencyKey = reconciliationId,
                    payloadJson = """{"inventory_event":"RECONCILIATION","item_id":"${item.id}","location_id":"${location.id}","before":$before,"counted":$countedQuantity,"delta":$delta,"operator_code":"$actor"}""",
                    createdAtEpochMs = now,
                ),
            )
            reconciliationId
            }
        }
    }

    suspend fun inventoryReconciliationsNow(): List<InventoryReconciliationEntity> = dao.inventoryReconciliationsNow()

  // Écritures critiques — sérialisées, une transaction Room chacune.

  // Validates a stock transfer between two locations, then writes the transfer, its line and an
  // audit event in one transaction under the write lock. Returns the new transfer id.
  suspend fun createInventoryTransfer(
    fromLocationId: String,
    toLocationId: String,
    itemId: String,
    quantity: Int,
    note: String,
    operatorCode: String
  ): String {
    require(fromLocationId != toLocationId) { "Source et destination doivent Ãªtre diffÃ©rentes" }
    require(quantity > 0) { "QuantitÃ© de transfert invalide" }

    return criticalWriteMutex.withLock {
      db.withTransaction {
        val source = dao.inventoryLocationNow(fromLocationId)
          ?: error("DÃ©pÃ´t source introuvable")
        val target = dao.inventoryLocationNow(toLocationId)
          ?: error("DÃ©pÃ´t destination introuvable")
        require(source.active && target.active) { "DÃ©pÃ´t inactif" }
        val item = dao.catalogItemNow(itemId)
          ?: error("Article introuvable")
        require(item.itemType == "PRODUCT" && item.stockTracked) { "Article non transfÃ©rable" }
        val now = System.currentTimeMillis()
        val transferId = UUID.randomUUID().toString()
        dao.insertInventoryTransfer(
          InventoryTransferEntity(
            id = transferId,
            fromLocationId = source.id,
            toLocationId = target.id,
            status = "DRAFT",
            note = note.trim(),
            operatorCode = operatorCode.ifBlank { "LOCAL" },
            createdAtEpochMs = now,
            updatedAtEpochMs = now
          )
        )
        dao.insertInventoryTransferLines(
          listOf(
            InventoryTransferLineEntity(
              id = UUID.randomUUID().toString(),
              transferId = transferId,
              itemId = item.id,
              quantity = quantity
            )
          )
        )
        dao.insertAudit(
          AuditEventEntity(
            id = UUID.randomUUID().toString(),
            eventType = "INVENTORY_TRANSFER_CREATED",
            sourceId = transferId,
            message = "${source.organizationCode}/${source.siteCode}/${source.code} -> " +
              "${target.organizationCode}/${target.siteCode}/${target.code} / " +
              "${item.id} x$quantity / operator=${operatorCode.ifBlank { "LOCAL" }}",
            createdAtEpochMs = now
          )
        )
        transferId
      }
    }
  }


    // Dispatches a DRAFT inventory transfer: checks its lines and the stock at the source location,
    // then writes the outgoing stock movements, the updated transfer and an audit event inside one
    // locked transaction.
    suspend fun dispatchInventoryTransfer(transferId: String, operatorCode: String) {
        criticalWriteMutex.withLock {
            db.withTransaction {
                val transfer = dao.inventoryTransferNow(transferId) ?: error("Transfert introuvable")
                require(transfer.status == "DRAFT") { "Seul un transfert DRAFT peut être expédié" }
                val lines = dao.inventoryTransferLinesNow(transfer.id)
                require(lines.isNotEmpty()) { "Transfert vide" }
                lines.forEach { line ->
                    val available = dao.inventoryQuantityNow(line.itemId, transfer.fromLocationId)
                    require(available >= line.quantity) {
                        "Stock insuffisant pour ${line.itemId}: disponible=$available"
                    }
                }
                val now = System.currentTimeMillis()
                dao.insertStock(lines.map { line ->
                    StockMovementEntity(
                        UUID.randomUUID().toString(),
                        "",
                        line.itemId,
                        "TRANSFER_OUT",
                        line.quantity,
                        now,
                        "TRANSFER",
                        transfer.id,
                        transfer.fromLocationId,
                        -line.quantity
                    )
                })
                dao.updateInventoryTransfer(transfer.copy(
                    status = "IN_TRANSIT",
                    operatorCode = operatorCode.takeIf { it.isNotBlank() } ?: transfer.operatorCode,
                    updatedAtEpochMs = now
                ))
                dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "INVENTORY_TRANSFER_DISPATCHED", transfer.id, "operator=${operatorCode.ifBlank { "LOCAL" }}", now))
            }
        }
    }

    suspend fun receiveInventoryTransfer(transferId: String, operatorCode: String): Unit = criticalWriteMutex.withLock {
        db.withTransaction {
            val transfer = dao.inventoryTransferNow(transferId) ?: error("Transfert introuvable")
            require(transfer.status == "IN_TRANSIT") { "Seul un transfert IN_TRANSIT peut \u00c3\u00aatre r\u00c3\u00a9ceptionn\u00c3\u00a9" }
            val lines = dao.inventoryTransferLinesNow(transfer.id)
            require(lines.isNotEmpty()) { "Transfert vide" }
            val now = System.currentTimeMillis()
            dao.insertStock(lines.map { line ->
                StockMovementEntity(
                    UUID.randomUUID().toString(),
                    "",
                    line.itemId,
                    "TRANSFER_IN",
                    line.quantity,
                    now,
                    "TRANSFER",
                    transfer.id,
                    transfer.toLocationId,
                    line.quantity
                )
            })
            dao.updateInventoryTransfer(transfer.copy(
                status = "RECEIVED",
                operatorCode = operatorCode.ifBlank { transfer.operatorCode },
                updatedAtEpochMs = now
            ))
            dao.insertAudit(AuditEventEntity(
                UUID.randomUUID().toString(),
                "INVENTORY_TRANSFER_RECEIVED",
                transfer.id,
                "operator=${operatorCode.ifBlank { "LOCAL" }}",
                now
            ))
            dao.insertOutbox(OutboxEventEntity(
                UUID.randomUUID().toString(),
                "INVENTORY_TRANSFER_RECEIVED",
                transfer.id,
                transfer.id,
                """{"inventory_event":"TRANSFER_RECEIVED","transfer_id":"${transfer.id}","from_location_id":"${transfer.fromLocationId}","to_location_id":"${transfer.toLocationId}","operator_code":"${operatorCode.ifBlank { "LOCAL" }}"}""",
                createdAtEpochMs = now
            ))
        }
    }

    suspend fun cancelInventoryTransfer(transferId: String, operatorCode: String): Unit = criticalWriteMutex.withLock {
        db.withTransaction {
            val transfer = dao.inventoryTransferNow(transferId) ?: error("Transfert introuvable")
            require(transfer.status == "DRAFT") { "Un transfert exp\u00c3\u00a9di\u00c3\u00a9 ne peut plus \u00c3\u00aatre annul\u00c3\u00a9" }
            val now = System.currentTimeMillis()
            dao.updateInventoryTransfer(transfer.copy(
                status = "CANCELLED",
                operatorCode = operatorCode.ifBlank { transfer.operatorCode },
                updatedAtEpochMs = now
            ))
            dao.insertAudit(AuditEventEntity(
                UUID.randomUUID().toString(),
                "INVENTORY_TRANSFER_CANCELLED",
                transfer.id,
                "operator=${operatorCode.ifBlank { "LOCAL" }}",
                now
            ))
        }
    }

    suspend fun inventoryTransfersNow(): List<InventoryTransferEntity> = dao.inventoryTransfersNow()

    suspend fun inventoryTransferLinesNow(transferId: String): List<InventoryTransferLineEntity> =
        dao.inventoryTransferLinesNow(transferId)

    suspend fun adjustStock(itemId: String, delta: Int, note: String) {
        val location = ensureInventoryBootstrap()
        // The delta is applied as a stock count: current quantity plus the adjustment.
        val current = dao.inventoryQuantityNow(itemId, location.id)
        reconcileStock(
            itemId = itemId,
            locationId = location.id,
            countedQuantity = current + delta,
            reason = note.ifBlank { "Ajustement direct" },
            operatorCode = "LOCAL",
        )
    }

    suspend fun taxesNow(): List<TaxDefinitionEntity> =
        dao.taxesNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun saveTax(
        id: String?,
        name: String,
        ratePercent: Double,
        priceMode: String,
    ): String {
        require(name.isNotBlank()) { "Nom taxe requis" }
        require(ratePercent >= 0.0 && ratePercent <= 100.0) { "Taux taxe invalide" }
        require(priceMode == "EXCLUSIVE" || priceMode == "INCLUSIVE") { "Mode taxe invalide" }
        val now = System.currentTimeMillis()
        val tax = TaxDefinitionEntity(
            id = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            name = name.trim(),
            rateBps = Math.round(ratePercent * 100.0).toInt(),
            priceMode = priceMode,
            active = true,
            createdAtEpochMs = now,
        )
        db.withTransaction {
            dao.upsertTax(tax)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "TAX_DEFINITION_SAVED",
                    sourceId = tax.id,
                    message = "${tax.name} / ${tax.rateBps} bps / ${tax.priceMode}",
                    createdAtEpochMs = now,
                ),
            )
        }
        return tax.id
    }

    suspend fun deactivateTax(id: String) {
        dao.deactivateTax(id)
    }

    suspend fun financialAccountsNow(): List<FinancialAccountEntity> =
        dao.financialAccountsNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun saveFinancialAccount(
        id: String?,
        code: String,
        name: String,
        accountType: String,
        currencyScope: String,
        isDefault: Boolean,
    ): String {
        require(code.isNotBlank()) { "Code compte requis" }
        require(name.isNotBlank()) { "Nom compte requis" }
        require(accountType in setOf("RECEIPT", "EXPENSE", "BANK", "MOBILE", "RECEIVABLE")) { "Type compte invalide" }
        val now = System.currentTimeMillis()
        val account = FinancialAccountEntity(
            id = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            code = code.trim(),
            name = name.trim(),
            accountType = accountType,
            currencyScope = currencyScope.ifBlank { "MULTI" },
            isDefault = isDefault,
            active = true,
            createdAtEpochMs = now,
        )
        db.withTransaction {
            // Runs before the upsert, inside the same transaction; clearing afterwards would also
            // unset this account's own default flag.
            if (account.isDefault) dao.clearDefaultFinancialAccounts(account.organizationCode, account.siteCode, account.accountType)
            dao.upsertFinancialAccount(account)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "FINANCIAL_ACCOUNT_SAVED",
                    sourceId = account.id,
                    message = "${account.code} / ${account.name} / ${account.accountType}",
                    createdAtEpochMs = now,
                ),
            )
        }
        return account.id
    }

    suspend fun deactivateFinancialAccount(id: String) {
        dao.deactivateFinancialAccount(id)
    }

    suspend fun localRolesNow(): List<LocalRoleEntity> =
        dao.localRolesNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun saveLocalRole(
        id: String?,
        name: String,
        permissionsCsv: String,
    ): String {
        require(name.isNotBlank()) { "Nom r\u00c3\u00b4le requis" }
        val now = System.currentTimeMillis()
        val role = LocalRoleEntity(
            id = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            name = name.trim(),
            permissionsCsv = permissionsCsv.trim(),
            active = true,
            createdAtEpochMs = now,
        )
        db.withTransaction {
            dao.upsertLocalRole(role)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = "LOCAL_ROLE_SAVED",
                    sourceId = role.id,
                    message = role.name,
                    createdAtEpochMs = now,
                ),
            )
        }
        return role.id
    }

    suspend fun deactivateLocalRole(id: String) {
        dao.deactivateLocalRole(id)
    }

    suspend fun localUsersNow(): List<LocalUserEntity> =
        dao.localUsersNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun bootstrapFirstSecureAdmin(
        username: String,
        displayName: String,
        secret: String,
    ): String {
        val normalizedUsername = username.trim()
        val normalizedDisplayName = displayName.trim()
        require(normalizedUsername.isNotBlank()) { "Identifiant utilisateur requis" }
        require(normalizedDisplayName.isNotBlank()) { "Nom utilisateur requis" }
        LocalCredentialSecurity.validateSecret(secret)
        val digest = LocalCredentialSecurity.derive(secret)
        val now = System.currentTimeMillis()
        return db.withTransaction {
            require(dao.credentialedLocalUsersNow(getLocalOrganizationCode(), getLocalSiteCode()).isEmpty()) {
                "Un utilisateur prot\u00c3\u00a9g\u00c3\u00a9 existe d\u00c3\u00a9j\u00c3\u00a0. Utilisez l'\u00c3\u00a9cran de connexion."
            }
            val adminRoleName = "Administrateur local s\u00c3\u00a9curis\u00c3\u00a9"
            val roles = dao.localRolesNow(getLocalOrganizationCode(), getLocalSiteCode())
            // Reuse a role already granting ALL, else promote the named admin role, else create it.
            val existingAllRole = roles.firstOrNull { role ->
                role.permissionsCsv.split(",")
                    .map { it.trim().uppercase(Locale.ROOT) }
                    .any { it == "ALL" }
            }
            val role = existingAllRole
                ?: dao.localRoleByNameAnyStatus(getLocalOrganizationCode(), getLocalSiteCode(), adminRoleName)
                    ?.copy(permissionsCsv = "ALL", active = true)
                ?: LocalRoleEntity(
                    UUID.randomUUID().toString(),
                    getLocalOrganizationCode(),
                    getLocalSiteCode(),
                    adminRoleName,
                    "ALL",
                    true,
                    now,
                )
            dao.upsertLocalRole(role)

            val existingUser = dao.localUserByUsernameAnyStatus(
                getLocalOrganizationCode(),
                getLocalSiteCode(),
                normalizedUsername,
            )
            val userId = existingUser?.id ?: UUID.randomUUID().toString()
            val user = LocalUserEntity(
                userId,
                getLocalOrganizationCode(),
                getLocalSiteCode(),
                normalizedUsername,
                normalizedDisplayName,
                role.id,
                true,
                existingUser?.createdAtEpochMs ?: now,
                digest.saltB64,
                digest.hashB64,
                digest.iterations,
                0,
                0L,
                now,
            )
            dao.upsertLocalUser(user)
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    if (existingUser == null) "LOCAL_BOOTSTRAP_ADMIN_CREATED" else "LOCAL_BOOTSTRAP_USER_SECURED",
                    user.id,
                    "${user.username} / role=${role.name} / credential_configured=true",
                    now,
                )
            )
            user.id
        }
    }

    // ── Utilisateurs locaux ────────────────────────────────────────────────
    suspend fun saveLocalUser(id: String?, username: String, displayName: String, roleId: String, newSecret: String?): String {
        require(username.isNotBlank()) { "Identifiant utilisateur requis" }
        require(displayName.isNotBlank()) { "Nom utilisateur requis" }
        require(roleId.isNotBlank()) { "R\u00c3\u00b4le requis" }
        val now = System.currentTimeMillis()
        val actualId = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val existing = dao.localUserNow(actualId)
        val digest = if (newSecret.isNullOrBlank()) {
            check(existing != null) { "Mot de passe/PIN requis pour un nouvel utilisateur" }
            null
        } else LocalCredentialSecurity.derive(newSecret)
        val user = LocalUserEntity(
            id = actualId,
            organizationCode = localOrganizationCode,
            siteCode = localSiteCode,
            username = username.trim(),
            displayName = displayName.trim(),
            roleId = roleId,
            active = true,
            createdAtEpochMs = existing?.createdAtEpochMs ?: now,
            credentialSaltB64 = digest?.saltB64 ?: existing?.credentialSaltB64.orEmpty(),
            credentialHashB64 = digest?.hashB64 ?: existing?.credentialHashB64.orEmpty(),
            credentialIterations = digest?.iterations ?: existing?.credentialIterations ?: 0,
            failedLoginCount = if (digest != null || existing == null) 0 else existing.failedLoginCount,
            lockedUntilEpochMs = if (digest != null || existing == null) 0L else existing.lockedUntilEpochMs,
            credentialChangedAtEpochMs = if (digest != null) now else existing?.credentialChangedAtEpochMs ?: 0L,
        )
        db.withTransaction {
            dao.upsertLocalUser(user)
            val action = when {
                existing == null -> "LOCAL_USER_CREATED"
                digest != null -> "LOCAL_USER_UPDATED_CREDENTIAL_RESET"
                else -> "LOCAL_USER_UPDATED"
            }
            // L'audit consigne seulement que la fiche a change, jamais son secret.
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = action,
                    sourceId = user.id,
                    message = "${user.username} / role=${user.roleId} / credential_configured=${user.credentialHashB64.isNotBlank()}",
                    createdAtEpochMs = now,
                ),
            )
        }
        return user.id
    }

    fun credentialedLocalUserCount(): Flow<Int> =
        dao.credentialedLocalUserCount(localOrganizationCode, localSiteCode)

    suspend fun credentialedLocalUsersNow(): List<LocalUserEntity> =
        dao.credentialedLocalUsersNow(localOrganizationCode, localSiteCode)

    // ── Authentification locale ──────────────────────────────────────────────
    // La verification du secret, le compteur d'echecs et le verrou temporaire
    // sont geres en local.
    suspend fun authenticateLocalUser(userId: String, secret: String): LocalAuthenticationResult {
        val now = System.currentTimeMillis()
        val user = dao.localUserNow(userId) ?: return LocalAuthenticationResult.UserUnavailable
        if (!user.active) return LocalAuthenticationResult.UserUnavailable
        if (user.credentialHashB64.isBlank()) return LocalAuthenticationResult.CredentialNotConfigured
        if (user.lockedUntilEpochMs > now) return LocalAuthenticationResult.Locked(user.lockedUntilEpochMs - now)
        val valid = LocalCredentialSecurity.verify(secret, user.credentialSaltB64, user.credentialHashB64, user.credentialIterations)
        if (valid) {
            val role = dao.localRoleNow(user.roleId)
                ?: return LocalAuthenticationResult.RoleUnavailable
            if (!role.active) return LocalAuthenticationResult.RoleUnavailable
            val permissions = role.permissionsCsv.split(',').map { it.trim().uppercase() }.filter { it.isNotBlank() }.toSet()
            db.withTransaction {
                if (user.failedLoginCount != 0 || user.lockedUntilEpochMs != 0L) {
                    dao.upsertLocalUser(user.copy(failedLoginCount = 0, lockedUntilEpochMs = 0L))
                }
                dao.insertAudit(
                    AuditEventEntity(
                        id = UUID.randomUUID().toString(),
                        eventType = "LOCAL_AUTH_SUCCEEDED",
                        sourceId = user.id,
                        message = "${user.username} / role=${role.name}",
                        createdAtEpochMs = now,
                    ),
                )
            }
            return LocalAuthenticationResult.Success(
                LocalPermissionContext(user.id, user.username, user.displayName, role.id, role.name, permissions),
            )
        }
        val failures = user.failedLoginCount + 1
        // Verrou de 5 minutes apres 5 echecs consecutifs.
        val lockUntil = if (failures >= 5) {
            now + 300_000L
        } else 0L
        val failedUser = user.copy(
            failedLoginCount = if (lockUntil > 0L) 0 else failures,
            lockedUntilEpochMs = lockUntil,
        )
        db.withTransaction {
            dao.upsertLocalUser(failedUser)
            dao.insertAudit(
                AuditEventEntity(
                    id = UUID.randomUUID().toString(),
                    eventType = if (lockUntil > 0L) "LOCAL_AUTH_LOCKED" else "LOCAL_AUTH_FAILED",
                    sourceId = user.id,
                    message = "${user.username} / failed_attempts=$failures",
                    createdAtEpochMs = now,
                ),
            )
        }
        return if (lockUntil > 0L) {
            LocalAuthenticationResult.Locked(lockUntil - now)
        } else {
            LocalAuthenticationResult.InvalidCredential((5 - failures).coerceAtLeast(0))
        }
    }

    suspend fun recordLocalLogout(userId: String?) {
        val now = System.currentTimeMillis()
        dao.insertAudit(
            AuditEventEntity(
                UUID.randomUUID().toString(),
                "LOCAL_AUTH_LOGOUT",
                userId.orEmpty(),
                "local_session_cleared=true",
                now
            )
        )
    }

    suspend fun deactivateLocalUser(id: String) {
        dao.deactivateLocalUser(id)
    }

    suspend fun hotelRoomCategoriesNow(): List<HotelRoomCategoryEntity> =
        dao.hotelRoomCategoriesNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun saveHotelRoomCategory(
        id: String?,
        name: String,
        defaultRateMinor: Long,
        currency: String?
    ): String {
        require(name.isNotBlank()) { "Nom catÃ©gorie chambre requis" }
        val now = System.currentTimeMillis()
        // A blank id is treated like null and gets a fresh UUID, so only a non-blank id updates an
        // existing row. Every save sets active back to true and createdAtEpochMs to now, so saving a
        // deactivated category reactivates it.
        val category = HotelRoomCategoryEntity(
            id = id?.ifBlank { null } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            name = name.trim(),
            defaultRateMinor = defaultRateMinor.coerceAtLeast(0),
            currency = currency.orEmpty(),
            active = true,
            createdAtEpochMs = now
        )
        dao.upsertHotelRoomCategory(category)
        return category.id
    }

    suspend fun deactivateHotelRoomCategory(id: String) {
        dao.deactivateHotelRoomCategory(id)
    }

    suspend fun hotelRoomsNow(): List<HotelRoomEntity> =
        dao.hotelRoomsNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun saveHotelRoom(
        id: String?,
        code: String,
        roomCategoryId: String,
        status: String
    ): String {
        require(code.isNotBlank()) { "Code chambre requis" }
        require(roomCategoryId.isNotBlank()) { "CatÃ©gorie chambre requise" }
        val now = System.currentTimeMillis()
        // Same id rule as categories: a blank or null id creates a new room, and a given id
        // overwrites that row. The row is always reactivated and its createdAtEpochMs reset.
        val room = HotelRoomEntity(
            id = id?.ifBlank { null } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            code = code.trim(),
            roomCategoryId = roomCategoryId,
            status = status.ifBlank { "AVAILABLE" },
            active = true,
            createdAtEpochMs = now
        )
        dao.upsertHotelRoom(room)
        return room.id
    }

    suspend fun deactivateHotelRoom(id: String) {
        dao.deactivateHotelRoom(id)
    }

    private fun defaultUoms(): List<UnitOfMeasureEntity> = listOf(
        UnitOfMeasureEntity("UOM-EA", "EA", "UnitÃ©", "COUNT"),
        UnitOfMeasureEntity("UOM-G", "G", "Gramme", "MASS"),
        UnitOfMeasureEntity("UOM-KG", "KG", "Kilogramme", "MASS"),
        UnitOfMeasureEntity("UOM-ML", "ML", "Millilitre", "VOLUME"),
        UnitOfMeasureEntity("UOM-L", "L", "Litre", "VOLUME"),
        UnitOfMeasureEntity("UOM-M", "M", "MÃ¨tre", "LENGTH"),
        UnitOfMeasureEntity("UOM-H", "HOUR", "Heure", "TIME"),
        UnitOfMeasureEntity("UOM-PORTION", "PORTION", "Portion", "CUSTOM")
    )

    private fun seedCatalog(): List<CatalogItemEntity> = listOf(
        item("STD-PROD", "STANDARD", "Article standard", 250, "PRODUCT"),
        item("STD-SVC", "STANDARD", "Service standard", 500, "SERVICE"),
        item("BTQ-001", "BOUTIQUE", "Chemise WOLO", 1200, "PRODUCT", "BTQ-001"),
        item("BTQ-002", "BOUTIQUE", "Sac boutique", 850, "PRODUCT", "BTQ-002"),
        item("BTQ-003", "BOUTIQUE", "Pantalon classique", 1850, "PRODUCT"),
        item("BTQ-004", "BOUTIQUE", "Chaussures ville", 3200, "PRODUCT"),
        item("BTQ-005", "BOUTIQUE", "Ceinture", 600, "PRODUCT"),
        item("BTQ-006", "BOUTIQUE", "Robe", 2400, "PRODUCT"),
        item("BTQ-007", "BOUTIQUE", "Casquette", 450, "PRODUCT"),
        item("BTQ-008", "BOUTIQUE", "Polo", 1350, "PRODUCT"),
        item("BTQ-009", "BOUTIQUE", "Portefeuille", 700, "PRODUCT"),
        item("BTQ-010", "BOUTIQUE", "Veste", 3900, "PRODUCT"),
        item("SUP-001", "SUPERMARKET", "Eau 1,5 L", 150, "PRODUCT"),
        item("SUP-002", "SUPERMARKET", "Panier alimentaire", 950, "PRODUCT", "SUP-002"),
        item("SUP-003", "SUPERMARKET", "Lait 1 L", 220, "PRODUCT", "SUP-003"),
        item("SUP-004", "SUPERMARKET", "Riz 5 kg", 1250, "PRODUCT", "SUP-004"),
        item("SUP-005", "SUPERMARKET", "Sucre 1 kg", 300, "PRODUCT", "SUP-005"),
        item("SUP-006", "SUPERMARKET", "Huile 1 L", 480, "PRODUCT", "SUP-006"),
        item("SUP-007", "SUPERMARKET", "Jus mangue", 180, "PRODUCT", "SUP-007"),
        item("SUP-008", "SUPERMARKET", "Savon", 160, "PRODUCT", "SUP-008"),
        item("SUP-009", "SUPERMARKET", "PÃ¢tes 500 g", 250, "PRODUCT", "SUP-009"),
        item("SUP-010", "SUPERMARKET", "Biscuit", 120, "PRODUCT", "SUP-010"),
        item("SUP-011", "SUPERMARKET", "CafÃ©", 420, "PRODUCT", "SUP-011"),
        item("SUP-012", "SUPERMARKET", "Papier mÃ©nage", 350, "PRODUCT", "SUP-012"),
        item("RST-001", "RESTAURANT_BAR", "Plat du jour", 800, "PRODUCT"),
        item("RST-002", "RESTAURANT_BAR", "Boisson", 250, "PRODUCT"),
        item("RST-BEV-001", "RESTAURANT_BAR", "Eau minÃ©rale", 150, "PRODUCT"),
        item("RST-BEV-002", "RESTAURANT_BAR", "Coca Cola", 250, "PRODUCT"),
        item("RST-BEV-003", "RESTAURANT_BAR", "Jus mangue", 300, "PRODUCT"),
        item("RST-BEV-004", "RESTAURANT_BAR", "BiÃ¨re locale", 350, "PRODUCT"),
        item("RST-ENT-001", "RESTAURANT_BAR", "Salade maison", 450, "PRODUCT"),
        item("RST-ENT-002", "RESTAURANT_BAR", "Brochette entrÃ©e", 600, "PRODUCT"),
        item("RST-PLT-001", "RESTAURANT_BAR", "Poulet grillÃ©", 1200, "PRODUCT"),
        item("RST-PLT-002", "RESTAURANT_BAR", "Poisson braisÃ©", 1400, "PRODUCT"),
        item("RST-PLT-003", "RESTAURANT_BAR", "Steak frites", 1600, "PRODUCT"),
        item("RST-PLT-004", "RESTAURANT_BAR", "Riz sauce", 900, "PRODUCT"),
        item("RST-PLT-005", "RESTAURANT_BAR", "Pizza WOLO", 1500, "PRODUCT"),
        item("RST-DES-001", "RESTAURANT_BAR", "Glace", 400, "PRODUCT"),
        item("RST-DES-002", "RESTAURANT_BAR", "Salade de fruits", 500, "PRODUCT"),
        item("RST-DES-003", "RESTAURANT_BAR", "GÃ¢teau", 450, "PRODUCT"),
        item("HOT-001", "HOTEL", "NuitÃ©e chambre", 4500, "SERVICE"),
        item("HOT-002", "HOTEL", "Room service", 900, "SERVICE"),
        item("PHA-001", "PHARMACY", "MÃ©dicament QA", 350, "PRODUCT"),
        item("PHA-002", "PHARMACY", "Service officine", 200, "SERVICE"),
        item("STA-001", "STATION", "Carburant QA", 1500, "PRODUCT"),
        item("STA-002", "STATION", "Lavage vÃ©hicule", 500, "SERVICE"),
        item("SCH-001", "SCHOOL", "Frais scolaire QA", 2500, "SERVICE"),
        item("SCH-002", "SCHOOL", "Uniforme scolaire", 1800, "PRODUCT"),
        item("CLI-001", "CLINIC", "Consultation QA", 2000, "SERVICE"),
        item("CLI-002", "CLINIC", "Acte clinique QA", 1200, "SERVICE")
    )

    private fun item(
        id: String,
        profile: String,
        name: String,
        cents: Long,
        type: String,
        barcode: String? = null
    ) = CatalogItemEntity(id, profile, name, cents, type, barcode)

    private data class BusinessDayWindow(
        val businessDate: String,
        val fromEpochMs: Long,
        val toEpochMs: Long
    )

    // Restaurant production: removing an item's route, and printing a kitchen ticket.

    // With no route, the item is produced by the GENERAL sector.
    suspend fun deleteRestaurantItemProductionRoute(itemId: String) {
        criticalWriteMutex.withLock {
            db.withTransaction { dao.deleteRestaurantItemProductionRoute(itemId) }
        }
    }

    // The ticket prints on its sector's printer, or on the Restaurant / Bar receipt printer when
    // the sector has none (or it is no longer an active printer).
    suspend fun prepareRestaurantKitchenTicket(
        ticket: RestaurantKitchenTicketEntity,
        lines: List<RestaurantKitchenTicketLineEntity>,
        printedBy: String,
    ): Result<RestaurantProductionPrintPreparation> = runCatching {
        val printer = ticket.printerDeviceIdSnapshot.takeIf { it.isNotBlank() }
            ?.let { dao.hardwareDeviceNow(it) }
            ?.takeIf { it.enabled && it.deviceType == "PRINTER" }
            ?: receiptPrinterForProfile(SalesProfile.RESTAURANT_BAR)
        val config = receiptConfigurationNow()
        // The text is the stored ticket's (same lines as the card shows).
        val text = restaurantKitchenTicketText(ticket.id)
        RestaurantProductionPrintPreparation(
            printer = printer,
            job = RestaurantProductionPrintJob(
                ticketId = ticket.id,
                documentCode = "WOLO-PROD-${ticket.sectorCodeSnapshot}-${ticket.sequenceNumber}",
                text = text,
                paperWidthMm = config.paperWidthMm,
                fontMode = config.reportFontMode,
            ),
        )
    }

    // Records the outcome of a production ticket print (the printed message or the error text).
    suspend fun markRestaurantProductionPrintResult(
        job: RestaurantProductionPrintJob,
        message: String,
        operatorId: String,
    ) {
        dao.insertAudit(
            AuditEventEntity(
                id = UUID.randomUUID().toString(),
                eventType = "RESTAURANT_PRODUCTION_PRINTED",
                sourceId = job.ticketId,
                message = "${job.documentCode} / $message / operator=${operatorId.ifBlank { "LOCAL" }}",
                createdAtEpochMs = System.currentTimeMillis(),
            )
        )
    }

    // Opens a stay on the room, or charges the room's open stay: its folio grows by folioMinor
    // (converted into the stay's currency) and the guest name is updated.
    suspend fun upsertHotelStay(roomCode: String, guestName: String, folioMinor: Long, currency: String) {
        val open = dao.hotelStaysNow(getLocalOrganizationCode(), getLocalSiteCode())
            .firstOrNull { it.roomCode == roomCode.trim() && it.status == "OPEN" }
            ?: return addHotelStay(roomCode, guestName, folioMinor, currency)
        require(guestName.isNotBlank()) { "Client requis" }
        val charge = LocalFx.fromUsdCents(LocalFx.toUsdCents(folioMinor.coerceAtLeast(0), currency), open.currency)
        val now = System.currentTimeMillis()
        db.withTransaction {
            val stay = open.copy(guestName = guestName.trim(), folioMinor = open.folioMinor + charge)
            dao.insertHotelStay(stay)
            dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "HOTEL_LOCAL_STAY_UPDATED", stay.id, "${stay.roomCode} / ${stay.guestName} / +$charge ${stay.currency}", now))
        }
    }

    // Check-out: the stay is kept with status "CLOSED".
    suspend fun closeHotelStay(stayId: String) {
        val stay = requireNotNull(dao.hotelStaysNow(getLocalOrganizationCode(), getLocalSiteCode()).firstOrNull { it.id == stayId }) { "Séjour introuvable" }
        val now = System.currentTimeMillis()
        db.withTransaction {
            dao.insertHotelStay(stay.copy(status = "CLOSED"))
            dao.insertAudit(AuditEventEntity(UUID.randomUUID().toString(), "HOTEL_LOCAL_STAY_CLOSED", stay.id, "${stay.roomCode} / ${stay.guestName}", now))
        }
    }

    /**
     * Wakes the control e-mails still waiting in the outbox (test requests and validated-sale
     * cancellations, which the hub notifies by e-mail): they become due now, and sync is kicked.
     * Same permission as the control settings. The result holds how many were requeued.
     */
    suspend fun requeueControlReportEmails(
        operatorCode: String,
        permissionTokens: Set<String>?
    ): Result<Int> = runCatching {
        require(
            permissionTokens != null &&
                (permissionTokens.contains("ALL") || permissionTokens.contains("CONTROL_REPORT_CONFIG"))
        ) {
            "Permission CONTROL_REPORT_CONFIG requise"
        }
        val now = System.currentTimeMillis()
        val count = db.withTransaction {
            val requeued = dao.requeueSyncOutboxByEntityTypes(
                getLocalOrganizationCode(),
                getLocalSiteCode(),
                listOf("CONTROL_EMAIL_TEST_REQUEST", "SALE_CANCELLATION"),
                now
            )
            if (requeued > 0) {
                dao.insertAudit(
                    AuditEventEntity(
                        UUID.randomUUID().toString(),
                        "CONTROL_EMAILS_REQUEUED",
                        getLocalOrganizationCode() + "::" + getLocalSiteCode(),
                        "count=$requeued / operator=${operatorCode.ifBlank { "LOCAL" }}",
                        now
                    )
                )
            }
            requeued
        }
        if (count > 0) onSyncRequired()
        count
    }
}
