/*
 * Saves the receipt configuration row through Room, replacing any row that conflicts on a unique
 * key, so one save overwrites every setting at once. createQuery lists 22 columns, and bind fills
 * them by position from one entity. Adding a column means extending the column list, the
 * placeholders and the bind calls together.
 */
package com.lanvotro.lite.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ReceiptConfigurationInsertAdapter : EntityInsertAdapter<ReceiptConfigurationEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `receipt_configuration` (`id`,`organizationCode`,`siteCode`,`businessName`,`addressLine`,`phone`,`email`,`taxIdLabel`,`headerText`,`footerText`,`paperWidthMm`,`reportFontMode`,`copies`,`autoPrintQuickSale`,`printLogo`,`showTax`,`showOperator`,`showCustomer`,`showVariantUom`,`showPayment`,`defaultPrinterDeviceId`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ReceiptConfigurationEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.organizationCode)
        statement.bindText(3, entity.siteCode)
        statement.bindText(4, entity.businessName)
        statement.bindText(5, entity.addressLine)
        statement.bindText(6, entity.phone)
        statement.bindText(7, entity.email)
        statement.bindText(8, entity.taxIdLabel)
        statement.bindText(9, entity.headerText)
        statement.bindText(10, entity.footerText)
        // paperWidthMm and copies are Ints widened to Long, so a width of 80 is stored as 80.
        statement.bindLong(11, entity.paperWidthMm.toLong())
        statement.bindText(12, entity.reportFontMode)
        statement.bindLong(13, entity.copies.toLong())
        // The seven flags from autoPrintQuickSale to showPayment are each stored as 1 when true
        // and 0 when false.
        statement.bindLong(14, if (entity.autoPrintQuickSale) 1L else 0L)
        statement.bindLong(15, if (entity.printLogo) 1L else 0L)
        statement.bindLong(16, if (entity.showTax) 1L else 0L)
        statement.bindLong(17, if (entity.showOperator) 1L else 0L)
        statement.bindLong(18, if (entity.showCustomer) 1L else 0L)
        statement.bindLong(19, if (entity.showVariantUom) 1L else 0L)
        statement.bindLong(20, if (entity.showPayment) 1L else 0L)
        // defaultPrinterDeviceId is bound as plain text, with no NULL branch like the one the
        // catalog adapters have for barcode.
        statement.bindText(21, entity.defaultPrinterDeviceId)
        statement.bindLong(22, entity.updatedAtEpochMs)
    }
}
