package com.lanvotro.lite.scanner

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.lanvotro.lite.stubs.CameraStandIn
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A PNG of a Code 128 barcode holding code, drawn with zxing's writer. */
fun barcodeImage(folder: TemporaryFolder, code: String): File {
    val matrix = MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 400, 120)
    val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
    return folder.newFile("$code.png").also { ImageIO.write(image, "png", it) }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [CameraStandIn::class])
class BarcodeCameraScannerTest {
    // The app's manifest doesn't declare the activity that the compose rule starts.
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val folder = TemporaryFolder()
    private val codes = mutableListOf<String>()
    private var cancelled = 0

    @After
    fun tearDown() {
        CameraStandIn.frameFile = null
    }

    private fun showScanner() = compose.setContent { BarcodeCameraScanner(onCode = { codes += it }, onCancel = { cancelled++ }) }

    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 5_000)

    @Test
    fun deniedCameraShowsThePermissionFlowUntilGranted() {
        showScanner()
        compose.onNodeWithText("Autoriser la caméra").performClick()
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("Réessayer l’autorisation")
        compose.onNodeWithText("Réglages caméra").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        compose.onNodeWithText("J’ai autorisé la caméra · Vérifier").performClick()
        waitFor("Ouvrir les réglages caméra")
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("J’ai autorisé la caméra · Vérifier").performClick()
        waitFor("Cadrez le code-barres dans le rectangle")
        compose.onNodeWithText("Annuler").performClick()
        assertEquals(1, cancelled)
    }

    @Test
    fun grantedCameraHandsTheDecodedFrameToTheCaller() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        CameraStandIn.frameFile = barcodeImage(folder, "BTQ-002")
        showScanner()
        compose.waitUntil(5_000) { codes.isNotEmpty() }
        assertEquals(listOf("BTQ-002"), codes)
    }
}
