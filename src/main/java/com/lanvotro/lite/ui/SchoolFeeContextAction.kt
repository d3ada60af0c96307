/*
 * A click handler for one school fee. Each call launches a coroutine that selects the fee as the
 * SCHOOL business context, labelled with the student name and period, and then calls onUseContext.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.data.LocalSalesRepository
import com.lanvotro.lite.data.SchoolLocalFeeEntity
import com.lanvotro.lite.domain.SalesProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class SchoolFeeContextAction(
    private val coroutineScope: CoroutineScope,
    private val fee: SchoolLocalFeeEntity,
    private val repository: LocalSalesRepository,
    private val onUseContext: () -> Unit
) : () -> Unit {

    override fun invoke() {
        coroutineScope.launch {
            // The JSON payload holds the profile and context type along with every fee field, so
            // it keeps a copy of the fee as it was when selected, including its paid flag.
            repository.selectBusinessContext(
                profile = SalesProfile.SCHOOL,
                contextType = "SCHOOL_FEE",
                contextRef = fee.id,
                contextLabel = "${fee.studentName} · ${fee.period}",
                payloadJson = JSONObject()
                    .put("profile", "SCHOOL")
                    .put("context_type", "SCHOOL_FEE")
                    .put("fee_id", fee.id)
                    .put("student_name", fee.studentName)
                    .put("class_name", fee.className)
                    .put("period", fee.period)
                    .put("fee_currency", fee.currency)
                    .put("fee_amount_minor", fee.amountMinor)
                    .put("paid_snapshot", fee.paid)
                    .toString()
            )

            // This runs only after selectBusinessContext returns in the same coroutine; if that
            // call throws, it is skipped.
            onUseContext()
        }
    }
}
