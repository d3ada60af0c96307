package com.lanvotro.lite

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.stubs.FakeAndroidKeyStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B test -Dtest=AppStart`): launches MainActivity through the
 * manifest's WoloApplication, as a device does, prints the texts of the screen it shows and writes
 * target/app-start.png. Not a test (its name keeps it out of `mvn test`).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(DeviceRule()).around(rule)

    @Test
    fun start() {
        rule.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { texts += it }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("WOLO Lite · ${rule.activity.application.javaClass.simpleName} · ${rule.activity.javaClass.simpleName}")
        texts.forEach { println("  $it") }

        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/app-start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: ${png.absolutePath}")
    }
}

/**
 * A fresh app process as a device starts it, where Robolectric differs: WoloDatabase's
 * process-wide instance from an earlier test is closed and dropped (each test has new app files);
 * the manifest's androidx.startup provider (WorkManager's initializer), which Robolectric does not
 * start, is started (WorkManager then stays initialized for the whole test JVM); and an Android
 * Keystore is there (the stand-in from stubs/).
 */
class DeviceRule : ExternalResource() {
    override fun before() {
        WoloDatabase::class.java.getDeclaredField("instance").apply {
            isAccessible = true
            (get(null) as WoloDatabase?)?.close()
            set(null, null)
        }
        FakeAndroidKeyStore.install()
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lanvotro.lite.app.androidx-startup")
        }
    }
}
