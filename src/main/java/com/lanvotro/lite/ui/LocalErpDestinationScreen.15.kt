package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.lanvotro.lite.data.CatalogItemEntity
import com.lanvotro.lite.data.CommercialWorkspaceSnapshot
import com.lanvotro.lite.data.EndDayRecordEntity
import com.lanvotro.lite.data.FinancialAccountEntity
import com.lanvotro.lite.data.LocalCustomerEntity
import com.lanvotro.lite.data.LocalExpenseEntity
import com.lanvotro.lite.data.NoticeboardNoteEntity
import com.lanvotro.lite.data.OutboxEventEntity
import com.lanvotro.lite.data.SaleEntity
import com.lanvotro.lite.data.StockMovementEntity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

/**
 * The label takes all remaining width, which keeps the bold value against the right edge. Any
 * value is shown through toString.
 */
@Composable private fun InfoRow(label: String, value: Any) { Row(Modifier.fillMaxWidth()) { Text(label, Modifier.weight(1f)); Text(value.toString(), fontWeight = FontWeight.Bold) } }

/**
 * A missing key counts as 0, so absent counters display as zero rather than failing.
 */
private fun Map<String,Int>.orZero(key: String) = this[key] ?: 0
private fun Int?.orZero() = this ?: 0

// CDF amounts are kept as whole units; other currencies in hundredths.
private fun parseMoneyMinor(raw: String, currency: String): Long {
    // Spaces are dropped and a comma is read as the decimal point. A value such as "1.234,5" then
    // holds two dots, fails to parse and yields 0.
    val normalized = raw.trim().replace(" ", "").replace(",", ".")
    val value = normalized.toDoubleOrNull() ?: return 0L
    // Zero and negative amounts also collapse to 0, so a result of 0 means the input was unusable
    // or not positive.
    if (value <= 0.0) return 0L
    // CDF values are rounded to whole units and other currencies are multiplied by 100 first. For
    // example, "1 234,5" becomes 1234.5, which is 1235 in CDF and 123450 in any other currency.
    // Halves round upward.
    return if (currency == "CDF") value.roundToLong() else (value * 100.0).roundToLong()
}

/**
 * The day-first pattern uses the device's default locale and time zone, so the same epoch value
 * can print differently on another device. A new formatter is built on every call.
 */
private fun formatDate(epochMs: Long): String = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(epochMs))

/**
 * Unknown ids fall back to the raw id, so a destination without a French title still shows a label
 * instead of a blank one.
 */
private fun destinationTitle(id: String): String = when(id) {
    "payment_methods" -> "Modes de paiement"
    "catalog_advanced" -> "Variantes / UOM / Packaging"
    "pharmacy_lots" -> "Lots / Péremptions / Ordonnances"
    "hotel_rooms" -> "Séjours / Folios"
    "restaurant_production" -> "Production · secteurs & routage"
    "station_pumps" -> "Pompes / Index / Litres"
    "school_students" -> "Élèves / Frais / Périodes"
    "clinic_patients" -> "Patients / Actes / Payeurs"
    "accounts" -> "Comptes encaissement / dépense"
    "expense" -> "Dépenses"
    "income" -> "Recettes / Encaissements"
    "bank" -> "Banque / Trésorerie"
    "taxes" -> "Taxes"
    "stock" -> "Stock & Dépôts"
    "customers" -> "Clients"
    "users_roles" -> "Utilisateurs & rôles"
    "print" -> "Ticket caisse / Impression"
    "sale_documents" -> "Tickets / factures"
    "sync" -> "Synchronisation"
    "online_tx" -> "Transactions en ligne"
    "noticeboard" -> "Tableau d’affichage"
    "end_day" -> "Caisse · Rapports Y/Z"
    "logout" -> "Déconnexion"
    "categories" -> "Catégories d’articles"
    "items" -> "Articles / Services"
    "settings" -> "Paramètres"
    "local_session" -> "Session locale"
    "offline_integrity" -> "Diagnostic offline / Intégrité"
    "supermarket_scanner" -> "Scanner / Code article"
    "hardware" -> "Périphériques & matériel"
    "device" -> "Résumé appareil"
    "hotel_config" -> "Chambres & catégories"
    "delivery_config" -> "Livraison · configuration"
    "commercial_workspace" -> "Compte commercial / écrans"
    "business_context" -> "Contexte de vente"
    "boutique_quick_customer" -> "Client / Vente rapide"
    "restaurant_kds" -> "Cuisine / KDS"
    else -> id
}

/**
 * Each helper below only replaces the value held by the state it is given. Nothing is merged or
 * copied, and an empty list or string is stored as is.
 */
private fun customersScreenLambda2(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun customersScreenLambda5(state: MutableState<List<LocalCustomerEntity>>, list: List<LocalCustomerEntity>) {
    state.value = list
}

private fun customersScreenLambda8(state: MutableState<String>, s: String) {
    state.value = s
}

private fun customersScreenLambda11(state: MutableState<String>, s: String) {
    state.value = s
}

private fun customersScreenLambda14(state: MutableState<String>, s: String) {
    state.value = s
}

private fun customersScreenLambda17(state: MutableState<String>, s: String) {
    state.value = s
}

private fun catalogScreenLambda2(state: MutableState<List<CatalogItemEntity>>, list: List<CatalogItemEntity>) {
    state.value = list
}

private fun catalogScreenLambda5(state: MutableState<String>, s: String) {
    state.value = s
}

private fun stockScreenLambda2(state: MutableState<List<StockMovementEntity>>, list: List<StockMovementEntity>) {
    state.value = list
}

private fun stockScreenLambda5(state: MutableState<Map<String, CatalogItemEntity>>, map: Map<String, CatalogItemEntity>) {
    state.value = map
}

private fun incomeScreenLambda2(state: MutableState<List<SaleEntity>>, list: List<SaleEntity>) {
    state.value = list
}

private fun expenseScreenLambda5(state: MutableState<List<LocalExpenseEntity>>, list: List<LocalExpenseEntity>) {
    state.value = list
}

private fun expenseScreenLambda8(state: MutableState<String>, s: String) {
    state.value = s
}

private fun expenseScreenLambda11(state: MutableState<String>, s: String) {
    state.value = s
}

private fun expenseScreenLambda14(state: MutableState<String>, s: String) {
    state.value = s
}

private fun expenseScreenLambda17(state: MutableState<String>, s: String) {
    state.value = s
}

private fun expenseScreenLambda20(state: MutableState<List<FinancialAccountEntity>>, list: List<FinancialAccountEntity>) {
    state.value = list
}

private fun expenseScreenLambda23(state: MutableState<String>, s: String) {
    state.value = s
}

private fun treasuryScreenLambda2(state: MutableState<List<SaleEntity>>, list: List<SaleEntity>) {
    state.value = list
}

private fun treasuryScreenLambda5(state: MutableState<List<LocalExpenseEntity>>, list: List<LocalExpenseEntity>) {
    state.value = list
}

private fun endDayScreenLambda5(state: MutableState<List<EndDayRecordEntity>>, list: List<EndDayRecordEntity>) {
    state.value = list
}

private fun endDayScreenLambda8(state: MutableState<String>, s: String) {
    state.value = s
}

private fun syncScreenLambda2(state: MutableState<List<OutboxEventEntity>>, list: List<OutboxEventEntity>) {
    state.value = list
}

private fun deviceSummaryScreenLambda2(state: MutableState<Map<String, Int>>, map: Map<String, Int>) {
    state.value = map
}

private fun deviceSummaryScreenLambda5(state: MutableState<String>, s: String) {
    state.value = s
}

private fun printSettingsScreenLambda6(state: MutableState<String>, s: String) {
    state.value = s
}

private fun commercialWorkspaceAdminScreenLambda5(state: MutableState<CommercialWorkspaceSnapshot?>, snapshot: CommercialWorkspaceSnapshot) {
    state.value = snapshot
}

private fun localSettingsScreenLambda2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun localSettingsScreenLambda11(state: MutableState<String>, s: String) {
    state.value = s
}

private fun localSettingsScreenLambda14(state: MutableState<String>, s: String) {
    state.value = s
}

private fun noticeboardScreenLambda5(state: MutableState<List<NoticeboardNoteEntity>>, list: List<NoticeboardNoteEntity>) {
    state.value = list
}

private fun noticeboardScreenLambda8(state: MutableState<String>, s: String) {
    state.value = s
}

private fun noticeboardScreenLambda11(state: MutableState<String>, s: String) {
    state.value = s
}
