/*
 * Keeps one organisation/site scope for the local database in private shared preferences and
 * refuses to change it once set. current() reads the stored pair and, when it is not ready, adopts
 * the pair found in table rows if exactly one distinct pair exists. bindIfUnconfigured() validates
 * a requested pair and writes it only when nothing is bound or discoverable; otherwise it must
 * equal the bound scope.
 */
package com.lanvotro.lite.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Lie la base locale à un scope (organisation / site).
 *
 * Une fois le scope enregistré, un changement est refusé : aucune migration
 * automatique de données n'est effectuée ici.
 */
class LocalScopeStore(
    private val context: Context,
    private val database: WoloDatabase
) {
    /**
     * Stored values are trimmed and a missing key reads as empty; with zero or several discovered
     * pairs nothing is saved, so the next call scans again.
     */
    fun current(): LocalScope {
        val prefs = prefs()
        val scope = LocalScope(
            organizationId = prefs.getString(KEY_ORGANIZATION, "").orEmpty().trim(),
            siteId = prefs.getString(KEY_SITE, "").orEmpty().trim()
        )
        if (scope.isReady) return scope

        // Si la base contient déjà un scope non ambigu, il est enregistré
        // comme marqueur explicite au lieu de rester implicite.
        val discovered = discoverExistingScopes()
        return if (discovered.size == 1) {
            // If saving the single discovered pair fails, the exception from persist leaves this
            // method.
            discovered.first().also(::persist)
        } else {
            LocalScope("", "")
        }
    }

    fun bindIfUnconfigured(organizationId: String, siteId: String): Result<LocalScope> = runCatching {
        val requested = LocalScope(
            organizationId = organizationId.normalizeCode("organisation"),
            siteId = siteId.normalizeCode("site")
        ).requireReady()

        // current() may save a discovered scope here, and the request must then match it.
        val existing = current()
        if (existing.isReady) {
            require(existing == requested) {
                "La base locale est déjà liée à ${existing.organizationId} / ${existing.siteId}. " +
                    "Aucune migration automatique de données n'est autorisée."
            }
            return@runCatching existing
        }

        val discovered = discoverExistingScopes()
        // At this point discovery found either no pair or several, so any pair found blocks
        // binding.
        require(discovered.isEmpty()) {
            if (discovered.size == 1) {
                val scope = discovered.first()
                "Des données locales existent déjà pour ${scope.organizationId} / ${scope.siteId}. " +
                    "Le changement de scope est refusé pour préserver les données."
            } else {
                "Plusieurs scopes locaux existent déjà. Intervention de migration requise."
            }
        }

        persist(requested)
        requested
    }

    private fun persist(scope: LocalScope) {
        // commit() writes synchronously and returns success; false becomes an
        // IllegalStateException, which runCatching in bindIfUnconfigured turns into a failed
        // Result.
        check(
            prefs()
                .edit()
                .putString(KEY_ORGANIZATION, scope.organizationId)
                .putString(KEY_SITE, scope.siteId)
                .commit()
        ) { "Impossible d'enregistrer le scope local." }
    }

    /**
     * Trims, then requires 2 to 80 characters starting with a letter or digit: " site-01 " gives
     * "site-01", while "a" or "-x" is rejected.
     */
    private fun String.normalizeCode(label: String): String {
        val code = trim()
        require(code.length in 2..80) { "Code $label invalide." }
        require(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{1,79}").matches(code)) {
            "Code $label invalide : lettres, chiffres, point, tiret, underscore ou deux-points."
        }
        require(!code.startsWith("__")) { "Les scopes réservés __... ne sont pas autorisés." }
        return code
    }

    // Parcourt les tables ayant des colonnes organisation/site connues et en extrait les scopes distincts.
    private fun discoverExistingScopes(): Set<LocalScope> = runCatching {
        // Any exception during the scan yields an empty set, the same result as a database with no
        // scoped rows.
        val db = database.openHelper.readableDatabase
        val scopes = linkedSetOf<LocalScope>()
        // Both loops run while the set holds at most MAX_DISCOVERED_SCOPES, so the scan stops
        // after a fourth pair; callers only tell none, one and several apart.
        db.query("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name")
            .use { tables ->
                while (tables.moveToNext() && scopes.size <= MAX_DISCOVERED_SCOPES) {
                    val table = tables.getString(0) ?: continue
                    if (!Regex("[A-Za-z0-9_]+").matches(table)) continue
                    val columns = buildSet {
                        db.query("PRAGMA table_info(`$table`)").use { c ->
                            while (c.moveToNext()) add(c.getString(1).orEmpty())
                        }
                    }

                    // The first matching naming convention wins; tables with none of the three
                    // pairs are skipped.
                    val orgColumn = when {
                        columns.contains("organizationCode") && columns.contains("siteCode") -> "organizationCode" to "siteCode"
                        columns.contains("organizationId") && columns.contains("siteId") -> "organizationId" to "siteId"
                        columns.contains("organization_id") && columns.contains("site_id") -> "organization_id" to "site_id"
                        else -> null
                    } ?: continue

                    val (orgName, siteName) = orgColumn
                    // At most eight distinct non-null pairs are read per table.
                    db.query(
                        "SELECT DISTINCT `$orgName`, `$siteName` FROM `$table` " +
                            "WHERE `$orgName` IS NOT NULL AND `$siteName` IS NOT NULL LIMIT 8"
                    ).use { rows ->
                        while (rows.moveToNext() && scopes.size <= MAX_DISCOVERED_SCOPES) {
                            val org = rows.getString(0).orEmpty().trim()
                            val site = rows.getString(1).orEmpty().trim()
                            if (org.isBusinessScope() && site.isBusinessScope()) {
                                scopes += LocalScope(org, site)
                            }
                        }
                    }
                }
            }
        scopes
    }.getOrDefault(emptySet())

    private fun String.isBusinessScope(): Boolean =
        isNotBlank() && !startsWith("__") && !equals("GLOBAL", ignoreCase = true) &&
            !contains("UNRESOLVED", ignoreCase = true)

    private fun prefs(): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "wolo_local_scope_v1"
        private const val KEY_ORGANIZATION = "organization_id"
        private const val KEY_SITE = "site_id"
        private const val MAX_DISCOVERED_SCOPES = 3
    }
}
