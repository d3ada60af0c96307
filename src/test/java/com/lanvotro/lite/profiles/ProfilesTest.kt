/*
 * Drives each business profile's local screen through its text fields and buttons, then checks
 * that the record made there becomes the active business context for sales. All tests share one
 * in-memory Room database, a repository scoped to a fixed organisation and site, and a counter
 * that the screen's use callback increments. assertContextUsed waits for that counter to reach one
 * and then compares the repository's active context reference with the expected record id. The
 * host-activity rule is ordered outermost and gets the lambda that closes the database.
 */
package com.lanvotro.lite.profiles

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.ui.BoutiqueQuickCustomerScreen
import com.lanvotro.lite.ui.ClinicLocalActsScreen
import com.lanvotro.lite.ui.HotelConfigurationScreen
import com.lanvotro.lite.ui.HotelLocalOperationsScreen
import com.lanvotro.lite.ui.PharmacyLocalLotsScreen
import com.lanvotro.lite.ui.SchoolLocalFeesScreen
import com.lanvotro.lite.ui.StationLocalReadingsScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Each profile's screen as the router opens it (repository, onLocalAction), used by clicks.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w900dp-h1600dp")
class ProfilesTest {
    @get:Rule(order = 0)
    val hostActivity = HostActivityRule { db.close() }

    @get:Rule(order = 1)
    val compose = createComposeRule()
    /**
     * allowMainThreadQueries lets the runBlocking repository calls in these tests run on the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), WoloDatabase::class.java)
        .allowMainThreadQueries().build()
    private val repository = LocalSalesRepository(db, { LocalScope("ORG-T", "SITE-T") })
    /**
     * Counts calls to the screen's use callback; each test makes one record and expects exactly
     * one use.
     */
    private var used = 0


    /**
     * Every screen gets a callback that only increments used, so the test can tell when the screen
     * asks for its record to be used.
     */
    private fun show(content: @Composable (onUse: () -> Unit) -> Unit) = compose.setContent { content { used++ } }
    /**
     * Fields are matched by label together with the set-text action, so a button with the same
     * words is not picked.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Substring matching lets a wait name part of a longer row, such as a room line that also
     * shows its status.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)

    // "Use" makes the record the sale's business context for the profile.
    private fun assertContextUsed(profile: SalesProfile, ref: () -> String) {
        // Waits up to ten seconds for the single use before reading the repository's active
        // context.
        compose.waitUntil(10_000) { used == 1 }
        assertEquals(ref(), runBlocking { repository.activeBusinessContextFlow(profile).first()?.contextRef })
    }

    @Test
    fun hotelRoomCategoryRoomStayFolioChargedAndClosed() {
        // Holds which hotel screen is shown; changing it recomposes the content into the
        // operations screen, which sees the rooms created here.
        val screen = mutableStateOf("hotel_config")
        show { onUse -> if (screen.value == "hotel_config") HotelConfigurationScreen(repository) else HotelLocalOperationsScreen(repository, onUse) }
        type("Catégorie *", "Standard")
        type("Tarif par défaut", "45")
        click("Créer la catégorie")
        waitFor("45.00 USD")
        click("Standard")
        type("Numéro / code chambre *", "101")
        click("Créer la chambre")
        waitFor("Standard · AVAILABLE")

        screen.value = "hotel_rooms"
        // The stay is opened and then updated on the same room: folios 45 and 12 add up to the
        // 57.00 USD that the later wait expects.
        for (amount in listOf("45", "12")) {
            waitFor("101 · AVAILABLE")
            click("101 · AVAILABLE")
            type("Client ou groupe", "Mme Kabila")
            type("Folio initial", amount)
            click("Ouvrir / mettre à jour le séjour")
            waitFor("Chambre 101 · Mme Kabila")
        }
        waitFor("État OPEN · Folio 57.00 USD")
        click("Commander")
        // single() fails if more than one stay exists, so this also shows that the second pass
        // updated the first stay instead of adding another.
        assertContextUsed(SalesProfile.HOTEL) { runBlocking { repository.hotelStaysNow().single().id } }
        click("Départ")
        waitFor("État CLOSED")
    }

    @Test
    fun pharmacyLotWithExpiryNeedsProduct() {
        show { onUse -> PharmacyLocalLotsScreen(repository, onUse) }
        type("Numéro de lot", "L-42")
        // A lot number alone keeps the add button disabled; the product must be filled as well.
        compose.onNodeWithText("Ajouter contexte lot").assertIsNotEnabled()
        type("Produit", "Paracétamol")
        type("Quantité", "12")
        click("Ajouter contexte lot")
        waitFor("Paracétamol · lot L-42")
        val lot = runBlocking { repository.pharmacyLotsNow().single() }
        // No expiry was typed, yet the stored lot expires 365 days after creation (86,400,000 ms
        // per day), within 0.01 day.
        assertEquals(365.0, (lot.expiryEpochMs - lot.createdAtEpochMs) / 86_400_000.0, 0.01)
        assertEquals(12, lot.quantity)
        click("Utiliser lot")
        assertContextUsed(SalesProfile.PHARMACY) { lot.id }
    }

    @Test
    fun pumpReadingComputesLitresAndRefusesWrongOrder() {
        show { onUse -> StationLocalReadingsScreen(repository, onUse) }
        type("Pompe / équipement", "P1")
        type("Index début", "1000")
        type("Index fin / litres compteurs", "104")
        compose.onNodeWithText("Enregistrer l'index (auto-réveil complet)").assertIsNotEnabled()
        // The repository itself refuses an end index of 104 below the start of 1000, not only the
        // disabled button.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.addStationReading("P1", "", 1000.0, 104.0) } }
        // Typing appends to the 104 already in the field, giving 1042,5; read with the comma as a
        // decimal point, 1042.5 − 1000 gives the 42.500 L awaited below.
        type("Index fin / litres compteurs", "2,5")
        click("Enregistrer l'index (auto-réveil complet)")
        waitFor("42.500 L")
        click("Utiliser pompe")
        assertContextUsed(SalesProfile.STATION) { runBlocking { repository.stationReadingsNow().single().id } }
    }

    @Test
    fun schoolFeeRecordedPaid() {
        show { onUse -> SchoolLocalFeesScreen(repository, onUse) }
        type("Ligne opérationnelle ou compte école", "6e A")
        type("Élève", "Amani")
        type("Période / mois", "2026-09")
        type("Frais", "25")
        click("Ajouter élève/période/frais")
        // The fee is listed as paid right after it is added.
        waitFor("6e A · 2026-09 · 25.00 USD · PAYÉ")
        click("Utiliser élève")
        assertContextUsed(SalesProfile.SCHOOL) { runBlocking { repository.schoolFeesNow().single().id } }
    }

    @Test
    fun clinicActRecorded() {
        show { onUse -> ClinicLocalActsScreen(repository, onUse) }
        type("Patient / lot", "Jean")
        type("Acte", "Consultation")
        // The comma decimal 12,5 is shown as 12.50 USD.
        type("Montant", "12,5")
        click("Créer contexte")
        waitFor("Jean · Patient · 12.50 USD")
        click("Utiliser pour vendre (acte terminé → payé)")
        assertContextUsed(SalesProfile.CLINIC) { runBlocking { repository.clinicActsNow().single().id } }
    }

    @Test
    fun boutiqueCustomerCreated() {
        show { onUse -> BoutiqueQuickCustomerScreen(repository, onUse) }
        type("Nom", "Awa")
        type("Téléphone", "+243810000001")
        type("Email", "awa@example.com")
        click("Enregistrer client")
        waitFor("Utiliser pour la vente")
        click("Utiliser pour la vente")
        // Filtering by name keeps the lookup working even if other customer rows exist.
        assertContextUsed(SalesProfile.BOUTIQUE) { runBlocking { repository.customersNow().single { it.name == "Awa" }.id } }
    }
}
