/*
 * Drives the sale screen under Robolectric with a camera shadow, CameraStandIn, that reads the
 * image file it is given as the scanner's frame. The tests check the camera permission flow and
 * that a scanned code lands in the cart or is reported as unknown. The host activity rule (order
 * 0) wraps the compose rule (order 1) and is given a callback that closes the in-memory database.
 * Each test shows the sale screen and then taps the scan button. In the scan test, frameOf sets
 * the frame before each tap. tearDown clears the shadow's static frame file so no later test is
 * served a stale barcode.
 */
package com.lanvotro.lite.scanner

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.stubs.CameraStandIn
import com.lanvotro.lite.ui.AndroidUiRole
import com.lanvotro.lite.ui.LocalSaleScreen
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w900dp-h800dp", shadows = [CameraStandIn::class])
class BarcodeCameraScannerTest {
    /**
     * Order 0 makes this the outer rule, so it is set up before the compose rule and torn down
     * after it. Its callback reads db, which is declared below but is already built by the time
     * the callback can run.
     */
    @get:Rule(order = 0)
    val hostActivity = HostActivityRule { db.close() }

    /**
     * An Android compose rule exposes compose.activity. The permission test needs it to read the
     * Robolectric permission request and to feed back the user's answer.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val folder = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * allowMainThreadQueries stops Room from refusing queries that the repository runs on the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, WoloDatabase::class.java).allowMainThreadQueries().build()
    /**
     * The scope supplier always answers ORG1 and SITE1, so the repository sees one fixed
     * organization and site.
     */
    private val repository = LocalSalesRepository(db, { LocalScope("ORG1", "SITE1") })

    @After
    fun tearDown() {
        // frameFile is static on the shadow class and outlives the test instance, so it is reset
        // to null after every test.
        CameraStandIn.frameFile = null
    }

    private fun showSale() {
        // The screen uses the BOUTIQUE profile and the ADMIN role. Waiting for a catalog item's
        // name ensures the catalog has loaded before anything is clicked.
        compose.setContent { LocalSaleScreen(repository, SalesProfile.BOUTIQUE, AndroidUiRole.ADMIN, {}, "OP1", null, "u1", {}, {}) }
        waitFor("Sac boutique")
    }

    /** Polls with the clock and real time moving, so Room's background work lands between checks. */
    // clockStepMs: how far the screen's clock moves per poll (a snackbar stays up 4 s of it).
    private fun waitFor(text: String, present: Boolean = true, clockStepMs: Long = 200) {
        // With the default step, 100 polls move the screen's clock by up to 20 s and wait about 5
        // s of real time before failing. With a 16 ms step the clock moves only 1.6 s.
        repeat(100) {
            // Comparing against present lets the same loop wait either for a text to appear or for
            // it to disappear.
            if (compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == present) return
            compose.mainClock.advanceTimeBy(clockStepMs)
            Thread.sleep(50)
        }
        // error throws IllegalStateException with the text and whether it was missing or still on
        // screen.
        error("$text ${if (present) "not shown" else "still shown"}")
    }

    /** The next camera frame: a Code 128 barcode of code, drawn with zxing's writer. */
    private fun frameOf(code: String) {
        // The image is sized from the returned matrix rather than from the requested 400x120, so
        // each matrix cell becomes one pixel.
        val matrix = MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 400, 120)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        // Set cells are painted black (0) and clear cells white (0xFFFFFF), giving a dark barcode
        // on a light background.
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        // The PNG is written into the TemporaryFolder under the code's name, so JUnit deletes it
        // after the test.
        CameraStandIn.frameFile = folder.newFile("$code.png").also { ImageIO.write(image, "png", it) }
    }

    @Test
    fun deniedCameraShowsThePermissionFlowAndCancelReturnsToTheSale() {
        showSale()
        compose.onNodeWithText("Scanner").performClick()
        compose.onNodeWithText("Autoriser la caméra").performClick()
        // Robolectric records the last permission request made by the activity. The assertion
        // checks that the request asked for the camera permission alone.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Handing the request code back with PERMISSION_DENIED plays the user refusing the system
        // dialog.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("Réessayer l’autorisation")
        compose.onNodeWithText("Réglages caméra").performClick()
        // Robolectric opens no settings screen, so the settings button is checked through the
        // action of the next started intent.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        // Checking again while the permission is still denied keeps the permission screen up, now
        // offering to open the settings.
        compose.onNodeWithText("J’ai autorisé la caméra · Vérifier").performClick()
        waitFor("Ouvrir les réglages caméra")
        // Granting on the application shadow changes what later permission checks return, without
        // making a new request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("J’ai autorisé la caméra · Vérifier").performClick()
        waitFor("Cadrez le code-barres dans le rectangle")
        compose.onNodeWithText("Annuler").performClick()
        waitFor("Cadrez le code-barres dans le rectangle", present = false)
        // Cancelling the scanner adds nothing, so the cart still counts zero items.
        waitFor("Panier · 0 article(s)")
    }

    @Test
    fun scannedCatalogCodeGoesToTheCartAndAnUnknownCodeIsSaid() {
        // The permission is granted before the screen is shown, so the scan goes straight to the
        // camera view with no permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        showSale()
        // BTQ-002 is the catalog code of the bag item that showSale waits for. The frame is set
        // before the tap that opens the scanner.
        frameOf("BTQ-002")
        compose.onNodeWithText("Scanner").performClick()
        waitFor("Panier · 1 article(s)")
        assertEquals(2, compose.onAllNodes(hasText("Sac boutique")).fetchSemanticsNodes().size) // catalog card and cart line
        frameOf("NOPE-9")
        compose.onNodeWithText("Scanner").performClick()
        // The refusal is a snackbar: a frame of clock per poll keeps it up while the code is looked up.
        waitFor("Code inconnu : NOPE-9", clockStepMs = 16)
        // The unknown code leaves the cart at the one item scanned before.
        waitFor("Panier · 1 article(s)")
    }
}
