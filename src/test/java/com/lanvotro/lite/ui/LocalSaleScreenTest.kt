/*
 * Compose UI tests of the sale screen and the commercial onboarding screen under Robolectric, each
 * test with a fresh in-memory database. setUp builds the database and repository, and the host
 * activity rule's callback closes the database. The helpers poll while moving both the compose
 * clock and real time, so Room's background work can land before the next check. The tests drive
 * search, code entry, cart edits, quick and detailed checkout, holding and resuming an order, and
 * workspace setup. They then read the repository to confirm what was saved.
 */
package com.lanvotro.lite.ui

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.data.CommercialWorkspaceSnapshot
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.LocalFx
import com.lanvotro.lite.domain.SalesProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w900dp-h800dp")
class LocalSaleScreenTest {
    @get:Rule(order = 0)
    val hostActivity = HostActivityRule { db.close() }

    @get:Rule(order = 1)
    val compose = createComposeRule()
    /**
     * Built anew in setUp for each test and closed through the host activity rule.
     */
    private lateinit var db: WoloDatabase
    private lateinit var repository: LocalSalesRepository

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), WoloDatabase::class.java)
            .allowMainThreadQueries().build()
        repository = LocalSalesRepository(db, { LocalScope("ORG1", "SITE1") })
    }


    private fun showSale() {
        compose.setContent {
            LocalSaleScreen(repository, SalesProfile.BOUTIQUE, AndroidUiRole.ADMIN, {}, "OP1", null, "u1", {}, {})
        }
        waitFor("Sac boutique")
    }

    /** Polls with the clock and real time moving, so Room's background work lands between checks. */
    private fun waitUntil(condition: () -> Boolean) {
        // 100 polls move the clock up to 20 s and wait about 5 s of real time.
        repeat(100) {
            if (condition()) return
            compose.mainClock.advanceTimeBy(200)
            Thread.sleep(50)
        }
        // One last check after the loop throws IllegalStateException if the condition still fails.
        check(condition()) { "condition not met" }
    }

    private fun waitFor(text: String) = waitUntil { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * assertIsEnabled throws while the button is disabled; runCatching turns that into a boolean
     * the poll can retry.
     */
    private fun waitEnabled(text: String) = waitUntil { runCatching { compose.onNodeWithText(text).assertIsEnabled() }.isSuccess }

    /** Scrolls whichever list holds the text to it (lazy lists compose only what they show). */
    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // Every node that can scroll to a child is a candidate, since the text may sit in any of
        // several lists.
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Each list is tried in turn, and any stops at the first one whose scroll succeeds.
        val found = (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToNode(hasText(text)) }.isSuccess }
        check(found) { "no list holds $text" }
        return compose.onNodeWithText(text)
    }

    /**
     * The expected total is built from the repository's own USD quote, formatted with LocalFx. For
     * two units of BTQ-001 it is the quoted gross for both lines, so no price is hard-coded.
     */
    private fun total(vararg ids: String) =
        "TOTAL : " + LocalFx.format(runBlocking { repository.saleQuote(ids.toList(), "USD").grossTotalMinor }, "USD")

    @Test
    fun searchCodeCartAndQuickCashCheckout() {
        showSale()
        compose.onNodeWithText("Rechercher article…").performTextInput("sac")
        // Typing "sac" filters the catalog; the wait ends when the shirt item is no longer shown.
        waitUntil { compose.onAllNodes(hasText("Chemise WOLO")).fetchSemanticsNodes().isEmpty() }
        // The field is found by the query it now shows, then cleared so the full catalog returns.
        compose.onNodeWithText("sac").performTextClearance()
        compose.onNodeWithText("Code").performClick()
        compose.onNodeWithText("Code article").performTextInput("NOPE-9")
        compose.onNodeWithText("Ajouter").performClick()
        waitFor("Code inconnu : NOPE-9")
        // The unknown-code message comes with a cancel button, which closes the code entry before
        // it is opened again.
        compose.onNodeWithText("Annuler").performClick()
        compose.onNodeWithText("Code").performClick()
        compose.onNodeWithText("Code article").performTextInput("BTQ-001")
        compose.onNodeWithText("Ajouter").performClick()
        waitFor("Panier · 1 article(s)")
        waitFor(total("BTQ-001"))

        // The plus button raises the one cart line to two units, and the total follows.
        compose.onNodeWithText("+").performClick()
        waitFor("Panier · 2 article(s)")
        waitFor(total("BTQ-001", "BTQ-001"))
        compose.onNodeWithText("−").performClick()
        waitFor("Panier · 1 article(s)")
        // Removing the line takes the cart back to zero.
        compose.onNodeWithText("Suppr.").performClick()
        waitFor("Panier · 0 article(s)")

        // Tapping the bag's card adds it. The stock movement checked below is for BTQ-002, the
        // bag's code.
        compose.onNodeWithText("Sac boutique").performClick()
        waitFor("Panier · 1 article(s)")
        compose.onNodeWithText("RAPIDE").performClick()
        // The checkout button is only clicked once it reports enabled.
        waitEnabled("Encaisser")
        compose.onNodeWithText("Encaisser").performClick()
        // The cart empties once the sale is recorded ("Vente enregistrée" only passes by).
        waitFor("Panier · 0 article(s)")
        runBlocking {
            val sale = repository.recentSalesNow().single()
            // The quick mode records a cash payment.
            assertEquals("CASH", sale.paymentMethodCode)
            assertTrue(repository.recentStockMovements().any { it.saleId == sale.id && it.itemId == "BTQ-002" })
            // After checkout no open order is left for the BOUTIQUE profile.
            assertEquals(null, repository.activeOpenOrderSnapshot(SalesProfile.BOUTIQUE))
        }
    }

    @Test
    fun detailedCheckoutAppliesDiscountAndCustomer() {
        showSale()
        compose.onNodeWithText("Sac boutique").performClick()
        waitFor("Panier · 1 article(s)")
        compose.onNodeWithText("DÉTAILLÉ").performClick()
        waitFor("Encaissement détaillé")
        // Selecting the percent mode makes the field accept a percentage; 10 is entered.
        compose.onNodeWithText("%").performClick()
        compose.onNodeWithText("Pourcentage, ex. 10").performTextInput("10")
        // The form sits in a lazy list, so each field is scrolled into composition before it is
        // used.
        scrollTo("+ Nouveau client").performClick()
        scrollTo("Nom du client").performTextInput("Awa")
        scrollTo("Téléphone").performTextInput("+22990000001")
        scrollTo("E-mail").performTextInput("awa@example.com")
        scrollTo("CRÉER ET SÉLECTIONNER").performClick()
        // The selected customer shows only after the create runs, so the scroll is retried until
        // it appears.
        waitUntil { runCatching { scrollTo("Client : Awa") }.isSuccess }
        waitUntil { runCatching { scrollTo("Remises / offert") }.isSuccess }
        scrollTo("ENCAISSER")
        waitEnabled("ENCAISSER")
        compose.onNodeWithText("ENCAISSER").performClick()
        waitFor("Panier · 0 article(s)")
        runBlocking {
            val sale = repository.recentSalesNow().single()
            val customer = repository.customersNow().single()
            assertEquals(customer.id, sale.customerId)
            assertEquals("PERCENT", sale.discountType)
            // Only the sign of the discount is checked, so the exact amount can follow item
            // prices.
            assertTrue(sale.discountTotalMinor > 0)
        }
    }

    @Test
    fun heldOrderShowsInOpenOrdersAndResumes() {
        showSale()
        compose.onNodeWithText("Veste").performClick()
        waitFor("Panier · 1 article(s)")
        compose.onNodeWithText("En attente").performClick()
        // The cart empties once the order is held; the order then stays listed under Commandes.
        waitFor("Panier · 0 article(s)")
        compose.onNodeWithText("Commandes").performClick()
        // The held order is listed with the hold label under the orders view.
        waitFor("EN ATTENTE / HOLD")
        compose.onNodeWithText("ACTIVER").performClick()
        waitFor("Panier · 1 article(s)")
        // Two nodes carry the item's name after resuming: its catalog card and its cart line.
        assertEquals(2, compose.onAllNodesWithText("Veste").fetchSemanticsNodes().size)
    }

    @Test
    @Config(qualifiers = "w900dp-h2000dp")
    fun commercialWorkspaceSavesEnabledScreensAndOrder() {
        var saved = false
        compose.setContent {
            // The screen starts from an empty snapshot, with no saved config and no screens, and
            // the callback sets saved.
            CommercialOnboardingScreen(repository, CommercialWorkspaceSnapshot(null, emptyList()), "OP1", true, { saved = true })
        }
        compose.onNodeWithText("Nom du commerce").performTextInput("Chez Awa")
        compose.onNodeWithText("Route boutique").performClick()
        compose.onNodeWithText("Route supermarket").performClick()
        compose.onNodeWithText("2. Supermarché").assertExists()
        // Index 1 is the move-up button of the second row, the supermarket, which becomes first.
        compose.onAllNodesWithText("↑ MONTER")[1].performClick()
        compose.onNodeWithText("1. Supermarché").assertExists()
        compose.onNodeWithText("TERMINER LA CONFIGURATION").performClick()
        waitUntil { saved }
        runBlocking {
            val snapshot = repository.commercialWorkspaceSnapshot()
            assertEquals("Chez Awa", snapshot.config?.businessName)
            // The enabled profiles come back in the order chosen on screen: supermarket, then
            // boutique.
            assertEquals(listOf(SalesProfile.SUPERMARKET, SalesProfile.BOUTIQUE), repository.enabledSalesProfiles(snapshot))
            // The default profile is BOUTIQUE here, even though the supermarket is listed first.
            assertEquals(SalesProfile.BOUTIQUE, repository.defaultSalesProfile(snapshot))
        }
    }
}
