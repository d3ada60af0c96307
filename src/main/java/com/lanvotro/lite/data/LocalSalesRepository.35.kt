package com.lanvotro.lite.data

import com.lanvotro.lite.domain.LocalFx
import java.util.UUID

class LocalSalesRepository(
    private val dao: WoloDao,
) {
    // Builds an immutable Y/Z register report, stores it with its currency, item and allocation rows,
    // then records the matching audit and outbox events.
    private suspend fun buildRegisterReportTx(
        reportType: String,
        reportSequence: Int,
        shiftId: String,
        register: LocalRegisterEntity,
        businessDate: String,
        fromEpochMs: Long,
        toEpochMs: Long,
        operatorCode: String,
        operatorName: String,
    ): RegisterReportSnapshot {
        require(reportType in setOf("Y", "Z")) { "Type de rapport invalide" }
        // An empty period, where the start equals the end, is rejected.
        require(toEpochMs > fromEpochMs) { "PÃ©riode de rapport invalide" }

        val window = BusinessDayWindow(
            businessDate = businessDate,
            fromEpochMs = fromEpochMs,
            toEpochMs = toEpochMs,
        )
        val draft = buildImmutableDayClosureDraftTx(register, window)
        val itemRows = dao.registerReportItemAggregateNow(
            organizationId = localOrganizationCode,
            siteId = localSiteCode,
            registerId = register.code,
            fromEpochMs = fromEpochMs,
            toEpochMs = toEpochMs,
        )
        val firstSaleMs = dao.firstSaleEpochNow(
            organizationId = localOrganizationCode,
            siteId = localSiteCode,
            registerId = register.code,
            fromEpochMs = fromEpochMs,
            toEpochMs = toEpochMs,
        )
        val activeRules = dao.salesAllocationRulesNow(localOrganizationCode, localSiteCode)
            .filter { it.active }
            .sortedWith(compareBy<SalesAllocationRuleEntity> { it.priority }.thenBy { it.code })
        // Rates are basis points, so 10,000 means 100 %. The sum may be less than that but never
        // more.
        val totalBps = activeRules.sumOf { it.percentageBps }
        require(totalBps <= 10_000) { "RÃ©partition des ventes supÃ©rieure Ã\u00a0 100 %" }

        val reportId = UUID.randomUUID().toString()
        val currencyRows = draft.currencyTotals.map { total ->
            RegisterReportCurrencyTotalEntity(
                id = "$reportId::CUR::${total.currency}",
                reportId = reportId,
                currency = total.currency,
                saleCount = total.saleCount,
                subtotalMinor = total.subtotalMinor,
                discountMinor = total.discountMinor,
                netMinor = total.netMinor,
                taxMinor = total.taxMinor,
                salesMinor = total.salesMinor,
                expensesMinor = total.expensesMinor,
                cashPaymentsMinor = total.cashPaymentsMinor,
                cashExpensesMinor = total.cashExpensesMinor,
                expectedCashMinor = total.expectedCashMinor,
                netPositionMinor = total.netPositionMinor,
            )
        }
        // Item row ids follow the order the query returns the rows in.
        val itemRowsEntity = itemRows.mapIndexed { index, row ->
            RegisterReportItemTotalEntity(
                id = "$reportId::ITEM::$index",
                reportId = reportId,
                currency = row.currency,
                itemId = row.itemId,
                designationSnapshot = row.designationSnapshot,
                itemTypeSnapshot = row.itemTypeSnapshot,
                quantity = row.quantity,
                grossMinor = row.grossMinor,
            )
        }
        val allocationRows = mutableListOf<RegisterReportAllocationEntity>()
        currencyRows.forEach { currencyRow ->
            var allocated = 0L
            activeRules.forEachIndexed { index, rule ->
                // The last rule takes the rounding remainder when the rules cover 100 %.
                val amount = if (index == activeRules.lastIndex && totalBps == 10_000) {
                    currencyRow.salesMinor - allocated
                } else {
                    // Integer division truncates. For example, 1001 minor units at 3333 bps gives
                    // 3,336,333 / 10,000 = 333, so the fraction is dropped here.
                    currencyRow.salesMinor * rule.percentageBps / 10_000L
                }
                allocated += amount
                allocationRows.add(
                    RegisterReportAllocationEntity(
                        id = "$reportId::ALLOC::${currencyRow.currency}::${rule.id}",
                        reportId = reportId,
                        currency = currencyRow.currency,
                        ruleId = rule.id,
                        ruleNameSnapshot = rule.name,
                        percentageBps = rule.percentageBps,
                        amountMinor = amount,
                    ),
                )
            }
            // Under 100 %, every truncated remainder lands in this row. For example, 1001 with a
            // single 5000 bps rule gives 500 to the rule and 501 here.
            if (totalBps < 10_000) {
                allocationRows.add(
                    RegisterReportAllocationEntity(
                        id = "$reportId::ALLOC::${currencyRow.currency}::UNALLOCATED",
                        reportId = reportId,
                        currency = currencyRow.currency,
                        ruleId = "UNALLOCATED",
                        ruleNameSnapshot = "Non affectÃ©",
                        percentageBps = 10_000 - totalBps,
                        amountMinor = currencyRow.salesMinor - allocated,
                    ),
                )
            }
        }
        val previous = dao.previousRegisterReportNow(localOrganizationCode, localSiteCode, register.code)
        // When the register has no earlier report, the previous hash is blank and this report
        // starts the chain.
        val previousHash = previous?.reportHash.orEmpty()
        // A blank operator code becomes LOCAL, and a blank name falls back to the code.
        val safeOperatorCode = operatorCode.ifBlank { "LOCAL" }
        val safeOperatorName = operatorName.ifBlank { safeOperatorCode }
        val body = buildString {
            appendLine("WOLO Lite Â· RAPPORT $reportType #$reportSequence")
            appendLine("Organisation : $localOrganizationCode")
            appendLine("Site : $localSiteCode")
            appendLine("Caisse : ${register.code} Â· ${register.name}")
            appendLine("Date mÃ©tier : $businessDate")
            appendLine("Ouverture : ${formatRegisterReportEpoch(fromEpochMs)}")
            appendLine("PremiÃ¨re vente : ${firstSaleMs?.let(::formatRegisterReportEpoch) ?: "Aucune vente"}")
            appendLine("ClÃ´ture : ${formatRegisterReportEpoch(toEpochMs)}")
            appendLine("OpÃ©rateur clÃ´ture : $safeOperatorName ($safeOperatorCode)")
            appendLine("--------------------------------")
            appendLine("SYNTHÃ\u02c6SE")
            currencyRows.forEach { row ->
                appendLine("${row.currency} Â· ventes=${row.saleCount}")
                appendLine("  Brut : ${LocalFx.format(row.subtotalMinor, row.currency)}")
                appendLine("  Remises : ${LocalFx.format(row.discountMinor, row.currency)}")
                appendLine("  Taxes : ${LocalFx.format(row.taxMinor, row.currency)}")
                appendLine("  Ventes : ${LocalFx.format(row.salesMinor, row.currency)}")
                appendLine("  DÃ©penses : ${LocalFx.format(row.expensesMinor, row.currency)}")
                appendLine("  Cash encaissÃ© : ${LocalFx.format(row.cashPaymentsMinor, row.currency)}")
                appendLine("  Cash dÃ©penses : ${LocalFx.format(row.cashExpensesMinor, row.currency)}")
                appendLine("  Cash attendu : ${LocalFx.format(row.expectedCashMinor, row.currency)}")
                appendLine("  Position nette : ${LocalFx.format(row.netPositionMinor, row.currency)}")
            }
            // The payments section is left out when empty, while the item and allocation sections
            // are always printed.
            if (draft.paymentTotals.isNotEmpty()) {
                appendLine("--------------------------------")
                appendLine("PAIEMENTS")
                draft.paymentTotals.forEach { payment ->
                    appendLine("${payment.currency} Â· ${payment.paymentMethodCode} : ${LocalFx.format(payment.amountMinor, payment.currency)}")
                }
            }
            appendLine("--------------------------------")
            appendLine("DÃ\u2030TAIL ARTICLES VENDUS")
            if (itemRowsEntity.isEmpty()) {
                appendLine("Aucun article vendu sur la pÃ©riode.")
            } else {
                itemRowsEntity.forEach { row ->
                    appendLine("${row.currency} Â· ${row.designationSnapshot} Â· QTE=${row.quantity} Â· ${LocalFx.format(row.grossMinor, row.currency)}")
                }
            }
            appendLine("--------------------------------")
            appendLine("RÃ\u2030PARTITION DES VENTES")
            // This is empty only when there are no currency totals. Each currency always gets
            // either rule rows or an unallocated row.
            if (allocationRows.isEmpty()) {
                appendLine("Aucune vente Ã\u00a0 rÃ©partir.")
            } else {
                allocationRows.forEach { row ->
                    appendLine("${row.currency} Â· ${row.ruleNameSnapshot} Â· ${row.percentageBps / 100.0}% Â· ${LocalFx.format(row.amountMinor, row.currency)}")
                }
            }
            appendLine("--------------------------------")
            appendLine("SNAPSHOT IMMUTABLE Â· RÃ\u2030OUVERTURE PAR NOUVEAU SHIFT")
        }
        // This key is also the outbox idempotency key. Type, scope, date and sequence together
        // identify one report.
        val reportKey = "$reportType::$localOrganizationCode::$localSiteCode::${register.code}::$businessDate::$reportSequence"
        // The hash chains this report to the previous one of the same register.
        val hash = sha256Hex(
            buildString {
                // This tag and the header lines are hashed with the body. Changing their text or
                // order breaks comparison with stored hashes.
                appendLine("WOLO_REGISTER_REPORT_V1")
                appendLine("key=$reportKey")
                appendLine("previous=$previousHash")
                appendLine("from=$fromEpochMs")
                appendLine("to=$toEpochMs")
                // The printed body is part of the hash input. Changing any label or format changes
                // the hash for the same sales data.
                append(body)
            },
        )
        // The report, audit and outbox entries share one timestamp.
        val now = System.currentTimeMillis()
        val report = RegisterReportEntity(
            id = reportId,
            reportKey = reportKey,
            reportType = reportType,
            reportSequence = reportSequence,
            shiftId = shiftId,
            organizationId = localOrganizationCode,
            siteId = localSiteCode,
            registerCode = register.code,
            registerName = register.name,
            businessDate = businessDate,
            fromEpochMs = fromEpochMs,
            toEpochMs = toEpochMs,
            operatorCode = safeOperatorCode,
            operatorName = safeOperatorName,
            previousReportHash = previousHash,
            reportHash = hash,
            body = body,
            createdAtEpochMs = now,
        )
        // The report row is written first, and every child row carries its id. Empty child lists
        // are not inserted.
        dao.insertRegisterReport(report)
        if (currencyRows.isNotEmpty()) dao.insertRegisterReportCurrencyTotals(currencyRows)
        if (itemRowsEntity.isNotEmpty()) dao.insertRegisterReportItemTotals(itemRowsEntity)
        if (allocationRows.isNotEmpty()) dao.insertRegisterReportAllocations(allocationRows)
        dao.insertAudit(
            AuditEventEntity(
                id = UUID.randomUUID().toString(),
                eventType = "REGISTER_REPORT_${reportType}_CREATED",
                entityId = report.id,
                summary = "${report.reportKey} / hash=${report.reportHash} / operator=${safeOperatorCode}",
                epochMs = now,
            ),
        )
        dao.insertOutbox(
            OutboxEventEntity(
                id = UUID.randomUUID().toString(),
                eventType = "REGISTER_REPORT_${reportType}_CREATED",
                entityId = report.id,
                idempotencyKey = report.reportKey,
                payloadJson = """{"report_id":"${report.id}","type":"${report.reportType}","sequence":${report.reportSequence},"register":"${report.registerCode}","business_date":"${report.businessDate}","hash":"${report.reportHash}","previous_hash":"${report.previousReportHash}","operator":"${report.operatorCode}"}""",
                createdAtEpochMs = now,
            ),
        )
        return RegisterReportSnapshot(report, currencyRows, itemRowsEntity, allocationRows)
    }

}
