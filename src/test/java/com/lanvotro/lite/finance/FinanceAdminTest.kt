/*
 * Drives the finance and administration methods of LocalSalesRepository as the admin screens call
 * them, against an in-memory database for the ORG1/SITE1 scope. The tests cover taxes, financial
 * accounts and payment methods, local roles and users with login, expenses, sales in two
 * currencies, control-reporting settings and the noticeboard. The third constructor argument
 * counts sync kicks, so the tests can check that requeuing e-mails triggers a sync.
 */
package com.lanvotro.lite.finance

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanvotro.lite.data.CheckoutOptions
import com.lanvotro.lite.data.LocalAuthenticationResult
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.LocalScope
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.domain.SalesProfile
import com.lanvotro.lite.ui.hasStrictLocalPermission
import com.lanvotro.lite.ui.permissionForDrawerEntry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Finance and administration through the repository, as the admin screens call it (behind the licence gate). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FinanceAdminTest {
    /**
     * allowMainThreadQueries lets runBlocking bodies reach the DAO from the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), WoloDatabase::class.java)
        .allowMainThreadQueries().build()
    private var syncKicks = 0
    /**
     * Each call of the sync-kick lambda increments syncKicks.
     */
    private val repository = LocalSalesRepository(db, { LocalScope("ORG1", "SITE1") }, { syncKicks++ })

    @After
    fun close() = db.close()

    @Test
    fun taxIsCreatedEditedAndDeactivatedAndARateOutOfRangeIsRefused() = runBlocking {
        // Passing a null id creates a tax and returns its new id. Passing that id back updates the
        // same tax.
        val id = repository.saveTax(null, "TVA", 16.0, "EXCLUSIVE")
        repository.saveTax(id, "TVA", 18.0, "INCLUSIVE")
        val tax = repository.taxesNow().single()
        // Rates are stored in basis points, so 18.0 % becomes 1800.
        assertEquals(listOf(id, "1800", "INCLUSIVE"), listOf(tax.id, tax.rateBps.toString(), tax.priceMode))
        // A rate of 150 % is outside the accepted range and is refused with this message.
        assertEquals("Taux taxe invalide", runCatching { repository.saveTax(null, "Luxe", 150.0, "EXCLUSIVE") }.exceptionOrNull()?.message)
        repository.deactivateTax(id)
        // Once deactivated, the only tax no longer appears, so taxesNow lists active taxes only.
        assertTrue(repository.taxesNow().isEmpty())
        // 1.15 % is 115 bps, not the 114 that truncating 1.15 * 100 gives.
        val local = repository.saveTax(null, "Taxe locale", 1.15, "EXCLUSIVE")
        assertEquals(115, repository.taxesNow().single { it.id == local }.rateBps)
    }

    @Test
    fun paymentMethodIsLinkedToANewAccountAndMadeTheDefault() = runBlocking {
        val seededDefault = repository.defaultPaymentMethod()!!
        val accountId = repository.saveFinancialAccount(null, "BQ1", "Banque centrale", "BANK", "USD", true)
        // The code "vir" is stored as "VIR". The true flag makes this method the default and
        // clears the flag on the seeded one.
        val methodId = repository.savePaymentMethod(null, "vir", "Virement", "BANK", accountId, true)
        val default = repository.defaultPaymentMethod()!!
        assertEquals(listOf(methodId, "VIR", accountId), listOf(default.id, default.code, default.accountId))
        assertFalse(repository.paymentMethodsNow().first { it.id == seededDefault.id }.isDefault)
        // A method must point at an active account of the site.
        repository.deactivateFinancialAccount(accountId)
        // The account was deactivated just above, so linking a new method to it fails.
        assertEquals("Compte financier introuvable", runCatching { repository.savePaymentMethod(null, "CHQ", "Chèque", "BANK", accountId, false) }.exceptionOrNull()?.message)
    }

    @Test
    fun userWithARoleLogsInWithOnlyTheRolesRightsUntilDeactivated() = runBlocking {
        // The rights text "SALE, income" is split on commas, trimmed and uppercased into SALE and
        // INCOME.
        val roleId = repository.saveLocalRole(null, "Caisse recettes", "SALE, income")
        val userId = repository.saveLocalUser(null, "marie", "Marie K.", roleId, "4826")
        val wrong = repository.authenticateLocalUser(userId, "0000")
        // A wrong PIN yields InvalidCredential carrying 4.
        assertEquals(LocalAuthenticationResult.InvalidCredential(4), wrong)
        val ok = repository.authenticateLocalUser(userId, "4826") as LocalAuthenticationResult.Success
        assertEquals(setOf("SALE", "INCOME"), ok.context.permissions)
        // The drawer shows an entry when the user holds its permission.
        val visible = listOf("active_sale", "income", "expense", "taxes", "users_roles", "settings")
            .filter { id -> permissionForDrawerEntry(id)?.let { hasStrictLocalPermission(ok.context.permissions, it) } ?: true }
        // Only active_sale and income remain; taxes, users_roles, settings and expense need rights
        // the role lacks.
        assertEquals(listOf("active_sale", "income"), visible)
        repository.deactivateLocalUser(userId)
        // A deactivated user is reported as unavailable even with the right PIN.
        assertEquals(LocalAuthenticationResult.UserUnavailable, repository.authenticateLocalUser(userId, "4826"))
    }

    @Test
    fun expenseSalesSettingsAndNoticeboard() = runBlocking {
        val accountId = repository.saveFinancialAccount(null, "DEP", "Dépenses courantes", "EXPENSE", "MULTI", false)
        // The amount is in minor units, so 5_000 is read back unchanged.
        repository.addExpense("Carburant", "TRANSPORT", 5_000, "CDF", accountId)
        val expense = repository.expensesNow().single()
        assertEquals(listOf("Carburant", accountId, "5000"), listOf(expense.label, expense.accountId, expense.amountMinor.toString()))

        val item = repository.catalog(SalesProfile.STANDARD).first()
        val method = repository.defaultPaymentMethod()!!.id
        // Two units in CDF, then one in USD, so recent sales span both currencies.
        repository.checkout(SalesProfile.STANDARD, listOf(item.id, item.id), "CDF", null, method, "OP", CheckoutOptions(allowOutOfStock = true))
        repository.checkout(SalesProfile.STANDARD, listOf(item.id), "USD", null, method, "OP", CheckoutOptions(allowOutOfStock = true))
        assertEquals(setOf("CDF", "USD"), repository.recentSalesNow().map { it.currency }.toSet())

        // Settings need CONTROL_REPORT_CONFIG; saved values read back.
        val denied = runCatching { repository.saveControlReportingConfig("ctrl@example.com", true, true, "07:30", "Africa/Kinshasa", "OP", setOf("SALE")) }
        assertEquals("Permission CONTROL_REPORT_CONFIG requise", denied.exceptionOrNull()?.message)
        repository.saveControlReportingConfig("ctrl@example.com", false, true, "07:30", "Africa/Kinshasa", "OP", setOf("CONTROL_REPORT_CONFIG"))
        val config = repository.controlReportingConfigNow()!!
        assertEquals(listOf("ctrl@example.com", "false", "07:30", "Africa/Kinshasa"), listOf(config.controlEmail, config.cancellationNotificationEnabled.toString(), config.dailyReportLocalTime, config.timezoneId))
        // A queued test e-mail is requeued and sync is kicked again.
        repository.queueControlEmailTest("OP", setOf("ALL"))
        val kicks = syncKicks
        // Requeuing returns how many e-mails were requeued, here the single test e-mail, and it
        // kicks sync exactly once.
        assertEquals(1, repository.requeueControlReportEmails("OP", setOf("CONTROL_REPORT_CONFIG")).getOrThrow())
        assertEquals(kicks + 1, syncKicks)
        // Without any permissions, the call fails instead of returning a count.
        assertTrue(repository.requeueControlReportEmails("OP", null).isFailure)

        repository.addNotice("Inventaire", "Samedi 8h")
        assertEquals(listOf("Inventaire" to "Samedi 8h"), repository.noticesNow().map { it.title to it.body })
    }
}
