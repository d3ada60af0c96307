/*
 * Composable label that shows a quantity as a multiplication sign followed by the number, in the
 * heaviest font weight with small padding. For example, qty 3 shows "×3" and qty 0 shows "×0".
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class CatalogQuantityLabel(private val qty: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "×$qty",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            fontWeight = FontWeight.Black,
        )
    }
}
