/*
 * Runs the online session protocol end to end against a local HTTPS stub: a licensed connect, a
 * verify, then logout capture and revoke. Setup installs a fake keystore, starts the stub and
 * swaps the process-wide default HTTPS socket factory for one that accepts the stub's certificate.
 * Teardown puts the saved factory back before closing the stub, so later tests get the default
 * factory again.
 */
package com.lanvotro.lite.online

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.license.AndroidLicenseRuntime
import com.lanvotro.lite.stubs.FakeAndroidKeyStore
import com.lanvotro.lite.stubs.WoloApiStub
import com.lanvotro.lite.ui.AppConfig
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Behind the licence check: the protocol steps against the stand-in server (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnlinePkceAuthenticatorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: WoloApiStub
    private lateinit var defaultSockets: SSLSocketFactory

    @Before
    fun start() {
        FakeAndroidKeyStore.install()
        stub = WoloApiStub.start(0, WoloApiStub.DEFAULT_BASE_PATH)
        // Trust the stand-in's self-signed certificate (test code only).
        defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.clientSocketFactory())
    }

    @After
    fun stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
        stub.close()
    }

    @Test
    fun connectVerifyAndRevokeTheSession() = runBlocking {
        val policy = ApiEndpointPolicy(context)
        // The stub's URL is saved first so that the authenticator's requests go to it; getOrThrow
        // makes a refused URL fail the test at this line.
        policy.saveBaseUrl(stub.baseUrl()).getOrThrow()
        val authenticator = OnlinePkceAuthenticator(context, policy)
        val deviceId = AndroidLicenseRuntime(context).deviceId()
        // The licence payload carries only the device id, the same id that is passed to
        // connectLicensed.
        val licence = JSONObject().put("payload", JSONObject().put("device_id", deviceId))
        val scopes = OnlinePkceAuthenticator.defaultManagementScopesForEdition(AppConfig.PRODUCT_EDITION)

        val connected = authenticator.connectLicensed(deviceId, licence, "ORG1", "SITE1", scopes)
        assertEquals(scopes, connected.roles)
        assertEquals(OnlineSessionSnapshot("ORG1", "SITE1", scopes, deviceId), authenticator.currentSession())
        assertEquals("SITE1", authenticator.verifyCurrentSession().siteId)

        // Capturing the material clears the local session at once, which the next line checks,
        // while the token it holds is kept for the server-side revoke.
        val material = authenticator.captureAndClearForLogout()!!
        assertFalse(authenticator.currentSession().isReady)
        assertTrue(authenticator.revokeLiveSessionSecurely(material))
        // A raw client call with the captured token shows that the server rejects it after the
        // revoke.
        val afterRevoke = WoloApiClient(policy).get("/me/context", material.token, "ORG1", "SITE1")
        assertEquals(401, afterRevoke.statusCode)
    }
}
