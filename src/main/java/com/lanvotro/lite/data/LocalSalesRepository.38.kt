package com.lanvotro.lite.data

class LocalSalesRepository(
    private val dao: WoloDao
) {
    private suspend fun buildImmutableDayClosureDraftTx(
        register: LocalRegisterEntity,
        window: BusinessDayWindow
    ): ImmutableDayClosureDraft {
        val salesAggregates = dao.dayClosureSalesAggregateNow(
            localOrganizationCode,
            localSiteCode,
            register.code,
            window.fromEpochMs,
            window.toEpochMs
        )

        val expenseAggregates = dao.dayClosureExpenseAggregateNow(
            localOrganizationCode,
            localSiteCode,
            register.code,
            window.fromEpochMs,
            window.toEpochMs
        )

        val paymentAggregates = dao.dayClosurePaymentAggregateNow(
            localOrganizationCode,
            localSiteCode,
            register.code,
            window.fromEpochMs,
            window.toEpochMs
        )

        val taxAggregates = dao.dayClosureTaxAggregateNow(
            localOrganizationCode,
            localSiteCode,
            register.code,
            window.fromEpochMs,
            window.toEpochMs
        )

        // associateBy keeps only the last row per currency, so these totals hold only if each
        // query returns at most one row per currency.
        val salesByCurrency = salesAggregates.associateBy { it.currency }
        val expensesByCurrency = expenseAggregates.associateBy { it.currency }

        // Only cash payments count towards the cash expected in the drawer.
        val cashPaymentsByCurrency = paymentAggregates
            .filter { it.paymentMethodCode == "CASH" }
            .groupBy { it.currency }
            .mapValues { entry -> entry.value.sumOf { it.amountMinor } }

        // Every currency seen in any of the four queries gets a row, so a currency with only
        // expenses or only tax lines still appears with zero sales. Sorting keeps the row order
        // the same from run to run.
        val currencies = salesAggregates.map { it.currency }
            .plus(expenseAggregates.map { it.currency })
            .plus(paymentAggregates.map { it.currency })
            .plus(taxAggregates.map { it.currency })
            .distinct()
            .sorted()

        val currencyTotals = currencies.map { currency ->
            val sales = salesByCurrency[currency]
            val expenses = expensesByCurrency[currency]

            // A currency with no expense row counts as zero expenses.
            val totalExpensesMinor =
                expenses?.expensesMinor ?: 0L

            val cashPaymentsMinor =
                cashPaymentsByCurrency[currency] ?: 0L

            val totalCashExpensesMinor =
                expenses?.cashExpensesMinor ?: 0L

            // Cash expected in the drawer counts only cash payments minus cash expenses, and it
            // can go negative; for example, 50000 in cash payments and 12000 in cash expenses
            // gives 38000.
            val expectedCashMinor =
                cashPaymentsMinor - totalCashExpensesMinor

            // Net position subtracts all expenses, cash or not, from sales, so it differs from
            // expected cash whenever non-cash payments or non-cash expenses exist.
            val netPositionMinor =
                (sales?.salesMinor ?: 0L) - totalExpensesMinor

            DayClosureCurrencyTotalEntity(
                "DRAFT::$currency",
                "DRAFT",
                currency = currency,
                saleCount = sales?.saleCount ?: 0,
                subtotalMinor = sales?.subtotalMinor ?: 0L,
                discountMinor = sales?.discountMinor ?: 0L,
                netMinor = sales?.netMinor ?: 0L,
                taxMinor = sales?.taxMinor ?: 0L,
                salesMinor = sales?.salesMinor ?: 0L,
                expensesMinor = totalExpensesMinor,
                cashExpensesMinor = totalCashExpensesMinor,
                cashPaymentsMinor = cashPaymentsMinor,
                expectedCashMinor = expectedCashMinor,
                netPositionMinor = netPositionMinor
            )
        }

        // These ids come from each row's position in the query result, so they are unique only
        // within this draft.
        val paymentTotals = paymentAggregates.mapIndexed { index, aggregate ->
            DayClosurePaymentTotalEntity(
                "DRAFT::PAY::$index",
                "DRAFT",
                currency = aggregate.currency,
                paymentMethodCode = aggregate.paymentMethodCode.ifBlank {
                    "LEGACY"
                },
                amountMinor = aggregate.amountMinor
            )
        }

        val taxTotals = taxAggregates.mapIndexed { index, aggregate ->
            DayClosureTaxTotalEntity(
                "DRAFT::TAX::$index",
                "DRAFT",
                currency = aggregate.currency,
                taxId = aggregate.taxId,
                taxNameSnapshot = aggregate.taxNameSnapshot,
                taxRateBps = aggregate.taxRateBps,
                netMinor = aggregate.netMinor,
                taxMinor = aggregate.taxMinor,
                grossMinor = aggregate.grossMinor
            )
        }

        return ImmutableDayClosureDraft(
            register,
            window.businessDate,
            window.fromEpochMs,
            window.toEpochMs,
            currencyTotals,
            paymentTotals,
            taxTotals
        )
    }

    suspend fun previewCurrentImmutableDayClosure(
        registerCode: String
    ): ImmutableDayClosureDraft {
        // The code is trimmed and upper-cased before lookup, so " reg1 " finds register "REG1".
        val normalizedCode = registerCode.trim().uppercase()

        val register = dao.localRegisterByCodeNow(
            localOrganizationCode,
            localSiteCode,
            normalizedCode
        ) ?: error("Caisse introuvable")

        val window = currentBusinessDayWindow()

        // A preview is refused when a closure already exists for this register and business date.
        dao.immutableDayClosureByKeyNow(
            localOrganizationCode,
            localSiteCode,
            register.code,
            window.businessDate
        )?.let {
            throw IllegalArgumentException(
                "Cette caisse est d\u00c3\u00a9j\u00c3\u00a0 cl\u00c3\u00b4tur\u00c3\u00a9e pour " +
                    window.businessDate
            )
        }

        return buildImmutableDayClosureDraftTx(
            register = register,
            window = window
        )
    }

    // Builds the canonical text of a closure, with its totals in a fixed order.
    private fun canonicalClosureMaterial(
        organizationCode: String,
        siteCode: String,
        registerCode: String,
        registerName: String,
        businessDate: String,
        fromEpochMs: Long,
        toEpochMs: Long,
        operatorCode: String,
        operatorName: String,
        previousClosureHash: String,
        currencyTotals: List<DayClosureCurrencyTotalEntity>,
        paymentTotals: List<DayClosurePaymentTotalEntity>,
        taxTotals: List<DayClosureTaxTotalEntity>
    ): String {
        val builder = StringBuilder()

        builder.append("WOLO_DAY_CLOSURE_V1\n")
        builder.append("org=").append(organizationCode).append("\n")
        builder.append("site=").append(siteCode).append("\n")
        builder.append("register=").append(registerCode).append("\n")
        builder.append("register_name=").append(registerName).append("\n")
        builder.append("date=").append(businessDate).append("\n")
        builder.append("from=").append(fromEpochMs).append("\n")
        builder.append("to=").append(toEpochMs).append("\n")
        builder.append("operator=").append(operatorCode).append("\n")
        builder.append("operator_name=").append(operatorName).append("\n")
        // The previous closure hash is part of the text, so each closure's material depends on the
        // one before it.
        builder.append("previous=").append(previousClosureHash).append("\n")

        // The sections and fields are written in a fixed order and sorted, so the same totals
        // always give the same text whatever order the lists arrive in. Reordering fields,
        // separators or sort keys changes the text for every closure.
        currencyTotals
            .sortedBy { it.currency }
            .forEach { total ->
                builder.append("CUR|")
                builder.append(total.currency).append("|")
                builder.append(total.saleCount).append("|")
                builder.append(total.subtotalMinor).append("|")
                builder.append(total.discountMinor).append("|")
                builder.append(total.netMinor).append("|")
                builder.append(total.taxMinor).append("|")
                builder.append(total.salesMinor).append("|")
                builder.append(total.expensesMinor).append("|")
                builder.append(total.cashExpensesMinor).append("|")
                builder.append(total.cashPaymentsMinor).append("|")
                builder.append(total.expectedCashMinor).append("|")
                builder.append(total.netPositionMinor).append("\n")
            }

        paymentTotals
            .sortedWith(compareBy({ it.currency }, { it.paymentMethodCode }))
            .forEach { total ->
                builder.append("PAY|")
                builder.append(total.currency).append("|")
                builder.append(total.paymentMethodCode).append("|")
                builder.append(total.amountMinor).append("\n")
            }

        // taxNameSnapshot is not a sort key, so rows that tie on currency, tax id and rate keep
        // their input order, because sortedWith is stable.
        taxTotals
            .sortedWith(compareBy({ it.currency }, { it.taxId }, { it.taxRateBps }))
            .forEach { total ->
                builder.append("TAX|")
                builder.append(total.currency).append("|")
                builder.append(total.taxId).append("|")
                builder.append(total.taxNameSnapshot).append("|")
                builder.append(total.taxRateBps).append("|")
                builder.append(total.netMinor).append("|")
                builder.append(total.taxMinor).append("|")
                builder.append(total.grossMinor).append("\n")
            }

        return builder.toString()
    }

}
