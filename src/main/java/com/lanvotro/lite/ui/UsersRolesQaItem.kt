/*
 * Draws the QA role at a given list index as a filter chip. The chip is selected when that role
 * equals currentQaRole, and a click passes the role to onQaRoleChange.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable

internal class UsersRolesQaItem(
    private val items: List<AndroidUiRole>,
    private val currentQaRole: AndroidUiRole,
    private val onQaRoleChange: (AndroidUiRole) -> Unit
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val role = items[index]
        FilterChip(
            selected = currentQaRole == role,
            onClick = { onQaRoleChange(role) },
            label = { qaRoleChipContent(role) }
        )
    }
}
