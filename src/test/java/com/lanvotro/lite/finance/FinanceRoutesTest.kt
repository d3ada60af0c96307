/*
 * Renders LocalErpDestinationContent, the router for the finance and admin destinations, on a tall
 * Robolectric window over an in-memory repository. A single test switches the destination through
 * a Compose state. On each screen it waits for a known text, and it fills and saves the expense,
 * settings, notice and payment-method forms. Some checks read the repository directly instead of
 * the screen.
 */
package com.lanvotro.lite.finance

import android.app.Application
import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.data.CheckoutOptions
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.ui.AndroidUiRole
import com.lanvotro.lite.ui.LocalErpDestinationContent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1200dp")
class FinanceRoutesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The host activity rule runs first (order 0), so the compose rule (order 1) has an activity
     * in place.
     */
    @get:Rule(order = 0)
    val hostActivity = HostActivityRule()
    @get:Rule(order = 1)
    val compose = createComposeRule()
    private val db = Room.inMemoryDatabaseBuilder(context, WoloDatabase::class.java).build()
    private val repository = LocalSalesRepository(db, { LocalScope("ORG1", "SITE1") })
    @After fun close() = db.close()

    /**
     * Matches substrings and polls for up to 8 seconds, because the screens load their data
     * asynchronously.
     */
    private fun waitText(t: String) = compose.waitUntil(8_000) { compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    // The finance and admin destinations as the router shows them (taller window: the settings column does not scroll).
    @Test
    fun expenseShowsInTreasuryIncomeByCurrencySettingsSaveNoticeListsAndAdminScreensOpen() {
        // Sets up the data before the screen is shown: an expense account for the form to list,
        // and one CDF sale for the income screen.
        runBlocking {
            repository.saveFinancialAccount(null, "DEP", "Dépenses", "EXPENSE", "MULTI", false)
            val item = repository.catalog(SalesProfile.STANDARD).first()
            repository.checkout(SalesProfile.STANDARD, listOf(item.id), "CDF", null, repository.defaultPaymentMethod()!!.id, "OP", CheckoutOptions(allowOutOfStock = true))
        }
        // Changing this state recomposes the router on a new destination without rebuilding the
        // content.
        val dest = mutableStateOf("expense")
        compose.setContent {
            // Rendered with the ALL permission and the ADMIN role, so no destination is hidden.
            LocalErpDestinationContent(dest.value, repository, SalesProfile.STANDARD, {}, "admin", setOf("ALL"), null, {}, AndroidUiRole.ADMIN, {}, {}, {}, {}, dest.value, PaddingValues())
        }
        waitText("DEP · Dépenses")
        compose.onNode(hasSetTextAction() and hasText("Libellé de la dépense")).performTextReplacement("Carburant")
        compose.onNode(hasSetTextAction() and hasText("Montant")).performTextReplacement("5000")
        // Picks CDF as the expense currency.
        compose.onNodeWithText("CDF").performClick()
        compose.onNodeWithText("Enregistrer la dépense").performClick()
        // The saved expense appears with thousands grouping.
        waitText("5,000 CDF")
        dest.value = "bank"; waitText("Trésorerie locale estimée")
        // The income screen totals by currency and shows the CDF sale recorded in setup.
        dest.value = "income"; waitText("Recettes / Encaissements locaux"); waitText("7,125 CDF")
        dest.value = "settings"; waitText("Contrôle & rapports")
        compose.onNode(hasSetTextAction() and hasText("e-mail de contrôle")).performTextReplacement("ctrl@example.com")
        compose.onNodeWithText("Enregistrer").performClick()
        // The config is read straight from the repository, because the save gives no text to wait
        // for.
        compose.waitUntil(8_000) { runBlocking { repository.controlReportingConfigNow() } != null }
        compose.onNodeWithText("Requeuer les e-mails en attente").performClick()
        // Nothing is queued for this site, so requeuing reports that there is nothing to do.
        waitText("Aucun e-mail à requeuer")
        dest.value = "noticeboard"; waitText("Tableau d’affichage local")
        compose.onNode(hasSetTextAction() and hasText("Titre")).performTextReplacement("Inventaire")
        compose.onNodeWithText("Enregistrer au tableau d’affichage").performClick()
        // The notice has only a title, and the wait looks for a node whose whole text is "—".
        compose.waitUntil(8_000) { compose.onAllNodes(hasText("—")).fetchSemanticsNodes().isNotEmpty() }
        dest.value = "device"; waitText("Appareil Android")
        dest.value = "taxes"; waitText("Nom taxe *")
        dest.value = "users_roles"; waitText("Mode QA sans utilisateur")
        dest.value = "accounts"; waitText("Enregistrer le compte")
        dest.value = "payment_methods"; waitText("Modes de paiement")
        compose.onNode(hasSetTextAction() and hasText("Code")).performTextReplacement("CHQ")
        compose.onNode(hasSetTextAction() and hasText("Nom affiché")).performTextReplacement("Chèque")
        compose.onNodeWithText("Créer le mode").performClick()
        // The list already shows the saved method while its confirmation is up, so an edit loads it.
        compose.waitUntil(8_000) { listOf("Mode de paiement enregistré", "CHQ · Chèque").all { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
        // The last destination is the local session screen.
        dest.value = "local_session"; waitText("Session locale")
    }
}
