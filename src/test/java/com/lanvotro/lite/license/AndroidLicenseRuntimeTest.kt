/*
 * Checks AndroidLicenseRuntime on a fresh device: there is no licence, the device id has a fixed
 * format, and the runtime writes an activation request file. It also checks how licences are
 * refused. The runtime trusts no signer, so any import is refused. A WoloLicenseVerifier given the
 * test key then reports tampering, a wrong device and success. The licence helper signs the
 * canonical JSON of a payload with Ed25519.
 */
package com.lanvotro.lite.license

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.stubs.FakeAndroidKeyStore
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidLicenseRuntimeTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Installs FakeAndroidKeyStore before each test so the runtime can reach a key store under
     * Robolectric.
     */
    @Before
    fun keystore() = FakeAndroidKeyStore.install()

    @Test
    fun freshDeviceHasNoLicenceAndWritesAnActivationRequest() {
        val runtime = AndroidLicenseRuntime(context)
        val status = runtime.verifyCurrent()
        assertEquals("MISSING_LICENSE", status.status)
        assertFalse(status.valid)
        // The id is WLD- followed by four groups of eight uppercase hex digits.
        assertTrue(runtime.deviceId().matches(Regex("WLD-([0-9A-F]{8}-){3}[0-9A-F]{8}")))
        // The shipped key files are placeholders: no signer is trusted.
        assertTrue(runtime.publicKeyIds().isEmpty())

        val artifact = runtime.createActivationRequest()
        // The name holds twelve uppercase hex digits between its fixed prefix and suffix.
        assertTrue(artifact.fileName.matches(Regex("WOLO_REQUEST_[0-9A-F]{12}\\.wreq\\.json")))
        val written = JSONObject(java.io.File(artifact.internalPath).readText())
        assertEquals("wolo-activation-request/1", written.getString("schema"))
        assertEquals("WOLO_LITE", written.getString("product"))
        assertEquals(runtime.deviceId(), written.getJSONObject("device").getString("device_id"))
        // The request asks for every commercial module the contract lists.
        assertEquals(WoloLicenseContract.COMMERCIAL_MODULES.size, written.getJSONArray("requested_modules").length())
        // requested_at ends in Z, so it is written in UTC.
        assertTrue(written.getString("request_id").isNotBlank() && written.getString("requested_at").endsWith("Z"))
    }

    @Test
    fun refusedLicencesKeepTheirOwnStatusAndInstallNothing() {
        val runtime = AndroidLicenseRuntime(context)
        // The Ed25519 algorithm must be available in the JDK that runs the tests.
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // An encoded Ed25519 public key ends with the 32 raw key bytes, and the verifier keys on
        // those bytes.
        val raw = keys.public.encoded.takeLast(32).toByteArray()
        val mine = runtime.deviceId()

        // Through the app: a key it doesn't know, and a file that is no licence.
        assertEquals("UNKNOWN_SIGNER", runtime.importLicenseBytes(licence(keys.private, raw, mine)).status)
        assertEquals("INVALID_FORMAT", runtime.importLicenseBytes("not a licence".toByteArray()).status)
        // Refused imports leave the device without a licence.
        assertEquals("MISSING_LICENSE", runtime.verifyCurrent().status)
        // No licence file is written for a refused import.
        assertFalse(context.filesDir.resolve("wolo_license/licenses/current.wlicense.json").exists())

        // The same verifier with the test key in its keyring: tampered payload, other device.
        val verifier = WoloLicenseVerifier(mapOf(Ed25519Compat.keyId(raw) to raw))
        val tampered = JSONObject(String(licence(keys.private, raw, mine)))
        // Changing the payload after signing breaks the signature.
        tampered.getJSONObject("payload").put("customer_name", "Someone else")
        assertEquals("INVALID_SIGNATURE", verifier.verify(tampered.toString().toByteArray(), mine).status)
        // Correctly signed, but bound to another device id.
        assertEquals("WRONG_DEVICE", verifier.verify(licence(keys.private, raw, "WLD-OTHER"), mine).status)
        assertEquals("VALID", verifier.verify(licence(keys.private, raw, mine), mine).status)
    }

    /**
     * Builds a wolo-license/1 document: a payload, the signer's key id and an Ed25519 signature
     * over the payload.
     */
    private fun licence(key: PrivateKey, raw: ByteArray, deviceId: String): ByteArray {
        val payload = JSONObject()
            .put("product", "WOLO_LITE")
            .put("license_id", "TEST-1")
            .put("customer_name", "Test")
            .put("device_id", deviceId)
            .put("valid_from", "2020-01-01")
            .put("modules", JSONArray(listOf("SYNC")))
        val signature = Signature.getInstance("Ed25519").run {
            initSign(key)
            // Signing the canonical bytes lets the verifier recompute the same bytes from the
            // parsed payload, whatever order the keys come in.
            update(CanonicalJson.bytes(CanonicalJson.fromJsonObject(payload)))
            Base64.getEncoder().encodeToString(sign())
        }
        // The signature is Base64 text next to the payload it covers.
        return JSONObject()
            .put("schema", "wolo-license/1")
            .put("signer_key_id", Ed25519Compat.keyId(raw))
            .put("payload", payload)
            .put("signature", signature)
            .toString()
            .toByteArray()
    }
}
