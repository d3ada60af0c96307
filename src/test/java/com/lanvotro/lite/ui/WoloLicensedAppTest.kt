/*
 * Tests the licensed shell by composing WoloLicensedApp directly, with an organisation and site
 * bound and the app's repository. It covers the first-admin form's PIN rule, a refused login
 * counted against the account, the first-run workspace form, drawer entries filtered by role
 * permissions, each routed drawer destination, and the logout guard for an open cart. The helpers
 * poll semantics nodes, because accounts, screens and alerts appear after asynchronous reads. Each
 * test seeds the repository before start, then logs in and dismisses the low-stock alert before
 * opening the drawer.
 */
package com.lanvotro.lite.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.DeviceRule
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.WoloApplication
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.OpenOrderDraft
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.license.AndroidLicenseRuntime
import com.lanvotro.lite.ui.theme.WoloTheme
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Begins behind the licence gate: WoloLicensedApp is what WoloApp shows once a licence is valid.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WoloLicensedAppTest {
    val rule = createComposeRule()
    private val hostActivity = HostActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(DeviceRule()).around(hostActivity).around(rule)

    private lateinit var app: WoloApplication
    private lateinit var repository: LocalSalesRepository

    /**
     * Binds ORG-1 and SITE-1 before each test so the app starts past the scope setup. getOrThrow
     * fails the test if the binding is refused.
     */
    @Before
    fun bindScope() {
        app = ApplicationProvider.getApplicationContext()
        app.localScopeStore.bindIfUnconfigured("ORG-1", "SITE-1").getOrThrow()
        repository = app.repository
    }

    private fun start() = rule.setContent {
        WoloTheme(darkTheme = true, onDarkThemeChange = {}) {
            WoloLicensedApp(repository, AndroidLicenseRuntime(app), onLicenseChanged = {})
        }
    }

    /**
     * Waits up to 10 s for any node with the text, matched exactly or as a substring.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Picks the account by its display name, then replaces the secret field rather than typing
     * after earlier input.
     */
    private fun login(name: String, secret: String) {
        waitFor("WOLO · Connexion locale")
        // The accounts are listed once they are read.
        waitFor(name)
        rule.onNodeWithText(name).performClick()
        rule.onNodeWithText("Mot de passe ou PIN").performTextReplacement(secret)
        rule.onNodeWithText("SE CONNECTER").performClick()
    }

    // The launch alert lists the tracked items at or under their minimum stock.
    private fun dismissLowStock() {
        waitFor("Menu", substring = true)
        rule.waitForIdle()
        if (rule.onAllNodes(hasText("Stock minimum atteint")).fetchSemanticsNodes().isNotEmpty()) {
            rule.onNodeWithText("OK ·", substring = true).performClick()
        }
    }

    // The sale's top bar says Menu; the other screens' bars show ☰.
    private fun openDrawer() {
        waitFor("Menu", substring = true)
        rule.onNodeWithText("Menu", substring = true).performClick()
    }

    private fun openDrawerFromScreen() {
        rule.onNodeWithText("☰").performClick()
    }

    // A routed screen shows under a bar holding ☰ and its title.
    private fun waitForScreen(title: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(title) and hasParent(hasAnyChild(hasText("☰")))).fetchSemanticsNodes().isNotEmpty()
    }

    // The drawer's list: the scrollable node inside the drawer pane.
    private val drawer get() = rule.onNode(hasScrollAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)))

    @Test
    fun firstAdminThenLoginOpensTheShell() {
        start()
        waitFor("Premier administrateur local")
        rule.onNodeWithText("Identifiant").performTextInput("admin")
        rule.onNodeWithText("Nom affiché").performTextInput("Awa Admin")
        // The repository's PIN rule refuses a two-digit secret and the form stays.
        rule.onNodeWithText("Mot de passe ou PIN").performTextInput("12")
        rule.onNodeWithText("CRÉER L’ADMINISTRATEUR").performClick()
        waitFor("Un PIN doit contenir entre 4 et 12 chiffres")
        rule.onNodeWithText("Mot de passe ou PIN").performTextReplacement("2468")
        rule.onNodeWithText("CRÉER L’ADMINISTRATEUR").performClick()

        // 1111 is not the PIN just set, so this login is refused.
        login("Awa Admin", "1111")
        // The refusal counts against the account ("Secret refusé" only passes by).
        rule.waitUntil(10_000) { runBlocking { repository.localUsersNow().single().failedLoginCount == 1 } }
        // The form stays busy while the refusal is said, then asks again.
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeBy(1_000); rule.onAllNodes(hasText("SE CONNECTER")).fetchSemanticsNodes().isNotEmpty() }
        login("Awa Admin", "2468")

        // First run of the commercial workspace, then the sale with the drawer.
        waitFor("Nom du commerce")
        rule.onNodeWithText("Nom du commerce").performTextInput("Boutique Awa")
        rule.onNodeWithText("Standard", substring = true).performClick()
        rule.onNodeWithText("TERMINER LA CONFIGURATION").performClick()
        dismissLowStock()
        openDrawer()
        waitFor("Awa Admin")
        rule.onNodeWithText("Articles / Services").assertExists()
    }

    @Test
    fun drawerListsEntriesByPermissionAndOpensThem() {
        runBlocking {
            // The role grants SALE, CLIENTS and NOTICEBOARD. It lacks STOCK, which the drawer
            // names for Stock & Dépôts.
            val roleId = repository.saveLocalRole(null, "Caisse", "SALE,CLIENTS,NOTICEBOARD")
            repository.saveLocalUser(null, "bintou", "Bintou Caisse", roleId, "1357")
            // A saved workspace lets the sale open right after login, without the first-run form.
            repository.saveCommercialWorkspace("Boutique", listOf(SalesProfile.STANDARD), SalesProfile.STANDARD, listOf(SalesProfile.STANDARD), "test", emptyMap(), emptyMap())
        }
        start()
        login("Bintou Caisse", "1357")
        dismissLowStock()
        openDrawer()
        // Allowed entries read plainly; the others name the permission they need.
        drawer.performScrollToNode(hasText("Clients"))
        drawer.performScrollToNode(hasText("Droit requis : STOCK"))
        // A refused entry does nothing when tapped.
        rule.onNodeWithText("Stock & Dépôts").performClick()
        rule.waitForIdle()
        // After the tap, no bar titled Stock & Dépôts has appeared.
        rule.onNode(hasText("Stock & Dépôts") and hasParent(hasAnyChild(hasText("☰")))).assertDoesNotExist()
        drawer.performScrollToNode(hasText("Tableau d’affichage"))
        // The scrollable ancestor selects the drawer entry, not a bar title with the same text.
        rule.onNode(hasText("Tableau d’affichage") and hasAnyAncestor(hasScrollAction())).performClick()
        waitForScreen("Tableau d’affichage")
        openDrawerFromScreen()
        drawer.performScrollToNode(hasText("Clients"))
        rule.onNode(hasText("Clients") and hasAnyAncestor(hasScrollAction())).performClick()
        waitForScreen("Clients")
    }

    // What the local ERP destinations show under their bar.
    private val erpContent = mapOf(
        LocalErpNavigation.EXPENSES to "Trésorerie locale",
        LocalErpNavigation.REPORTS to "Recettes / Encaissements locaux",
        LocalErpNavigation.ADMIN to "Nom taxe *",
        LocalErpNavigation.ADMIN_FULL to "Nom taxe *",
        LocalErpNavigation.POS_PRINT to "Impression POS",
    )

    @Test
    fun eachDrawerEntryOpensItsScreen() {
        runBlocking {
            repository.bootstrapFirstSecureAdmin("admin", "Awa Admin", "2468")
            repository.saveCommercialWorkspace("Boutique", listOf(SalesProfile.STANDARD), SalesProfile.STANDARD, listOf(SalesProfile.STANDARD), "test", emptyMap(), emptyMap())
        }
        start()
        login("Awa Admin", "2468")
        dismissLowStock()
        // Entry ids left out of the routed loop. Écrans de vente and Déconnexion are exercised
        // separately after it.
        val actions = setOf("active_sale", "profiles", "local_orders", "restaurant_open_orders", "queue", "online_activation", "logout")
        // An entry with null profiles is shown for every profile, STANDARD included.
        val routed = WOLO_DRAWER_ENTRIES.filter { (it.profiles == null || SalesProfile.STANDARD in it.profiles) && it.id !in actions }
        // Only the first opening starts from the sale, whose bar says Menu. After that, the routed
        // screen's ☰ opens the drawer.
        var onSale = true
        for (entry in routed) {
            if (onSale) openDrawer() else openDrawerFromScreen()
            drawer.performScrollToNode(hasText(entry.title))
            rule.onNode(hasText(entry.title) and hasAnyAncestor(hasScrollAction())).performClick()
            waitForScreen(entry.title)
            erpContent[entry.id]?.let { waitFor(it) }
            onSale = false
        }
        openDrawerFromScreen()
        drawer.performScrollToNode(hasText("Écrans de vente"))
        rule.onNodeWithText("Écrans de vente").performClick()
        waitFor("Écran de vente · Standard")
        rule.onNodeWithText("FERMER").performClick()
        // With items in the active cart, logging out opens the guard; back to the sale, then
        // the guard's switch of user returns to the login.
        runBlocking {
            val itemId = repository.catalog(SalesProfile.STANDARD).first().id
            // Puts one STANDARD catalog item in the counter draft, so logging out finds items in
            // the active cart.
            repository.saveOpenOrderDraft(OpenOrderDraft("STANDARD:COUNTER", "STANDARD", "COUNTER", "", "", "USD", "{}", "", listOf(itemId)))
        }
        openDrawerFromScreen()
        drawer.performScrollToNode(hasText("Déconnexion"))
        rule.onNode(hasText("Déconnexion") and hasAnyAncestor(hasScrollAction())).performClick()
        // The guard appears instead of logging out. Returning to the till keeps the sale, so
        // logout is tried again from there.
        waitFor("Commande en cours")
        rule.onNodeWithText("REVENIR À LA CAISSE").performClick()
        waitFor("Menu", substring = true)
        openDrawer()
        drawer.performScrollToNode(hasText("Déconnexion"))
        rule.onNode(hasText("Déconnexion") and hasAnyAncestor(hasScrollAction())).performClick()
        waitFor("Commande en cours")
        // Switching user from the guard leads back to the local login.
        rule.onNodeWithText("CHANGER D’UTILISATEUR").performClick()
        waitFor("WOLO · Connexion locale")
    }
}
