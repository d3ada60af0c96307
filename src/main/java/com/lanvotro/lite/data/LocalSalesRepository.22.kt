package com.lanvotro.lite.data

import androidx.room.withTransaction
import java.util.Locale
import java.util.UUID

class LocalSalesRepository(private val db: WoloDatabase) {
    private val dao = db.woloDao()

    suspend fun snapshotTx(contextKey: String): OpenOrderSnapshot? {
        val order = dao.openOrder(contextKey) ?: return null
        // Each order line expands into quantity copies of its itemId, and a zero or negative
        // quantity adds nothing. Lines A×3 and B×1 give [A, A, A, B].
        val cart = dao.openOrderLines(contextKey).flatMap { line -> List(line.quantity.coerceAtLeast(0)) { line.itemId } }
        return OpenOrderSnapshot(order, cart)
    }
    suspend fun saleQuote(repeatedItemIds: List<String>, currency: String): SaleQuote {
        require(repeatedItemIds.isNotEmpty()) { "Panier vide" }
        // Default CheckoutOptions are used as they are, without normalized().
        val normalizedOptions = CheckoutOptions()
        return buildSaleQuote(repeatedItemIds, currency, normalizedOptions)
    }

    suspend fun saleQuoteWithOptions(repeatedItemIds: List<String>, currency: String, checkoutOptions: CheckoutOptions): SaleQuote {
        require(repeatedItemIds.isNotEmpty()) { "Panier vide" }
        val normalizedOptions = checkoutOptions.normalized()
        return buildSaleQuote(repeatedItemIds, currency, normalizedOptions)
    }

    suspend fun defaultPaymentMethod(): PaymentMethodEntity? {
        ensurePaymentBootstrapTx()
        val methods = dao.paymentMethodsNow(getLocalOrganizationCode(), getLocalSiteCode())
        // If no method is flagged default, the first one returned is used. Null is returned only
        // when the list is still empty after seeding.
        return methods.firstOrNull { it.isDefault } ?: methods.firstOrNull()
    }

    // Seeds the default financial accounts and payment methods when the local site has no payment method yet.
    private suspend fun ensurePaymentBootstrapTx() {
        val existing = dao.paymentMethodsNow(getLocalOrganizationCode(), getLocalSiteCode())
        // Seeding runs only when the site has no payment method at all, so it never overwrites
        // methods that already exist.
        if (existing.isNotEmpty()) return
        val now = System.currentTimeMillis()
        listOf(
            FinancialAccountEntity("ACC-CASH-LOCAL", getLocalOrganizationCode(), getLocalSiteCode(), "CAISSE", "Caisse locale", "RECEIPT", "MULTI", true, true, now),
            FinancialAccountEntity("ACC-MOBILE-LOCAL", getLocalOrganizationCode(), getLocalSiteCode(), "MOBILE", "Mobile Money local", "MOBILE", "MULTI", false, true, now),
            FinancialAccountEntity("ACC-CARD-LOCAL", getLocalOrganizationCode(), getLocalSiteCode(), "CARTE", "Encaissements carte", "BANK", "MULTI", false, true, now),
            FinancialAccountEntity("ACC-CREDIT-LOCAL", getLocalOrganizationCode(), getLocalSiteCode(), "CLIENTS", "CrÃ©ances clients", "RECEIVABLE", "MULTI", false, true, now)
        ).forEach { dao.upsertFinancialAccount(it) }
        // Accounts are written first so every seeded method's accountId already has its account.
        listOf(
            PaymentMethodEntity("PM-CASH-LOCAL", getLocalOrganizationCode(), getLocalSiteCode(), "CASH", "EspÃ¨ces", "CASH", "ACC-CASH-LOCAL", true, true, now),
            PaymentMethodEntity("PM-MOBILE-LOCAL", getLocalOrganizationCode(), getLocalSiteCode(), "MOBILE", "Mobile Money", "MOBILE", "ACC-MOBILE-LOCAL", false, true, now),
            PaymentMethodEntity("PM-CARD-LOCAL", getLocalOrganizationCode(), getLocalSiteCode(), "CARD", "Carte", "CARD", "ACC-CARD-LOCAL", false, true, now),
            PaymentMethodEntity("PM-CREDIT-LOCAL", getLocalOrganizationCode(), getLocalSiteCode(), "CREDIT", "CrÃ©dit client", "CREDIT", "ACC-CREDIT-LOCAL", false, true, now)
        ).forEach { dao.upsertPaymentMethod(it) }
    }

    suspend fun paymentMethodsNow(): List<PaymentMethodEntity> {
        ensurePaymentBootstrapTx()
        return dao.paymentMethodsNow(getLocalOrganizationCode(), getLocalSiteCode())
    }

    suspend fun savePaymentMethod(
        id: String?,
        code: String,
        name: String,
        methodType: String,
        accountId: String,
        isDefault: Boolean,
    ): String {
        require(code.isNotBlank()) { "Code mode de paiement requis" }
        require(name.isNotBlank()) { "Nom mode de paiement requis" }
        require(methodType in setOf("CASH", "MOBILE", "CARD", "BANK", "CREDIT", "OTHER")) { "Type de paiement invalide" }
        require(accountId.isNotBlank()) { "Compte financier requis" }
        // The account must belong to the local organization and site. An unknown id throws
        // IllegalStateException.
        val account = dao.financialAccountsNow(getLocalOrganizationCode(), getLocalSiteCode())
            .firstOrNull { it.id == accountId }
            ?: error("Compte financier introuvable")
        require(account.active) { "Compte financier inactif" }
        val now = System.currentTimeMillis()
        val method = PaymentMethodEntity(
            id = id?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(),
            organizationCode = getLocalOrganizationCode(),
            siteCode = getLocalSiteCode(),
            code = code.trim().uppercase(Locale.ROOT),
            name = name.trim(),
            methodType = methodType,
            accountId = accountId,
            isDefault = isDefault,
            active = true,
            updatedAt = now,
        )
        // Clearing the site's default and writing this method commit together, so a failed upsert
        // leaves the earlier default untouched.
        db.withTransaction {
            if (isDefault) {
                dao.clearPaymentMethodDefault(method.organizationCode, method.siteCode, now)
            }
            dao.upsertPaymentMethod(method)
        }
        return method.id
    }

}
