package com.lanvotro.lite.ui

import android.content.Context
import com.lanvotro.lite.data.HardwareDeviceEntity
import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.ReceiptConfigurationEntity
import com.lanvotro.lite.domain.LocalFx
import com.lanvotro.lite.print.HybridPrinterEngine

/** Roles a device can be routed to per profile; codes are those of saveHardwareRoute. */
internal val hardwareRoles = listOf(
    HardwareRoleUi("RECEIPT_PRINTER", "Imprimante ticket", "PRINTER"),
    HardwareRoleUi("BARCODE_SCANNER", "Scanner code-barres", "SCANNER"),
    HardwareRoleUi("CASH_DRAWER", "Tiroir-caisse", "CASH_DRAWER"),
    HardwareRoleUi("CUSTOMER_DISPLAY", "Afficheur client", "CUSTOMER_DISPLAY"),
    HardwareRoleUi("KDS_DISPLAY", "Écran cuisine (KDS)", "KDS_DISPLAY"),
    HardwareRoleUi("SCALE", "Balance", "SCALE"),
)

/** The device that became the default receipt printer, with where it prints. */
internal class DefaultHardwareDevice(val device: HardwareDeviceEntity, val message: String)

/** Makes the device the default receipt printer of the receipt configuration. */
internal suspend fun LocalSalesRepository.setDefaultHardwareDevice(id: String, operatorCode: String): DefaultHardwareDevice {
    val device = hardwareDevicesNow().firstOrNull { it.id == id } ?: error("Imprimante introuvable")
    saveReceiptConfiguration(receiptConfigurationNow().copy(defaultPrinterDeviceId = device.id), operatorCode)
    return DefaultHardwareDevice(device, "${device.transport} ${device.endpoint}")
}

/**
 * Prints a test ticket built from the saved receipt configuration on one device; SYSTEM goes to
 * the Android print dialog, the other transports straight to the printer. Throws on failure.
 */
internal suspend fun LocalSalesRepository.printTestPage(context: Context, id: String, operatorCode: String) {
    val device = hardwareDevicesNow().firstOrNull { it.id == id } ?: error("Imprimante introuvable")
    val config = receiptConfigurationNow()
    val text = receiptPreviewText(config, "TICKET TEST · ${device.code}", operatorCode)
    val result = if (device.transport == "SYSTEM") {
        printReceiptViaAndroid(context, "WOLO-TEST-${device.code}", text, config.paperWidthMm, config.reportFontMode)
    } else {
        HybridPrinterEngine.printDirect(context, device, text, config.paperWidthMm, "RECEIPT", config.reportFontMode)
    }
    result.getOrThrow()
}

/** Snackbar text for a print outcome: the given success text, or the error's message. */
internal fun receiptFeedback(result: Result<*>, successText: String?): String =
    if (result.isSuccess) successText ?: "Impression envoyée"
    else result.exceptionOrNull()?.message ?: "Impression impossible"

/** A sample ticket laid out with the configuration's header, options and footer. */
internal fun receiptPreviewText(config: ReceiptConfigurationEntity, title: String, operatorCode: String): String {
    val sb = StringBuilder()
    sb.appendLine(config.businessName)
    if (config.addressLine.isNotBlank()) sb.appendLine(config.addressLine)
    if (config.phone.isNotBlank()) sb.appendLine("Tél. ${config.phone}")
    if (config.email.isNotBlank()) sb.appendLine(config.email)
    if (config.taxIdLabel.isNotBlank()) sb.appendLine(config.taxIdLabel)
    if (config.headerText.isNotBlank()) sb.appendLine(config.headerText)
    sb.appendLine("--------------------------------")
    sb.appendLine(title)
    if (config.showOperator) sb.appendLine("Opérateur : ${operatorCode.ifBlank { "LOCAL" }}")
    sb.appendLine("Article exemple x1")
    sb.appendLine("  ${LocalFx.format(1000, "XOF")}")
    sb.appendLine("--------------------------------")
    if (config.showTax) sb.appendLine("Taxes : ${LocalFx.format(0, "XOF")}")
    sb.appendLine("TOTAL : ${LocalFx.format(1000, "XOF")}")
    if (config.showPayment) sb.appendLine("Paiement : Espèces")
    sb.appendLine("--------------------------------")
    if (config.footerText.isNotBlank()) sb.appendLine(config.footerText)
    return sb.toString()
}
