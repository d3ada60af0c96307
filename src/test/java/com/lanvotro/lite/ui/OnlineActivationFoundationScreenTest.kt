/*
 * Checks the online activation screen under Robolectric with no licence present. The screen
 * reports MISSING_LICENSE and shows the runtime's device ID. It checks the API address through
 * ApiEndpointPolicy, stores it, and clears it on reset. The connect button stays disabled, and the
 * PKCE authenticator itself refuses to connect. The address checks run in a fixed order, and each
 * stored value is read back from a separate ApiEndpointPolicy instance.
 */
package com.lanvotro.lite.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.license.AndroidLicenseRuntime
import com.lanvotro.lite.online.ApiEndpointPolicy
import com.lanvotro.lite.online.OnlinePkceAuthenticator
import com.lanvotro.lite.stubs.FakeAndroidKeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnlineActivationFoundationScreenTest {
    /**
     * Order 0 makes this the outer rule, so HostActivityRule's setup runs before the compose
     * rule's and its teardown runs after.
     */
    @get:Rule(order = 0)
    val hostActivity = HostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test, so the AndroidLicenseRuntime built inside the test finds the fake
     * keystore already installed.
     */
    @Before
    fun keystore() = FakeAndroidKeyStore.install()

    @Test
    fun withoutLicenceTheScreenGuardsTheAddressAndRefusesToConnect() {
        val runtime = AndroidLicenseRuntime(context)
        val policy = ApiEndpointPolicy(context)
        compose.setContent { OnlineActivationFoundationScreen(runtime, {}, null, "ORG1", "SITE1", true) }
        compose.onNodeWithText("MISSING_LICENSE", substring = true).assertExists()
        compose.onNodeWithText("Device ID : ${runtime.deviceId()}").assertExists()

        val field = compose.onNode(hasSetTextAction())
        // Replaces the whole field text rather than appending to it, so one address never mixes
        // with the last. After checking the message, it advances the main clock by 10 000 ms.
        fun save(address: String, message: String) {
            field.performTextReplacement(address)
            compose.onNodeWithText("ENREGISTRER API").performScrollTo().performClick()
            compose.onNodeWithText(message).assertExists()
            compose.mainClock.advanceTimeBy(10_000)
        }
        // Plain http is refused, even for localhost.
        save("http://localhost:8443/api/lite/v1", "Seules les adresses HTTPS sont autorisées.")
        save("https:///api/lite/v1", "Hôte API invalide.")
        // Neither refused address was stored.
        assertEquals("", policy.currentBaseUrl())
        // The address is stored without its trailing slash, as the next assertion shows.
        save("https://localhost:8443/api/lite/v1/", "URL API enregistrée.")
        assertEquals("https://localhost:8443/api/lite/v1", policy.currentBaseUrl())
        compose.onNodeWithText("RÉINITIALISER").performScrollTo().performClick()
        compose.onNodeWithText("Résultat : Configuration effacée").assertExists()
        assertEquals("", policy.currentBaseUrl())

        // Connecting needs a valid licence: the button stays off and the gate refuses.
        compose.onNodeWithText("CONNECTER WOLO EN LIGNE").assertIsNotEnabled()
        // runBlocking drives the suspend authenticate call, and runCatching keeps the thrown
        // refusal as a value so its message can be compared.
        val refused = runCatching {
            runBlocking {
                OnlinePkceAuthenticator(context, policy).authenticate(
                    context, true, { runtime.verifyCurrent() }, runtime.currentLicenseBindingIfValid(), emptySet(),
                    { runtime.verifyCurrent() }, { runtime.currentLicenseBindingIfValid() }, "ORG1", "SITE1",
                )
            }
        }.exceptionOrNull()
        // If authenticate returns normally, refused is null and this comparison fails.
        assertEquals("Licence WOLO Lite invalide ou absente.", refused?.message)
    }
}
