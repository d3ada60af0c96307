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
    CLINIC("Clinique")
}
