package com.lanvotro.lite.data

import androidx.room.withTransaction
import com.lanvotro.lite.domain.LocalFx
import java.util.UUID

class LocalSalesRepository(
    private val db: WoloDatabase,
    private val dao: WoloDao
) {

    suspend fun deactivatePaymentMethod(id: String) {
        // The soft delete and its audit entry are written in one transaction.
        db.withTransaction {
            dao.deactivatePaymentMethod(id)
            dao.insertAudit(
                AuditEventEntity(
                    UUID.randomUUID().toString(),
                    "PAYMENT_METHOD_DEACTIVATED",
                    id,
                    "soft-delete",
                    System.currentTimeMillis()
                )
            )
        }
    }

    suspend fun localPermissionContext(userId: String): LocalPermissionContext? {
        // Any blank id, missing record or inactive user or role yields no context.
        if (userId.isBlank()) return null
        val user = dao.localUserNow(userId) ?: return null
        if (!user.active) return null
        val role = dao.localRoleNow(user.roleId) ?: return null
        if (!role.active) return null
        // Example: " sell, ,Refund,SELL" becomes {SELL, REFUND}.
        val permissions = role.permissionsCsv
            .split(",")
            .map { it.trim().uppercase() }
            .filter { it.isNotBlank() }
            .toSet()
        return LocalPermissionContext(
            userId = user.id,
            username = user.username,
            displayName = user.displayName,
            roleId = role.id,
            roleName = role.name,
            permissions = permissions
        )
    }

    private suspend fun buildSaleQuote(
        repeatedItemIds: List<String>,
        currency: String,
        checkoutOptions: CheckoutOptions = CheckoutOptions()
    ): SaleQuote {
        val options = checkoutOptions.normalized()
        val qtyByItemId = repeatedItemIds.groupingBy { it }.eachCount()
        val itemsById = dao.itemsByIds(qtyByItemId.keys.toList()).associateBy { it.id }
        // Every distinct id must resolve to an item; an empty id list passes and yields a quote
        // with no lines.
        require(itemsById.size == qtyByItemId.size) { "Article local introuvable" }
        val taxIds = itemsById.values.map { it.taxId }.filter { it.isNotBlank() }.distinct()
        val taxesById = if (taxIds.isEmpty()) {
            emptyMap<String, TaxDefinitionEntity>()
        } else {
            dao.taxesByIds(taxIds).associateBy { it.id }
        }

        // Amounts of one item before discounts; remainingGrossMinor is what is left to bill
        // once the complimentary unit is taken off.
        data class Basis(
            val item: CatalogItemEntity,
            val qty: Int,
            val unitMinor: Long,
            val originalNetMinor: Long,
            val originalTaxMinor: Long,
            val originalGrossMinor: Long,
            val taxId: String,
            val taxName: String,
            val taxRateBps: Int,
            val taxPriceMode: String,
            val complimentaryQty: Int,
            val complimentaryGrossMinor: Long,
            val remainingGrossMinor: Long
        )

        val basis = qtyByItemId.map { (itemId, qty) ->
            val item = itemsById.getValue(itemId)
            val unitMinor = LocalFx.fromUsdCents(item.baseUsdCents, currency)
            /**
             * A missing or inactive tax makes the item untaxed.
             */
            val tax = taxesById[item.taxId]?.takeIf { it.active }
            val taxRateBps = tax?.rateBps ?: 0

            // Net, tax and gross of an amount, read as tax-inclusive or tax-exclusive by the tax's price mode.
            fun amountsFor(amountMinor: Long): Triple<Long, Long, Long> {
                if (taxRateBps > 0 && tax != null) {
                    if (tax.priceMode == "INCLUSIVE") {
                        // Inclusive prices already hold the tax: 11600 at 1600 bps gives tax 1600
                        // and net 10000.
                        val taxMinor = roundDivide(amountMinor * taxRateBps, taxRateBps + 10_000L)
                        return Triple(amountMinor - taxMinor, taxMinor, amountMinor)
                    }
                    // Exclusive prices add the tax on top: 10000 at 1600 bps gives tax 1600 and
                    // gross 11600.
                    val taxMinor = roundDivide(taxRateBps * amountMinor, 10_000L)
                    return Triple(amountMinor, taxMinor, amountMinor + taxMinor)
                }
                return Triple(amountMinor, 0L, amountMinor)
            }

            /**
             * Throws ArithmeticException on overflow instead of wrapping.
             */
            val (originalNet, originalTax, originalGross) = amountsFor(Math.multiplyExact(unitMinor, qty.toLong()))
            val unitGross = amountsFor(unitMinor).third
            /**
             * At most one unit is free per item, whatever the quantity.
             */
            val complimentaryQty = if (item.id in options.complimentaryItemIds && qty > 0) 1 else 0
            val complimentaryGross = Math.multiplyExact(unitGross, complimentaryQty.toLong())
                .coerceAtMost(originalGross)
            Basis(
                item = item,
                qty = qty,
                unitMinor = unitMinor,
                originalNetMinor = originalNet,
                originalTaxMinor = originalTax,
                originalGrossMinor = originalGross,
                taxId = tax?.id.orEmpty(),
                taxName = tax?.name.orEmpty(),
                taxRateBps = taxRateBps,
                taxPriceMode = tax?.priceMode.orEmpty(),
                complimentaryQty = complimentaryQty,
                complimentaryGrossMinor = complimentaryGross,
                remainingGrossMinor = (originalGross - complimentaryGross).coerceAtLeast(0L)
            )
        }

        val totalBillableGross = basis.sumOf { it.remainingGrossMinor }
        val requestedDiscount = if (options.discountType == "FIXED") {
            // A fixed discount can never exceed the billable gross.
            options.discountValue.coerceAtMost(totalBillableGross)
        } else {
            0L
        }

        var remainingDiscount = requestedDiscount
        var remainingGross = totalBillableGross
        val lines = basis.mapIndexed { index, row ->
            val discount = when (options.discountType) {
                "PERCENT" -> roundDivide(row.remainingGrossMinor * options.discountValue, 10_000L)
                    .coerceAtMost(row.remainingGrossMinor)
                // A fixed discount is spread in proportion to each line; the last line takes what is left.
                "FIXED" -> if (remainingDiscount > 0L && row.remainingGrossMinor > 0L) {
                    // Once the running gross left is no more than this line, later lines have
                    // nothing billable, so this line takes the whole remainder and the line
                    // discounts add up exactly to the requested amount.
                    if (index == basis.lastIndex || remainingGross <= row.remainingGrossMinor) {
                        remainingDiscount.coerceAtMost(row.remainingGrossMinor)
                    } else {
                        // Example: 100 off three lines of 1000 gives 33 and 33 here, then 34 on
                        // the last line.
                        roundDivide(requestedDiscount * row.remainingGrossMinor, totalBillableGross.coerceAtLeast(1L))
                            .coerceAtMost(row.remainingGrossMinor)
                            .coerceAtMost(remainingDiscount)
                    }
                } else {
                    0L
                }
                else -> 0L
            }
            if (options.discountType == "FIXED") {
                remainingDiscount -= discount
                remainingGross -= row.remainingGrossMinor
            }
            val netGross = (row.originalGrossMinor - row.complimentaryGrossMinor - discount).coerceAtLeast(0L)
            // The tax is taken back out of the discounted gross.
            val split = if (row.taxRateBps <= 0) {
                Triple(netGross, 0L, netGross)
            } else {
                // The discounted gross is always split as tax-inclusive, whatever the price mode:
                // 11600 at 1600 bps gives net 10000 and tax 1600.
                val net = roundDivide(netGross * 10_000L, 10_000L + row.taxRateBps)
                Triple(net, netGross - net, netGross)
            }
            SaleQuoteLine(
                itemId = row.item.id,
                itemName = row.item.designation,
                qty = row.qty,
                currency = currency,
                unitPriceMinor = row.unitMinor,
                netAmountMinor = split.first,
                taxAmountMinor = split.second,
                grossAmountMinor = split.third,
                taxId = row.taxId,
                taxName = row.taxName,
                taxRateBps = row.taxRateBps,
                taxPriceMode = row.taxPriceMode,
                discountAmountMinor = (row.originalGrossMinor - netGross).coerceAtLeast(0L),
                complimentaryQty = row.complimentaryQty
            )
        }
        val extraChargesTotal = options.extraCharges.sumOf { it.amountMinor }
        val grossWithExtras = basis.sumOf { it.originalGrossMinor } + extraChargesTotal
        val totalMinor = lines.sumOf { it.grossAmountMinor } + extraChargesTotal
        // Extra charges are counted untaxed and are never discounted.
        val subtotalMinor = lines.sumOf { it.netAmountMinor } + extraChargesTotal
        val taxAmountMinor = lines.sumOf { it.taxAmountMinor }
        return SaleQuote(
            lines = lines,
            subtotalMinor = subtotalMinor,
            taxAmountMinor = taxAmountMinor,
            totalMinor = totalMinor,
            currency = currency,
            originalGrossMinor = grossWithExtras,
            discountMinor = (basis.sumOf { it.originalGrossMinor } - lines.sumOf { it.grossAmountMinor })
                .coerceAtLeast(0L)
        )
    }

    /**
     * Rounds half up for non-negative numerators, e.g. 15 / 10 gives 2; a zero or negative
     * denominator yields 0 instead of throwing.
     */
    private fun roundDivide(numerator: Long, denominator: Long): Long {
        if (denominator <= 0L) return 0L
        return (numerator + denominator / 2L) / denominator
    }

}
