package com.lanvotro.lite.data

import java.util.UUID

class LocalSalesRepository(private val dao: WoloDao) {

    suspend fun recordLocalLogout(userId: String?) {
        val now = System.currentTimeMillis()
        // Each call adds a new audit row with a random id, so repeated logouts are all kept. A
        // null userId is stored as an empty string.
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

    /**
     * Results are limited to the current local organization and site codes.
     */
    suspend fun hotelRoomCategoriesNow(): List<HotelRoomCategoryEntity> =
        dao.hotelRoomCategoriesNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun saveHotelRoomCategory(
        id: String?,
        name: String,
        defaultRateMinor: Long,
        currency: String?
    ): String {
        // Validation runs before any write, so a blank name throws IllegalArgumentException and
        // nothing is stored.
        require(name.isNotBlank()) { "Nom catÃ©gorie chambre requis" }
        val now = System.currentTimeMillis()
        // A blank id is treated like null and gets a fresh UUID, so only a non-blank id updates an
        // existing row. Every save sets active back to true and createdAtEpoch to now, so saving a
        // deactivated category reactivates it.
        val category = HotelRoomCategoryEntity(
            id = id?.ifBlank { null } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            name = name.trim(),
            defaultRateMinor = defaultRateMinor.coerceAtLeast(0),
            currency = currency,
            active = true,
            createdAtEpoch = now
        )
        // The returned id is the one actually written, including a newly generated one.
        dao.upsertHotelRoomCategory(category)
        return category.id
    }

    suspend fun deactivateHotelRoomCategory(id: String) {
        dao.deactivateHotelRoomCategory(id)
    }

    /**
     * Like categories, rooms are read only for the current local organization and site.
     */
    suspend fun hotelRoomsNow(): List<HotelRoomEntity> =
        dao.hotelRoomsNow(getLocalOrganizationCode(), getLocalSiteCode())

    suspend fun saveHotelRoom(
        id: String?,
        code: String,
        roomCategoryId: String,
        status: String
    ): String {
        // Both checks come before the timestamp and the upsert, so a rejected room leaves the
        // store untouched.
        require(code.isNotBlank()) { "Code chambre requis" }
        require(roomCategoryId.isNotBlank()) { "CatÃ©gorie chambre requise" }
        val now = System.currentTimeMillis()
        // Same id rule as categories: a blank or null id creates a new room, and a given id
        // overwrites that row. The row is always reactivated and its createdAtEpoch reset.
        val room = HotelRoomEntity(
            id = id?.ifBlank { null } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            code = code.trim(),
            roomCategoryId = roomCategoryId,
            status = status.ifBlank { "AVAILABLE" },
            active = true,
            createdAtEpoch = now
        )
        dao.upsertHotelRoom(room)
        return room.id
    }

    suspend fun deactivateHotelRoom(id: String) {
        dao.deactivateHotelRoom(id)
    }

    /**
     * Each unit carries a dimension such as MASS or VOLUME. UOM-H is the one entry whose code,
     * HOUR, differs from its id suffix.
     */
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

    /**
     * Prices are passed as the item helper's cents argument, so 1200 is 12.00 in major units. Only
     * some items set a barcode, and where set it equals the id.
     */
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

    /**
     * barcode defaults to null, so items called without it have no barcode.
     */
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
}
