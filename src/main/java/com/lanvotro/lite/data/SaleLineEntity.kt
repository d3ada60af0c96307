package com.lanvotro.lite.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Ligne de vente. Les champs de fiscalité, de rôle de catalogue et d'unité de vente sont
 * des snapshots pris à la vente ; leurs valeurs par défaut s'appliquent quand ils ne sont
 * pas fournis.
 */
@Entity(tableName = "local_sale_lines")
data class SaleLineEntity(
    @PrimaryKey val id: String,
    val saleId: String,
    val itemId: String,
    /** Snapshot du libellé à la vente. */
    val designation: String,
    val quantity: Int,
    /** Prix unitaire de l'article, snapshot au moment de l'encaissement. */
    val unitAmountMinor: Long,
    /** Montant de la ligne. */
    val lineAmountMinor: Long,
    val currency: String,
    val itemType: String,
    // ── Fiscalité snapshot : montants en unités mineures, taux en BPS. ──
    val taxId: String = "",
    val taxNameSnapshot: String = "",
    val taxRateBps: Int = 0,
    /** Montant de TVA de la ligne. */
    val taxAmountMinor: Long = 0L,
    /** Montant hors taxe de la ligne (défaut = [lineAmountMinor]). */
    val netAmountMinor: Long = lineAmountMinor,
    // ── Snapshots unité de vente / rôle de catalogue ──
    /** Rôle de catalogue snapshot ("SKU" par défaut). */
    val catalogRoleSnapshot: String = "SKU",
    /** Signature de variante snapshot (vide par défaut). */
    val variantSignatureSnapshot: String = "",
    /** Unité de vente snapshot (EA par défaut). */
    val sellUomCode: String = "EA",
    /** Unités de base par unité de vente. */
    val baseQuantityPerSaleUnit: Int = 1,
    /** Cible du décompte de stock (vide par défaut). */
    val stockItemId: String = "",
    /** Quantité de stock en unités de base. */
    val baseStockQuantity: Int = 0,
    /** Remise allouée à la ligne (mineures), snapshot. 0 = aucune. */
    val discountMinor: Long = 0L,
    /** Unités offertes sur la ligne. */
    val complimentaryQuantity: Int = 0,
    /** Code promo snapshot. */
    val promotionCodeSnapshot: String = "",
)
