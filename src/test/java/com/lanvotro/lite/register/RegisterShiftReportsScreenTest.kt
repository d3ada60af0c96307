/*
 * Runs a register day through its screen: open a shift, record a sale, close the shift with a Y
 * report, then close the day and check the stored closure. The screen is shown once for OP1 with
 * the ALL right, and its sections are switched by clicking their labels. The sale and the day
 * closing go through the repository, and each step waits for text to appear before the next click.
 */
package com.lanvotro.lite.register

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.ui.RegisterShiftReportsScreen
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h1600dp")
class RegisterShiftReportsScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    @get:Rule(order = 0)
    val hostActivity = HostActivityRule { db.close() }

    @get:Rule(order = 1)
    val compose = createComposeRule()
    private val db = Room.inMemoryDatabaseBuilder(context, WoloDatabase::class.java).allowMainThreadQueries().build()
    private val repository = LocalSalesRepository(db, { LocalScope("ORG-1", "SITE-1") })


    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls the only scrollable node until a node with this text is brought into view; more than
     * one scrollable node would make the lookup fail.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun endDayOpensAShiftClosesItWithYAndShowsTheDayClosure() {
        compose.setContent { RegisterShiftReportsScreen(repository, "OP1", setOf("ALL")) }
        // The open button acts once the registers are loaded.
        waitFor("REG-01 · ACTIVE")
        // A fresh database has no open shift, so opening creates shift 1.
        compose.onNodeWithText("Aucun shift ouvert.").assertExists()
        click("OUVRIR / RÉOUVRIR LA CAISSE")
        waitFor("REG-01 · Shift 1")
        // Two units of the standard service are sold in one sale by OP1, so the Y report has items
        // to list; the catalog call comes before checkout, as in the repository tests.
        runBlocking {
            repository.catalog(SalesProfile.STANDARD)
            repository.checkout(SalesProfile.STANDARD, listOf("STD-SVC", "STD-SVC"), "USD", null, "", "OP1", null)
        }

        // The first click switches to the Y report section; the second closes the shift and writes
        // the report.
        click("Rapport Y")
        click("FIN DE SHIFT · CRÉER RAPPORT Y")
        waitFor("Rapport Y #1 · REG-01")
        // The new report opens expanded in the history, with its items and totals.
        waitFor("Service standard × 2")

        click("Clôture journalière")
        // The day's preview lists its totals above the closing button.
        waitFor("Cash attendu")
        scrollTo("Clôturer la journée")
        // The closing dialog's text field never lets Compose idle under Robolectric, so the day is
        // closed through the repository and the screen is opened again.
        runBlocking { repository.closeCurrentImmutableDay("REG-01", "OP1", "OP1") }
        // Leaving for the register section and coming back rebuilds the closure view from the
        // repository, which now holds the closed day.
        click("Caisse")
        click("Clôture journalière")
        waitFor("CLOSED")
        // The details show the hash check result for the stored closure.
        click("Détails")
        waitFor("INTÉGRITÉ HASH : PASS")
    }
}
