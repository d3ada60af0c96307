/*
 * Drives the catalog screens through their UI against an in-memory Room database. One composable
 * switches between the category, item, advanced catalog and stock screens according to a state
 * value, so a single test can create a category, rename it, attach a new item to it, deactivate
 * it, and then check that the two other screens show the item. Assertions read back from the same
 * repository the screens write to. The host activity rule is the outer rule, so it closes the
 * database only after the compose rule has torn its activity down.
 */
package com.lanvotro.lite.catalog

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.ui.AdvancedCatalogAdminScreen
import com.lanvotro.lite.ui.CatalogAdminScreen
import com.lanvotro.lite.ui.CategoryAdminScreen
import com.lanvotro.lite.ui.InventoryOperationsScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w900dp-h1600dp")
class CatalogScreensTest {
    /**
     * Order 0 makes this rule the outer one, so its callback closes the database after the screens
     * are gone rather than while they may still query it.
     */
    @get:Rule(order = 0)
    val hostActivity = HostActivityRule { db.close() }

    @get:Rule(order = 1)
    val compose = createComposeRule()
    /**
     * Main-thread queries are allowed because the test reads the repository with runBlocking on
     * the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), WoloDatabase::class.java)
        .allowMainThreadQueries().build()
    private val repository = LocalSalesRepository(db, { LocalScope("ORG1", "SITE1") })


    /**
     * Fails the test if no node with this text appears within 10 seconds; it is used before each
     * step that depends on data the screens load or save first.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 10_000)

    @Test
    fun categoryAndItemAreMadeFromTheScreensAndTheOtherScreensOpen() {
        // The drawer's destinations, one at a time.
        val screen = mutableStateOf("categories")
        compose.setContent {
            when (screen.value) {
                "categories" -> CategoryAdminScreen(repository, SalesProfile.BOUTIQUE)
                "items" -> CatalogAdminScreen(repository, SalesProfile.BOUTIQUE)
                "catalog_advanced" -> AdvancedCatalogAdminScreen(repository, SalesProfile.BOUTIQUE)
                else -> InventoryOperationsScreen(repository, SalesProfile.BOUTIQUE, setOf("STOCK"), "OP1")
            }
        }
        // The interaction keeps its matcher rather than a fixed node, so after "Modifier" it finds
        // the field again for the replacement.
        val categoryName = compose.onNode(hasSetTextAction() and hasText("Nom catégorie *"))
        categoryName.performTextInput("Savons")
        compose.onNodeWithText("Enregistrer").performClick()
        waitFor("Modifier")
        compose.onNodeWithText("Modifier").performClick()
        categoryName.performTextReplacement("Savons liquides")
        compose.onNodeWithText("Enregistrer").performClick()
        waitFor("Savons liquides")

        // The item editor: designation, price and the category chip.
        screen.value = "items"
        compose.onNodeWithText("+ Nouveau").performClick()
        compose.onNode(hasSetTextAction() and hasText("Désignation *")).performTextInput("Savon noir")
        // The price is typed in units and read back below as 250 cents.
        compose.onNode(hasSetTextAction() and hasText("Prix")).performTextInput("2.50")
        waitFor("Savons liquides")
        compose.onNodeWithText("Savons liquides").performClick()
        compose.onNodeWithText("Enregistrer").performClick()
        waitFor("+ Nouveau")
        val item = runBlocking { repository.catalog(SalesProfile.BOUTIQUE) }.single { it.designation == "Savon noir" }
        val category = runBlocking { repository.catalogCategoriesNow(SalesProfile.BOUTIQUE) }.single()
        assertEquals(listOf(250L, category.id), listOf(item.baseUsdCents, item.categoryId))

        screen.value = "categories"
        waitFor("Savons liquides")
        compose.onNodeWithText("Désactiver").performClick()
        // Deactivation is checked in the repository by polling until the category list is empty.
        compose.waitUntil(10_000) { runBlocking { repository.catalogCategoriesNow(SalesProfile.BOUTIQUE) }.isEmpty() }

        // The two other screens open on the item.
        screen.value = "catalog_advanced"
        waitFor("Unité de stock : EA")
        screen.value = "stock"
        waitFor("Savon noir · ${item.id}")
    }
}
