package com.lanvotro.lite.license

/**
 * Licence modules. Core modules come with every valid licence; commercial ones are granted by the
 * licence (an activation request asks for all of them). Sale modules are named like the local
 * sale permissions (SALE_<profile>).
 */
object WoloLicenseContract {
    val CORE_MODULES: Set<String> = setOf("CORE", "SALE_STANDARD", "CATALOG", "STOCK", "FINANCE")

    val COMMERCIAL_MODULES: List<String> = listOf(
        "SALE_BOUTIQUE",
        "SALE_SUPERMARKET",
        "SALE_RESTAURANT_BAR",
        "SALE_HOTEL",
        "SALE_PHARMACY",
        "SALE_STATION",
        "SALE_SCHOOL",
        "SALE_CLINIC",
        "ONLINE",
        "SYNC",
    )

    val ALL_KNOWN_MODULES: Set<String> = CORE_MODULES + COMMERCIAL_MODULES

    /** Direct dependencies of a granted module. */
    val MODULE_DEPENDENCIES: Map<String, Set<String>> = mapOf(
        "SYNC" to setOf("ONLINE"),
    )
}
