/*
 * Renders LocalWorkspaceScreen with an ADMIN role and changes its start destination and permission
 * set through Compose state. Each change shows which section opens and which entries the
 * permissions hide. It starts on REPORTS with null permissions, moves to ADMIN, and ends on
 * ADMIN_FULL with only the ACCOUNTS permission.
 */
package com.lanvotro.lite.finance

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.HostActivityRule
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.ui.AndroidUiRole
import com.lanvotro.lite.ui.LocalErpNavigation
import com.lanvotro.lite.ui.LocalWorkspaceScreen
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalWorkspaceScreenTest {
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
    fun eachWorkspaceOpensAtItsStartSectionWithinTheUsersRights() {
        // Both values are Compose state, so changing them recomposes the screen within one
        // setContent.
        val start = mutableStateOf(LocalErpNavigation.REPORTS)
        val tokens = mutableStateOf<Set<String>?>(null)
        compose.setContent {
            // The permission set passed is tokens.value, so it starts as null and changes later in
            // the test.
            LocalWorkspaceScreen(
                AndroidUiRole.ADMIN, SalesProfile.STANDARD, "admin", tokens.value, null, repository,
                startDestination = start.value, showOutsideFiscalBanner = false,
                onOpenWorkspace = {}, onActivateLocalUser = {}, onRoleChange = {}, onPermissionsChanged = {}, onLogout = {},
            )
        }
        // With REPORTS as the start destination, the screen opens on the income section.
        compose.onNodeWithText("Recettes / Encaissements locaux").assertExists()
        start.value = LocalErpNavigation.ADMIN
        compose.waitForIdle()
        // ADMIN opens on the tax form.
        compose.onNode(hasSetTextAction() and hasText("Nom taxe *")).assertExists()
        start.value = LocalErpNavigation.ADMIN_FULL
        tokens.value = setOf("ACCOUNTS")
        compose.waitForIdle()
        // With only ACCOUNTS granted, ADMIN_FULL opens on the account form.
        compose.onNode(hasSetTextAction() and hasText("Code *")).assertExists()
        // Without a tax permission, the Taxes entry is not shown at all.
        compose.onNodeWithText("Taxes").assertDoesNotExist()
    }
}
