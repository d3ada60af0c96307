/*
 * Click action that loads a tax row into the shared form fields that saveTaxAndReset later reads.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.TaxDefinitionEntity

internal class TaxRowEditAction(
    private val row: TaxDefinitionEntity,
    private val editing: MutableState<TaxDefinitionEntity?>,
    private val name: MutableState<String>,
    private val rate: MutableState<String>,
    private val priceMode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editing.value = row
        name.value = row.name
        // The stored value is divided by 100, so rateBps 1850 fills the field with "18.5".
        rate.value = (row.rateBps / 100.0).toString()
        priceMode.value = row.priceMode
    }
}
