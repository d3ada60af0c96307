package com.lanvotro.lite.data

/**
 * Devis de vente : lignes et totaux (HT, TVA, TTC) en unités mineures.
 */
data class SaleQuote(
    val lines: List<SaleQuoteLine>,
    val netTotalMinor: Long,
    val taxTotalMinor: Long,
    val grossTotalMinor: Long,
    val currency: String,
    /** Total panier avant remise (défaut = [grossTotalMinor]). */
    val subtotalMinor: Long = grossTotalMinor,
    /** Remise globale déduite (0 = aucune). */
    val discountTotalMinor: Long = 0L,
)
