/*
 * Drives the restaurant screens on one in-memory database: production settings, table ordering,
 * the kitchen display with network printing, the table layout sheet and delivery orders. Tests
 * swap screens through a mutable state read inside setContent, so one composition moves from
 * configuration to sale to kitchen while the repository carries data between them. Results are
 * checked both in the semantics tree and in the repository, and the waits poll because writes land
 * after the clicks return. The host-activity rule is ordered before the compose rule and gets the
 * lambda that closes the database.
 */
package com.lanvotro.lite.restaurant

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.stubs.NetworkPrinterStandIn
import com.lanvotro.lite.ui.DeliveryConfigurationScreen
import com.lanvotro.lite.ui.RestaurantBarSalesScreen
import com.lanvotro.lite.ui.RestaurantKdsScreen
import com.lanvotro.lite.ui.RestaurantLayoutConfigContent
import com.lanvotro.lite.ui.RestaurantProductionConfigScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.Executors

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1000dp-h1800dp")
class RestaurantScreensTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(context, WoloDatabase::class.java).allowMainThreadQueries()
        // Its own query threads, so no work left by an earlier test's screens can hold them.
        .setQueryExecutor(Executors.newCachedThreadPool()).build()
    @get:Rule(order = 0)
    val hostActivity = HostActivityRule { db.close() }

    @get:Rule(order = 1)
    val compose = createComposeRule()
    private val repository = LocalSalesRepository(db, { LocalScope("ORG1", "SITE1") })

    /**
     * Exact text matching is the default here, so callers must ask for substring matching when
     * they name only part of a row.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntilAtLeastOneExists(hasText(text, substring = substring), 10_000)

    /**
     * Fields are matched by label together with the set-text action, so buttons or list rows with
     * the same words are skipped.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * The click-action filter skips plain labels that share a button's text.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    @Test
    fun tableOrderIsHeldAndSentToProductionThenTicketsGoThroughTheKitchenDisplayAndPrint() {
        // The printer object's endpoint is saved as a LAN ESC_POS device; jobs() later returns
        // what it received.
        val printer = NetworkPrinterStandIn(0, File(context.cacheDir, "kitchen.bin").toPath())
        // The saved device id is kept to check that the BAR sector points to it.
        val printerId = runBlocking {
            repository.saveHardwareDevice(null, "bar-prn", "Imprimante bar", "PRINTER", "LAN", printer.endpoint(), "ESC_POS", "ADMIN")
        }
        val screen = mutableStateOf("restaurant_production")
        compose.setContent {
            when (screen.value) {
                "restaurant_production" -> RestaurantProductionConfigScreen(repository, "ADMIN")
                "sale" -> RestaurantBarSalesScreen(repository, "WAITER", null)
                else -> RestaurantKdsScreen(repository, "COOK", setOf("KDS_ADVANCE", "PRODUCTION_PRINT"))
            }
        }
        // Production settings: the bar sector gets its printer, and Coca Cola is routed to the bar.
        waitFor("Bar (BAR)")
        // The first Enregistrer click comes before the sector fields are filled with code BAR, the
        // shown name and print order 30.
        click("Enregistrer")
        field("Identifiant : KDS_BAR, PIZZA…").performTextReplacement("BAR")
        field("Nom affiché").performTextReplacement("Bar")
        field("Ordre d'impression").performTextReplacement("30")
        click("Imprimante bar")
        click("Enregistrer secteur")
        // Saving finishes after the click returns, so the test polls the repository until a BAR
        // sector with this printer exists.
        compose.waitUntil(10_000) { runBlocking { repository.restaurantProductionSectorsNow().any { it.code == "BAR" && it.printerDeviceId == printerId } } }
        // The settings list must be the single scrollable node; rows below the fold are scrolled
        // into composition before they can be found.
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Rechercher"))
        field("Rechercher").performTextReplacement("Coca")
        list.performScrollToNode(hasText("Coca Cola (RST-BEV-002)"))
        // The sector choice is the clickable Bar node that is not a text field, because the name
        // field typed above also contains Bar.
        compose.onNode(hasText("Bar") and hasClickAction() and !hasSetTextAction()).performClick()
        compose.waitUntil(10_000) { runBlocking { repository.restaurantProductionRoutesNow().any { it.itemId == "RST-BEV-002" } } }
        // Production tickets are enabled once this setup is done.
        runBlocking { assertTrue(repository.restaurantProductionConfigNow().productionTicketEnabled) }

        // The sale: the default plan shows twelve tables; an order on T01 goes to production.
        screen.value = "sale"
        waitFor("T12")
        // Each of the twelve default tables shows a seat count, so twelve nodes contain places.
        assertEquals(12, compose.onAllNodes(hasText("places", substring = true)).fetchSemanticsNodes().size)
        click("T01")
        waitFor("Commande : Table 01")
        waitFor("Plat du jour")
        compose.onNodeWithText("Plat du jour").performClick()
        compose.onNodeWithText("Coca Cola").performClick()
        // Two taps add two items to the open order; the poll waits until the order reaches
        // itemCount 2.
        compose.waitUntil(10_000) { runBlocking { repository.openOrders(SalesProfile.RESTAURANT_BAR).first().any { it.itemCount == 2 } } }
        click("PRODUCTION")
        // Sending the order makes two tickets, one for each sector involved.
        waitFor("2 bon(s)", substring = true)
        // Switching to T02 holds T01's order on its table.
        click("T02")
        waitFor("En attente · 2")
        // Only one open order exists, held on T01 with status HOLD.
        val held = runBlocking { repository.openOrders(SalesProfile.RESTAURANT_BAR).first().single() }
        assertEquals(listOf("HOLD", "T01"), listOf(held.status, held.contextRef))

        // The kitchen display: the bar ticket holds Coca Cola, prints, and goes to completion.
        screen.value = "kds"
        waitFor("Coca Cola", substring = true)
        // The tickets are GENERAL for the dish and BAR for the routed drink item.
        val tickets = runBlocking { repository.activeRestaurantKitchenTickets().first() }
        assertEquals(setOf("GENERAL", "BAR"), tickets.map { it.sectorCodeSnapshot }.toSet())
        // Clicking Bar picks the bar sector's ticket before printing it.
        compose.onNode(hasText("Bar") and hasClickAction()).performClick()
        compose.onNodeWithText("Imprimer le bon").performClick()
        // The job reaches the printer after the click returns, so the test polls it every 20 ms
        // for up to ten seconds.
        val until = System.currentTimeMillis() + 10_000
        while (printer.jobs().isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        // single() also checks that exactly one job was sent.
        assertTrue(String(printer.jobs().single(), Charsets.US_ASCII).contains("Coca Cola"))
        // Each button moves the BAR ticket on by one status; the poll reads the history until that
        // status is stored, and only then is the next button looked for.
        listOf("Commencer" to "IN_PROGRESS", "Prêt" to "READY", "Livré" to "DELIVERED").forEach { (button, status) ->
            waitFor(button)
            compose.onNodeWithText(button).performClick()
            compose.waitUntil(10_000) {
                runBlocking { repository.restaurantKitchenTicketHistory().first().single { it.sectorCodeSnapshot == "BAR" }.status == status }
            }
        }
        // With Bar chosen, the display shows no order left, while the GENERAL ticket stays active
        // in the repository.
        waitFor("Aucune commande à préparer.")
        runBlocking { assertEquals(listOf("GENERAL"), repository.activeRestaurantKitchenTickets().first().map { it.sectorCodeSnapshot }) }
        // Closes the printer's listener at the end of the test.
        printer.close()
    }

    @Test
    fun layoutSheetAddsAndArchivesAZoneAndATable() {
        compose.setContent { RestaurantLayoutConfigContent(repository, "ADMIN", onDismiss = {}, onChanged = {}) }
        // The default layout has the SALLE zone and twelve tables, counted by their rows below.
        waitFor("Salle principale (SALLE)")
        waitFor("T12 · Table 12")
        assertEquals(12, compose.onAllNodes(hasText("· Table ", substring = true)).fetchSemanticsNodes().size)
        click("+ Zone")
        // Codes are typed in lower case and shown in upper case: ter becomes TER and tr1 becomes
        // TR1.
        field("Code").performTextReplacement("ter")
        field("Nom").performTextReplacement("Terrasse")
        click("TERRACE")
        click("Enregistrer")
        waitFor("Terrasse (TER)")
        click("Terrasse (TER)")
        click("+ Table / salon")
        field("Code").performTextReplacement("tr1")
        field("Nom affiché").performTextReplacement("Terrasse 1")
        click("ROUND")
        click("Enregistrer")
        waitFor("TR1 · Terrasse 1")
        // A zone with an active table can't be archived; once its table is archived, it can.
        compose.onAllNodesWithText("Archiver")[1].performClick()
        waitFor("Archivez ou déplacez", substring = true)
        // Archiving TR1 is confirmed by waiting for its row to disappear.
        compose.onAllNodesWithText("Archiver")[2].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("TR1 · Terrasse 1").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("Archiver")[1].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Terrasse (TER)").fetchSemanticsNodes().isEmpty() }
        runBlocking {
            // Only SALLE stays active, and TR1 is no longer among the tables.
            assertEquals(listOf("SALLE"), repository.restaurantZonesNow().filter { it.active }.map { it.code })
            assertTrue(repository.restaurantTablesNow().none { it.code == "TR1" })
        }
    }

    @Test
    fun deliveryOrderPicksACustomerAMethodAndPackagingSetUpInDeliverySettings() {
        val screen = mutableStateOf("delivery_config")
        compose.setContent {
            if (screen.value == "delivery_config") DeliveryConfigurationScreen(repository, "ADMIN")
            else RestaurantBarSalesScreen(repository, "WAITER", null)
        }
        waitFor("Livraison standard", substring = true)
        // Comma and dot decimals both parse: 2,50 becomes 250 cents and 0.5 becomes 50.
        field("Nom du moyen").performTextReplacement("Moto")
        field("Frais (USD)").performTextReplacement("2,50")
        click("Ajouter le moyen")
        waitFor("Moto")
        field("Nom de l'emballage").performTextReplacement("Boite")
        field("Coût (USD)").performTextReplacement("0.5")
        click("Ajouter l'emballage")
        waitFor("Boite")
        runBlocking {
            assertEquals(250L, repository.deliveryMethodsNow().single { it.name == "Moto" }.baseUsdCents)
            assertEquals(50L, repository.deliveryPackagingNow().single { it.name == "Boite" }.baseUsdCents)
        }

        screen.value = "sale"
        waitFor("T01")
        // Livraison switches the sale to a delivery order with a customer panel.
        click("Livraison")
        waitFor("+ Nouveau client")
        click("+ Nouveau client")
        // The panel is the scrollable node that contains the new-customer button, so later scrolls
        // target it and not the table list.
        val panel = compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("+ Nouveau client")))
        field("Nom client *").performTextReplacement("Awa")
        field("Téléphone international *").performTextReplacement("+243812345678")
        field("E-mail *").performTextReplacement("awa@example.com")
        panel.performScrollToNode(hasText("Enregistrer le client"))
        click("Enregistrer le client")
        // Saved, the customer is listed and picked ("Client enregistré" only passes by).
        waitFor("Awa · +243812345678", substring = true)
        panel.performScrollToNode(hasText("Moto · 2.50 USD"))
        click("Moto · 2.50 USD")
        panel.performScrollToNode(hasText("Boite · 0.50 USD"))
        click("Boite · 0.50 USD")
        waitFor("Pizza WOLO")
        compose.onNodeWithText("Pizza WOLO").performClick()
        click("PRODUCTION")
        waitFor("1 bon(s)", substring = true)
        // Only one open order exists; its context and JSON payload carry the chosen customer,
        // method and packaging names.
        val order = runBlocking { repository.openOrders(SalesProfile.RESTAURANT_BAR).first().single() }
        val payload = JSONObject(order.specializedPayloadJson)
        assertEquals(listOf("DELIVERY", "Livraison · Awa"), listOf(order.contextType, order.contextLabel))
        assertEquals(listOf("Awa", "Moto", "Boite"), listOf("customer_name", "method_name", "packaging_name").map(payload::getString))
        // The quick checkout makes the sale with the delivery and packaging fees.
        click("RAPIDE")
        compose.waitUntil(10_000) { runBlocking { repository.recentSalesNow().isNotEmpty() } }
        runBlocking {
            val sale = repository.recentSalesNow().single()
            // The total is the dish at 1500 plus the 250 method fee and the 50 packaging cost, all
            // in minor units.
            assertEquals(1500L + 250L + 50L, sale.totalMinor)
            // The checkout also clears the open order.
            assertTrue(repository.openOrders(SalesProfile.RESTAURANT_BAR).first().isEmpty())
        }
    }
}
