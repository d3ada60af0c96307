/*
 * Drives TaxAdminScreen alone over an in-memory repository, walking through the life of one tax.
 * An out-of-range rate is refused, a valid tax is created, then edited from its list entry and
 * finally deactivated. Each step waits for the list label that the repository's data produces.
 */
package com.lanvotro.lite.finance

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.ui.TaxAdminScreen
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TaxAdminScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    @get:Rule(order = 0)
    val hostActivity = HostActivityRule()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val db = Room.inMemoryDatabaseBuilder(context, WoloDatabase::class.java).build()
    private val repository = LocalSalesRepository(db, { LocalScope("ORG1", "SITE1") })

    @After
    fun close() = db.close()

    @Test
    fun taxIsRefusedOutOfRangeThenCreatedEditedAndDeactivated() {
        compose.setContent { TaxAdminScreen(repository) }
        // These are matchers, not fixed nodes, so each use finds the field again after
        // recomposition.
        val name = compose.onNode(hasSetTextAction() and hasText("Nom taxe *"))
        val rate = compose.onNode(hasSetTextAction() and hasText("Taux %"))
        name.performTextReplacement("TVA")
        // 150 is out of range, and the screen shows the repository's refusal message.
        rate.performTextReplacement("150")
        compose.onNodeWithText("Enregistrer la taxe").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Taux taxe invalide")).fetchSemanticsNodes().isNotEmpty() }

        rate.performTextReplacement("16")
        compose.onNodeWithText("Enregistrer la taxe").performClick()
        // The rate shows with one decimal, and Hors taxe is the price mode the form uses unless
        // another is picked.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("16.0 % · Hors taxe")).fetchSemanticsNodes().isNotEmpty() }

        // Tapping the tax loads it into the form; saving updates the same tax.
        compose.onNodeWithText("16.0 % · Hors taxe").performClick()
        // The form is loaded from the tapped tax, so only the rate and the mode change.
        rate.performTextReplacement("18")
        compose.onNodeWithText("Taxe incluse").performClick()
        compose.onNodeWithText("Enregistrer la taxe").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("18.0 % · Taxe incluse")).fetchSemanticsNodes().isNotEmpty() }
        // The old label is gone, which shows the save edited the same tax rather than adding a
        // second one.
        compose.onNodeWithText("16.0 % · Hors taxe").assertDoesNotExist()

        // The Désactiver button may sit below the visible area, so it is scrolled into view before
        // the click.
        compose.onNodeWithText("Désactiver").performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("18.0 % · Taxe incluse")).fetchSemanticsNodes().isEmpty() }
    }
}
