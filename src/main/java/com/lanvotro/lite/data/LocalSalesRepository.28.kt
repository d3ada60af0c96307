package com.lanvotro.lite.data

import com.lanvotro.lite.domain.LocalFx
import java.util.UUID

class LocalSalesRepository(private val dao: WoloDao) {
  suspend fun recentSalesNow() = dao.recentSalesNow()

  suspend fun allCatalog() = dao.allCatalog()

  suspend fun recentStockMovements() = dao.recentStockMovements()

  suspend fun recentPayments() = dao.recentPayments()

  suspend fun recentAuditEvents() = dao.recentAuditEvents()

  suspend fun recentOutboxEvents() = dao.recentOutboxEvents()

  suspend fun customersNow() =
    dao.customersNow(getLocalOrganizationCode(), getLocalSiteCode())

  suspend fun searchCustomersNow(query: String): List<LocalCustomerEntity> {
    val normalized = query.trim()
    // A blank or whitespace-only query returns the full customer list instead of running the
    // search.
    if (normalized.isBlank()) return customersNow()
    return dao.searchCustomersNow(
      organizationCode = getLocalOrganizationCode(),
      siteCode = getLocalSiteCode(),
      query = "%$normalized%",
    )
  }

  suspend fun addCustomer(name: String, phone: String, email: String) {
    addCustomerAndReturnId(name, phone, email)
  }

  suspend fun addCustomerAndReturnId(name: String, phone: String, email: String): String {
    // A null id makes the save create a new customer.
    return saveCustomerAndReturnId(null, name, phone, email)
  }

  suspend fun recordSaleDocumentAction(
    saleId: String,
    action: String,
    operatorCode: String,
  ) {
    // Only these four actions are accepted, so the audit event type built from the action stays
    // within a fixed set of four values.
    val allowed = setOf("REPRINT_ANDROID", "SHARE_ANDROID", "PREVIEW", "EXPORT_PDF")
    require(action in allowed) { "Action document invalide" }
    // The sale must exist before anything is audited; a missing sale fails with
    // IllegalArgumentException and nothing is written.
    requireNotNull(dao.saleNow(saleId)) { "Vente introuvable" }
    dao.insertAudit(
      AuditEventEntity(
        id = UUID.randomUUID().toString(),
        eventType = "SALE_DOCUMENT_$action",
        entityId = saleId,
        message = "operator=${operatorCode.ifBlank { "LOCAL" }}",
        createdAtEpochMillis = System.currentTimeMillis(),
      ),
    )
  }

  private fun buildReceiptText(
    sale: SaleEntity,
    lines: List<SaleLineEntity>,
    payment: PaymentMethodEntity,
    config: ReceiptConfigurationEntity,
  ): String {
    val sb = StringBuilder()
    sb.appendLine(config.businessName)
    if (config.addressLine.isNotBlank()) sb.appendLine(config.addressLine)
    if (config.phone.isNotBlank()) sb.appendLine("TÃ©l. ${config.phone}")
    if (config.email.isNotBlank()) sb.appendLine(config.email)
    if (config.taxIdLabel.isNotBlank()) sb.appendLine(config.taxIdLabel)
    if (config.headerText.isNotBlank()) sb.appendLine(config.headerText)
    sb.appendLine("--------------------------------")
    // The ticket shows only the first 12 characters of the id in upper case.
    sb.appendLine("TICKET ${sale.id.take(12).uppercase()}")
    sb.appendLine("Profil : ${sale.profileCode}")
    sb.appendLine("Mode : ${sale.checkoutMode}")
    if (config.showOperator) sb.appendLine("OpÃ©rateur : ${sale.operatorCode}")
    // Phone and email snapshots print only when a customer name is present.
    if (config.showCustomer && sale.customerNameSnapshot.isNotBlank()) {
      sb.appendLine("Client : ${sale.customerNameSnapshot}")
      if (sale.customerPhoneSnapshot.isNotBlank()) sb.appendLine("TÃ©l client : ${sale.customerPhoneSnapshot}")
      if (sale.customerEmailSnapshot.isNotBlank()) sb.appendLine("E-mail client : ${sale.customerEmailSnapshot}")
    }
    sb.appendLine("--------------------------------")
    lines.forEach { line ->
      sb.append("${line.designation} x${line.quantity}")
      if (config.showVariantUom) {
        // The "SKU" role is the default and is not printed.
        val detail = listOf(
          line.variantSignatureSnapshot,
          line.sellUomCode,
          line.catalogRoleSnapshot?.takeUnless { it == "SKU" }.orEmpty(),
        ).filter { it.isNotBlank() }.joinToString(" Â· ")
        if (detail.isNotBlank()) sb.append(" [$detail]")
      }
      sb.appendLine()
      if (line.complimentaryQuantity > 0) {
        sb.appendLine("  Offert : ${line.complimentaryQuantity}")
      }
      if (line.discountMinor > 0) {
        sb.appendLine("  Remise : ${LocalFx.format(line.discountMinor, sale.currency)}")
      }
      sb.appendLine("  ${LocalFx.format(line.lineAmountMinor, sale.currency)}")
    }
    sb.appendLine("--------------------------------")
    // Subtotal and discount print only when there is a discount, so otherwise only the total
    // shows.
    if (sale.discountTotalMinor > 0) {
      sb.appendLine("Sous-total : ${LocalFx.format(sale.subtotalMinor, sale.currency)}")
      sb.appendLine("Remise : -${LocalFx.format(sale.discountTotalMinor, sale.currency)}")
    }
    if (config.showTax) sb.appendLine("Taxes : ${LocalFx.format(sale.taxTotalMinor, sale.currency)}")
    sb.appendLine("TOTAL : ${LocalFx.format(sale.totalMinor, sale.currency)}")
    if (config.showPayment) sb.appendLine("Paiement : ${payment.name}")
    if (sale.promotionCode.isNotBlank()) sb.appendLine("Promotion : ${sale.promotionCode}")
    sb.appendLine("--------------------------------")
    if (config.footerText.isNotBlank()) sb.appendLine(config.footerText)
    return sb.toString()
  }
}
