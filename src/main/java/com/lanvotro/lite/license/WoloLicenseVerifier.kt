/*
 * Checks a WOLO Lite licence file and returns a LicenseContext that carries a status code, a
 * French message, the payload and the granted modules. verify parses the JSON envelope and checks
 * its schema, payload, signature and signer id. It then normalises the payload through
 * CanonicalJson, checks the product, looks up the signer's key in the keyring and verifies the
 * signature over the canonical payload bytes. Only after that does it check the device binding and
 * the date window, including grace. Every failure goes through invalid and grants no modules; on
 * success, effectiveModules computes the module set.
 */
package com.lanvotro.lite.license

import org.json.JSONObject
import java.time.LocalDate

class WoloLicenseVerifier(
    private val keyring: Map<String, ByteArray>,
) {
    fun verify(
        bytes: ByteArray,
        expectedDeviceId: String,
        onDate: LocalDate = LocalDate.now(),
    ): LicenseContext {
        // Any parse failure, including malformed JSON, becomes INVALID_FORMAT instead of
        // propagating an exception.
        val envelope = try {
            JSONObject(bytes.toString(Charsets.UTF_8))
        } catch (exception: Exception) {
            return invalid("INVALID_FORMAT", "Licence illisible : ${exception.message ?: "JSON invalide"}")
        }
        if (envelope.opt("schema") as? String != "wolo-license/1") {
            return invalid("INVALID_SCHEMA", "Version de format de licence inconnue.")
        }
        val rawPayload = envelope.optJSONObject("payload") ?: return invalid("INVALID_FORMAT", "Payload absent.")
        val signatureB64 = envelope.opt("signature") as? String
            ?: return invalid("INVALID_FORMAT", "Signature absente.")
        // The id is trimmed and upper-cased, so " ab12 " looks up "AB12"; keyring keys must
        // therefore be upper-case to match.
        val signerKeyId = (envelope.opt("signer_key_id") as? String)?.trim()?.uppercase()
            ?: return invalid("INVALID_FORMAT", "signer_key_id absent.")
        // All fields read below come from this converted map, and the signature is checked over
        // its CanonicalJson.bytes form rather than over the raw envelope text.
        val payload = CanonicalJson.fromJsonObject(rawPayload)
        // The product is checked before the signature, so a licence for another product reports
        // WRONG_PRODUCT even if its signature would fail.
        if (payload["product"] as? String != "WOLO_LITE") {
            return invalid("WRONG_PRODUCT", "Cette licence n'est pas destinée à WOLO Lite.", payload)
        }
        val publicKey = keyring[signerKeyId] ?: return invalid("UNKNOWN_SIGNER", "Clé publique de signature inconnue.", payload)
        if (!Ed25519Compat.verify(publicKey, signatureB64, CanonicalJson.bytes(payload))) {
            return invalid("INVALID_SIGNATURE", "Signature cryptographique invalide.", payload)
        }
        // Device and date checks run only on a payload whose signature passed.
        val deviceId = payload["device_id"] as? String ?: return invalid("INVALID_FORMAT", "device_id absent.", payload)
        if (deviceId != expectedDeviceId) {
            return invalid("WRONG_DEVICE", "Licence liée à un autre appareil.", payload)
        }
        // Dates are parsed as ISO local dates, and any parse error becomes INVALID_DATES.
        val validFrom = (payload["valid_from"] as? String)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: return invalid("INVALID_DATES", "Date de début invalide.", payload)
        // The valid_from day itself already counts as valid.
        if (onDate.isBefore(validFrom)) {
            return invalid("NOT_YET_VALID", "Licence pas encore valide.", payload)
        }
        val modules = effectiveModules(payload)
        // A missing valid_until means the licence never expires and is VALID.
        val validUntilRaw = payload["valid_until"] ?: return LicenseContext(true, "VALID", "Licence valide.", payload, modules)
        val validUntil = (validUntilRaw as? String)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: return invalid("INVALID_DATES", "Date d'expiration invalide.", payload)
        // The valid_until day itself is still VALID; with grace_days 7, days 1 to 7 after it give
        // GRACE and day 8 gives EXPIRED.
        if (onDate.isAfter(validUntil)) {
            val graceDays = parseGraceDays(payload["grace_days"]) ?: return invalid("INVALID_DATES", "Période de grâce invalide.", payload)
            if (onDate.isAfter(validUntil.plusDays(graceDays.toLong()))) {
                return invalid("EXPIRED", "Licence expirée.", payload)
            }
            return LicenseContext(true, "GRACE", "Licence expirée mais période de grâce active.", payload, modules)
        }
        return LicenseContext(true, "VALID", "Licence valide.", payload, modules)
    }

    /**
     * An absent grace_days means 0, so the day after valid_until is already EXPIRED. Negative
     * values clamp to 0, and a Number is truncated, so 2.9 becomes 2. A non-numeric string or any
     * other type yields null, which the caller reports as INVALID_DATES.
     */
    private fun parseGraceDays(value: Any?): Int? = when (value) {
        null -> 0
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }?.coerceAtLeast(0)

    // Core modules plus every known granted module, together with the dependencies of each granted module.
    private fun effectiveModules(payload: Map<String, Any?>): Set<String> {
        // Null entries are dropped and names upper-cased; if modules is missing or not a list, the
        // result is the core set only.
        val granted = (payload["modules"] as? List<*>)
            ?.mapNotNull { it?.toString()?.uppercase() }
            ?.toSet()
            .orEmpty()
        val visited = WoloLicenseContract.CORE_MODULES.toMutableSet()
        granted.forEach { module ->
            if (module in WoloLicenseContract.ALL_KNOWN_MODULES) {
                visited += module
            }
            // Dependencies are added even for a granted name outside ALL_KNOWN_MODULES, and only
            // one level deep, since a dependency's own dependencies are not expanded.
            visited += WoloLicenseContract.MODULE_DEPENDENCIES[module].orEmpty()
        }
        return visited
    }

    /**
     * A failure keeps whatever payload was read, for display, but always grants an empty module
     * set.
     */
    private fun invalid(status: String, message: String, payload: Map<String, Any?> = emptyMap()) =
        LicenseContext(false, status, message, payload, emptySet())
}
