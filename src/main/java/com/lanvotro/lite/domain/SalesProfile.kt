package com.lanvotro.lite.domain

/**
 * label holds the French display name for each profile.
 */
enum class SalesProfile(val label: String) {
    STANDARD("Standard"),
    BOUTIQUE("Boutique"),
    SUPERMARKET("Supermarché"),
    RESTAURANT_BAR("Restaurant / Bar"),
    HOTEL("Hôtel"),
    PHARMACY("Pharmacie"),
    STATION("Station-service"),
    SCHOOL("École"),
    CLINIC("Clinique");

    /** Route segment of the profile's sales screen, e.g. "restaurant_bar". */
    val route: String get() = name.lowercase()

    /** Glyph shown beside the profile in menus. */
    val menuGlyph: String get() = when (this) {
        STANDARD -> "▦"
        BOUTIQUE -> "◈"
        SUPERMARKET -> "▤"
        RESTAURANT_BAR -> "◉"
        HOTEL -> "⌂"
        PHARMACY -> "✚"
        STATION -> "⛽"
        SCHOOL -> "✎"
        CLINIC -> "♥"
    }

    /**
     * True when the sales screen sells from the product grid; hotel, station, school and clinic
     * work from their own records (stays, pump readings, fees, acts).
     */
    val usesProductCatalog: Boolean get() = this !in setOf(HOTEL, STATION, SCHOOL, CLINIC)
}
