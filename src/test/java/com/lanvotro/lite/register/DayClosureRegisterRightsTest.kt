/*
 * Checks that an operator whose rights hold only SHIFT_OPEN can see a register but can neither
 * make it active nor add one. The non-default register REG-02 is created directly in the
 * repository before the screen is shown for OP1. The test then opens its row and, once the preview
 * shows the register's name, checks that both buttons are disabled.
 */
package com.lanvotro.lite.register

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.ui.ImmutableDayClosureScreen
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Its own class (and JVM): beside the end-of-day test, that test timed out under load.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h1600dp")
class DayClosureRegisterRightsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    @get:Rule(order = 0)
    val hostActivity = HostActivityRule { db.close() }

    @get:Rule(order = 1)
    val compose = createComposeRule()
    /**
     * Each test instance builds its own in-memory database, so registers don't carry over; the
     * host-activity rule gets the lambda that closes it.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, WoloDatabase::class.java).allowMainThreadQueries().build()
    private val repository = LocalSalesRepository(db, { LocalScope("ORG-1", "SITE-1") })

    /**
     * Polls the semantics tree for up to ten seconds until any node contains the text.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun anOperatorWithoutRegisterRightsCanNeitherActivateNorCreateARegister() {
        runBlocking { repository.addLocalRegister("REG-02", "Caisse 2", false, "OP1") }
        compose.setContent { ImmutableDayClosureScreen(repository, "OP1", setOf("SHIFT_OPEN")) }
        waitFor("REG-02")
        // Clicking the code selects the register so that its preview loads.
        compose.onNodeWithText("REG-02").performClick()
        // The selected register's preview has loaded, so the screen is settled.
        waitFor("Caisse 2")
        compose.onNodeWithText("Définir comme caisse active").assertIsNotEnabled()
        compose.onNodeWithText("+ Ajouter une caisse").assertIsNotEnabled()
    }
}
