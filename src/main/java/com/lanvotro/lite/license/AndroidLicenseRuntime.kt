/*
 * Keeps this device's licence state in an app-private folder: the installed licence, a timestamped
 * copy of each accepted import, activation requests and JSON evidence records. Every check hands
 * licence bytes and this device's licence id to a verifier built over the bundled public keys. An
 * import is verified before it replaces the installed file, then re-read and re-verified. A
 * refused import changes nothing on disk except for a new evidence record. Activation requests
 * describe this device and the commercial modules and are saved as JSON.
 */
package com.lanvotro.lite.license

import android.content.Context
import android.os.Build
import com.lanvotro.lite.R
import com.lanvotro.lite.domain.LicenseContract
import com.lanvotro.lite.online.DeviceIdentityManager
import java.io.InputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AndroidLicenseRuntime(private val context: Context) {
    /**
     * Everything below lives under this folder, and ensureDirs creates its subfolders.
     */
    private val root = context.filesDir.resolve("wolo_license")
    private val licensesDir = root.resolve("licenses")
    private val archiveDir = root.resolve("archive")
    private val requestsDir = root.resolve("activation_requests")
    private val evidenceDir = root.resolve("evidence")
    /**
     * The single installed licence, replaced whole by each accepted import; verifyCurrent reports
     * MISSING_LICENSE when it is absent.
     */
    private val currentLicense = licensesDir.resolve("current.wlicense.json")
    private val identity = DeviceIdentityManager(context)

    /**
     * Built once, on first use; each PEM is keyed by its computed key id, so identical keys
     * collapse into one entry. A resource that holds no key is left out, so with no key at all
     * every licence is refused (UNKNOWN_SIGNER).
     */
    private val keyring by lazy {
        // Order does not matter: entries are keyed by computed id, so a later resource with the
        // same id overwrites the earlier entry.
        val resources = listOf(
            R.raw.wolo_license_public_key_1,
            R.raw.wolo_license_public_key_2,
            R.raw.wolo_license_public_key_3,
            R.raw.wolo_license_public_key_4,
            R.raw.wolo_license_public_key_5
        )
        buildMap {
            resources.forEach { resId ->
                val pem = context.resources.openRawResource(resId).use { it.readBytes() }
                // A parse failure is swallowed and only that resource is skipped, so the other
                // keys still load.
                val raw = runCatching { Ed25519Compat.rawPublicKeyFromPem(pem) }.getOrNull() ?: return@forEach
                put(Ed25519Compat.keyId(raw), raw)
            }
        }
    }

    /**
     * Built on first verification, which also triggers the keyring load.
     */
    private val verifier by lazy { WoloLicenseVerifier(keyring) }

    init {
        // Folders exist from construction, and writers call ensureDirs again in case they were
        // removed since.
        ensureDirs()
    }

    fun deviceId(): String = identity.licenseDeviceId()

    /**
     * Sorted so the listing does not depend on map order.
     */
    fun publicKeyIds(): List<String> = keyring.keys.sorted()

    fun hasActiveSignerKey(): Boolean =
        LicenseContract.ACTIVE_SIGNER_KEY_ID in keyring

    fun verifyCurrent(): LicenseContext {
        // Checked first so a missing file yields a status instead of a read exception.
        if (!currentLicense.isFile) {
            return LicenseContext(
                valid = false,
                status = "MISSING_LICENSE",
                message = "Aucune licence active n'est installée."
            )
        }
        return verifyBytes(currentLicense.readBytes())
    }

    /**
     * Extrait le document de licence vérifié, strictement en lecture.
     */
    fun currentLicenseDocumentJson(): JSONObject {
        // Both checks throw IllegalArgumentException. The file is checked again because it could
        // disappear between verification and this read.
        require(verifyCurrent().valid) {
            "Une licence WOLO Lite valide est requise pour l'authentification en ligne."
        }
        require(currentLicense.isFile) { "Fichier de licence actif introuvable." }
        return JSONObject(currentLicense.readText(Charsets.UTF_8))
    }

    /**
     * What binds an online session to the installed licence: its id, this device and the digest
     * of its verified payload. Null unless the installed licence verifies.
     */
    fun currentLicenseBindingIfValid(): String? {
        val status = verifyCurrent()
        if (!status.valid) return null
        // Hashes the canonical bytes of the payload the verifier returned, not the file text.
        val digest = MessageDigest.getInstance("SHA-256").digest(CanonicalJson.bytes(status.payload))
        // Gives the licence id, device id and 64 lower-case hex digits, joined by '|'.
        return "${status.licenseId}|${deviceId()}|" + digest.joinToString("") { "%02x".format(it) }
    }

    fun verifyBytes(bytes: ByteArray): LicenseContext = verifier.verify(bytes, deviceId())

    fun importLicense(input: InputStream): LicenseContext = importLicenseBytes(input.readBytes())

    fun importLicenseBytes(bytes: ByteArray): LicenseContext {
        // On refusal nothing is written to the licence or archive folders.
        val result = verifyBytes(bytes)
        if (!result.valid) {
            writeEvidence("IMPORT_REFUSED", result)
            return result
        }
        ensureDirs()
        // UTC to the second, as yyyyMMdd_HHmmss.
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").withZone(ZoneOffset.UTC).format(Instant.now())
        // Every character other than letters, digits, '.', '_' and '-' becomes '_', and a blank id
        // becomes UNKNOWN.
        val licenseIdPart = result.licenseId.ifBlank { "UNKNOWN" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        archiveDir.resolve("${stamp}_${licenseIdPart}.wlicense.json").writeBytes(bytes)
        // The bytes go to a temp file in the same folder and are then moved over the current
        // licence. When the atomic move is supported, readers see the whole old file or the whole
        // new one.
        val tmp = Files.createTempFile(licensesDir.toPath(), "wolo_license_", ".tmp")
        try {
            Files.write(tmp, bytes)
            try {
                Files.move(tmp, currentLicense.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: Exception) {
                // Fallback when the file system refuses ATOMIC_MOVE; this plain move is not
                // atomic.
                Files.move(tmp, currentLicense.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp path is already gone. This only cleans up after a
            // failed write or move, and its own errors are ignored.
            runCatching { Files.deleteIfExists(tmp) }
        }
        // Re-read from disk so the returned result and the evidence describe the file that was
        // actually installed.
        val verified = verifyCurrent()
        writeEvidence("IMPORT", verified)
        return verified
    }

    fun createActivationRequest(): ActivationRequestArtifact {
        ensureDirs()
        val requestId = UUID.randomUUID().toString()
        // Truncated to whole seconds so the ISO-8601 text has no fraction.
        val createdAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        val device = JSONObject()
            .put("device_id", deviceId())
            .put("computer_name", listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "ANDROID" })
            .put("os", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("architecture", Build.SUPPORTED_ABIS.joinToString(",").ifBlank { "UNKNOWN" })
        val modules = JSONArray().also { array -> WoloLicenseContract.COMMERCIAL_MODULES.forEach { array.put(it) } }
        val text = JSONObject()
            .put("schema", LicenseContract.REQUEST_SCHEMA)
            .put("request_id", requestId)
            .put("product", LicenseContract.PRODUCT_CODE)
            .put("app_version", "2.0")
            .put("requested_at", createdAt)
            .put("device", device)
            .put("requested_modules", modules)
            .toString(2)
        // The first 12 hex digits of the UUID, without dashes and upper-cased, name the file.
        // Locale.ROOT keeps the case mapping independent of the device language.
        val short = requestId.replace("-", "").take(12).uppercase(Locale.ROOT)
        val fileName = "WOLO_REQUEST_${short}.wreq.json"
        requestsDir.resolve(fileName).writeText(text, Charsets.UTF_8)
        // A fixed-name copy is overwritten by each new request, while the per-request file
        // remains.
        requestsDir.resolve("current.wreq.json").writeText(text, Charsets.UTF_8)
        return ActivationRequestArtifact(fileName, text, requestsDir.resolve(fileName).absolutePath)
    }

    private fun ensureDirs() {
        listOf(licensesDir, archiveDir, requestsDir, evidenceDir).forEach { it.mkdirs() }
    }

    private fun writeEvidence(action: String, result: LicenseContext) {
        // Any failure here is swallowed, so writing evidence cannot change or abort the import
        // result.
        runCatching {
            ensureDirs()
            // Colons and dashes are removed and dots become '_', so the timestamp can be used in a
            // file name.
            val stamp = Instant.now().toString().replace(":", "").replace("-", "").replace(".", "_")
            val payload = JSONObject()
                .put("generated_at", Instant.now().toString())
                .put("action", action)
                .put("status", result.status)
                .put("valid", result.valid)
                .put("message", result.message)
                .put("license_id", result.licenseId)
                .put("customer_name", result.customerName)
                .put("organization", result.organization)
                .put("license_type", result.licenseType)
                .put("valid_until", result.validUntil)
                .put("modules", JSONArray(result.modules.sorted()))
            evidenceDir.resolve("B1D_LICENSE_$stamp.json").writeText(payload.toString(2), Charsets.UTF_8)
        }
    }
}
