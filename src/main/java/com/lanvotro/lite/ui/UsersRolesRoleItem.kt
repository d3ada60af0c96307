/*
 * Draws the role at a list index as a clickable elevated card. A click hands the role to
 * roleClick, along with the screen's editing-role, role-name and permission-token state holders.
 * The card body gets the coroutine scope, repository and refresh state, so any action started
 * inside the card uses the same screen state.
 */
package com.lanvotro.lite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.data.LocalRoleEntity
import com.lanvotro.lite.data.LocalSalesRepository
import kotlinx.coroutines.CoroutineScope

internal class UsersRolesRoleItem(
    private val items: List<LocalRoleEntity>,
    private val editingRole: MutableState<LocalRoleEntity?>,
    private val roleName: MutableState<String>,
    private val permissionTokens: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val repository: LocalSalesRepository,
    private val refresh: MutableState<Int>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // items[index] throws if the index falls outside the list this object was built with.
        val role = items[index]
        ElevatedCard(
            onClick = { roleClick(role, editingRole, roleName, permissionTokens) }
        ) {
            roleCardContent(
                scope = scope,
                repository = repository,
                role = role,
                refresh = refresh
            )
        }
    }
}
