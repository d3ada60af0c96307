/*
 * Lists the local permission tokens with their French labels, maps each drawer entry id to the
 * token it needs, and decides from a user's token set which sales profiles and actions are open.
 * ALL stands for every token in the three checks here, and a null token set grants everything,
 * unlike onlineActionsAllowedForLocalAuthAndPermissions, which refuses null. The drawer mapping
 * only names a token, and callers test it against the user's set with one of these checks.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.domain.SalesProfile

/**
 * Each entry pairs a token with its label, and every token that permissionForDrawerEntry returns
 * appears here. salesProfilesForPermissions builds per-profile tokens from SalesProfile.entries,
 * not from this list, so a SALE_ token is recognised whether or not it is listed.
 */
val WOLO_LOCAL_PERMISSIONS = listOf(
    LocalPermissionDefinition("SALE", "Vente"),
    LocalPermissionDefinition("SALE_STANDARD", "Vente · Standard"),
    LocalPermissionDefinition("SALE_BOUTIQUE", "Vente · Boutique"),
    LocalPermissionDefinition("SALE_SUPERMARKET", "Vente · Supermarché"),
    LocalPermissionDefinition("SALE_RESTAURANT_BAR", "Vente · Restaurant / Bar"),
    LocalPermissionDefinition("SALE_HOTEL", "Vente · Hôtel"),
    LocalPermissionDefinition("SALE_PHARMACY", "Vente · Pharmacie"),
    LocalPermissionDefinition("SALE_STATION", "Vente · Station-service"),
    LocalPermissionDefinition("SALE_SCHOOL", "Vente · École"),
    LocalPermissionDefinition("SALE_CLINIC", "Vente · Clinique"),
    LocalPermissionDefinition("CHECKOUT_ADVANCED", "Encaissement détaillé"),
    LocalPermissionDefinition("SALE_DISCOUNT", "Remises de vente"),
    LocalPermissionDefinition("SALE_COMPLIMENTARY", "Articles offerts"),
    LocalPermissionDefinition("SALE_CREDIT", "Ventes à crédit"),
    LocalPermissionDefinition("SALE_CART_QTY", "Panier · modifier les quantités"),
    LocalPermissionDefinition("SALE_CART_REMOVE", "Panier · supprimer une ligne"),
    LocalPermissionDefinition("SALE_OUT_OF_STOCK", "Autoriser la vente hors stock"),
    LocalPermissionDefinition("SALE_DOCUMENT_CORRECT", "Document validé · correction par avoir"),
    LocalPermissionDefinition("SALE_DOCUMENT_VOID", "Document validé · annulation auditée"),
    LocalPermissionDefinition("CONTROL_REPORT_CONFIG", "Contrôle · e-mail et rapport quotidien"),
    LocalPermissionDefinition("OPEN_ORDERS", "Commandes ouvertes / HOLD"),
    LocalPermissionDefinition("CLIENTS", "Clients"),
    LocalPermissionDefinition("DELIVERY_CONFIG", "Configuration livraison"),
    LocalPermissionDefinition("PRODUCTION_SEND", "Restaurant · envoyer en production"),
    LocalPermissionDefinition("PRODUCTION_CONFIG", "Restaurant · configurer production"),
    LocalPermissionDefinition("KDS_VIEW", "Restaurant · voir KDS"),
    LocalPermissionDefinition("KDS_ADVANCE", "Restaurant · avancer KDS"),
    LocalPermissionDefinition("PRODUCTION_PRINT", "Restaurant · imprimer bons production"),
    LocalPermissionDefinition("CATALOG", "Articles / Services"),
    LocalPermissionDefinition("CATEGORIES", "Catégories"),
    LocalPermissionDefinition("STOCK", "Stock"),
    LocalPermissionDefinition("WAREHOUSES", "Dépôts / emplacements"),
    LocalPermissionDefinition("STOCK_RECEIPT", "Entrées de stock"),
    LocalPermissionDefinition("STOCK_RECONCILE", "Réconciliation / inventaire"),
    LocalPermissionDefinition("STOCK_TRANSFER", "Transferts de stock"),
    LocalPermissionDefinition("STOCK_ITEM_CREATE", "Stock · créer un article"),
    LocalPermissionDefinition("STOCK_IMPORT", "Stock · importer CSV/XLSX"),
    LocalPermissionDefinition("STOCK_EXPORT", "Stock · exporter CSV/PDF"),
    LocalPermissionDefinition("STOCK_PRINT", "Stock · imprimer/partager"),
    LocalPermissionDefinition("TAXES", "Taxes"),
    LocalPermissionDefinition("INCOME", "Recettes"),
    LocalPermissionDefinition("EXPENSES", "Dépenses"),
    LocalPermissionDefinition("TREASURY", "Trésorerie"),
    LocalPermissionDefinition("ACCOUNTS", "Comptes financiers"),
    LocalPermissionDefinition("END_DAY", "Clôture journalière"),
    LocalPermissionDefinition("DAY_CLOSURE_ADJUST", "Ajustement post-clôture"),
    LocalPermissionDefinition("SHIFT_OPEN", "Caisse · ouvrir / réouvrir shift"),
    LocalPermissionDefinition("SHIFT_CLOSE_Y", "Caisse · clôturer shift / Rapport Y"),
    LocalPermissionDefinition("REPORT_Z", "Caisse · créer Rapport Z"),
    LocalPermissionDefinition("REPORT_HISTORY", "Caisse · historique rapports"),
    LocalPermissionDefinition("SALES_ALLOCATION_CONFIG", "Caisse · configurer répartition ventes"),
    LocalPermissionDefinition("SYNC", "Synchronisation"),
    LocalPermissionDefinition("DEVICE", "Résumé appareil"),
    LocalPermissionDefinition("INTEGRITY", "Diagnostic offline / Intégrité"),
    LocalPermissionDefinition("HARDWARE", "Périphériques / matériel"),
    LocalPermissionDefinition("PRINT", "Ticket caisse / impression"),
    LocalPermissionDefinition("USERS_ROLES", "Utilisateurs & rôles"),
    LocalPermissionDefinition("SETTINGS", "Paramètres"),
    LocalPermissionDefinition("NOTICEBOARD", "Tableau d’affichage"),
    LocalPermissionDefinition("PROFILE_CONFIG", "Configuration métier"),
    LocalPermissionDefinition("ALL", "Tous les droits locaux"),
)

/** Droit local requis pour une entrée du menu, ou `null` si aucun. */
fun permissionForDrawerEntry(id: String): String? = when (id) {
    "active_sale", "business_context" -> "SALE"
    "restaurant_open_orders", "queue", "local_orders" -> "OPEN_ORDERS"
    "restaurant_production" -> "PRODUCTION_CONFIG"
    "restaurant_kds" -> "KDS_VIEW"
    "delivery_config" -> "DELIVERY_CONFIG"
    "customers", "boutique_quick_customer" -> "CLIENTS"
    "catalog_advanced", "items" -> "CATALOG"
    "categories" -> "CATEGORIES"
    "stock" -> "STOCK"
    "pharmacy_lots", "station_pumps", "hotel_config", "hotel_rooms", "school_students", "clinic_patients", "supermarket_scanner" -> "PROFILE_CONFIG"
    "taxes" -> "TAXES"
    "income" -> "INCOME"
    "expense" -> "EXPENSES"
    "bank", LocalErpNavigation.EXPENSES -> "TREASURY"
    // Branches are tested top to bottom, so if a LocalErpNavigation constant equals an id matched
    // by an earlier literal, the earlier token wins; reports share the INCOME token with the
    // income entry.
    LocalErpNavigation.REPORTS -> "INCOME"
    "accounts", "payment_methods" -> "ACCOUNTS"
    "end_day" -> "END_DAY"
    "sync" -> "SYNC"
    "online_activation", "online_tx" -> "SYNC"
    "device" -> "DEVICE"
    "offline_integrity" -> "INTEGRITY"
    "hardware" -> "HARDWARE"
    "print", LocalErpNavigation.POS_PRINT -> "PRINT"
    // Admin uses the same token as the settings entry.
    LocalErpNavigation.ADMIN -> "SETTINGS"
    // With hasStrictLocalPermission only the ALL token or a null set opens full admin. Ids below,
    // and any unknown id, return null, meaning no token is required.
    LocalErpNavigation.ADMIN_FULL -> "ALL"
    "sale_documents" -> "PRINT"
    "users_roles" -> "USERS_ROLES"
    "noticeboard" -> "NOTICEBOARD"
    "settings", "commercial_workspace" -> "SETTINGS"
    "local_session", "logout", "profiles" -> null
    else -> null
}

/**
 * Built from the enum constant's name, so a profile named HOTEL gives "SALE_HOTEL"; renaming a
 * constant changes its token.
 */
fun salesProfilePermissionToken(profile: SalesProfile): String = "SALE_${profile.name}"

/**
 * Keeps accountProfiles' order and never adds a profile the account lacks. For account [A, B] with
 * tokens {SALE, SALE_B} the result is [B], because a per-profile token overrides plain SALE;
 * {SALE_DISCOUNT} alone gives an empty list.
 */
fun salesProfilesForPermissions(
    accountProfiles: List<SalesProfile>,
    permissionTokens: Set<String>?,
): List<SalesProfile> {
    // A null set is treated as unrestricted here.
    if (permissionTokens == null || permissionTokens.contains("ALL")) return accountProfiles
    // Only per-profile tokens pick profiles; action tokens such as SALE_DISCOUNT don't.
    val saleTokens = SalesProfile.entries.map(::salesProfilePermissionToken).filterTo(mutableSetOf()) { it in permissionTokens }
    // If every per-profile token held names a profile the account lacks, the result is empty even
    // when SALE is also present.
    if (saleTokens.isNotEmpty()) {
        return accountProfiles.filter { salesProfilePermissionToken(it) in saleTokens }
    }
    // Plain SALE opens all account profiles only when no per-profile token is held.
    return if ("SALE" in permissionTokens) accountProfiles else emptyList()
}

/**
 * SALE grants any token passed in, so {SALE} allows SALE_DISCOUNT or SALE_CREDIT without listing
 * them.
 */
fun hasCheckoutPermission(permissionTokens: Set<String>?, token: String): Boolean =
    permissionTokens == null ||
        permissionTokens.contains("ALL") ||
        permissionTokens.contains("SALE") ||
        permissionTokens.contains(token)

/**
 * Unlike hasCheckoutPermission, SALE implies nothing: {SALE} with SALE_DISCOUNT is false, while
 * null or ALL still pass.
 */
fun hasStrictLocalPermission(permissionTokens: Set<String>?, token: String): Boolean =
    permissionTokens == null ||
        permissionTokens.contains("ALL") ||
        permissionTokens.contains(token)
