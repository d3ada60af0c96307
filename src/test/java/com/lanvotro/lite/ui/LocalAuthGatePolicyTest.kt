/*
 * Plain JUnit tests of three pure functions. The first turns a user count and an active user id
 * into a gate state. The second decides whether online actions are allowed from that state and a
 * permission set. The third narrows an account's sales profiles by permission tokens.
 */
package com.lanvotro.lite.ui

import com.lanvotro.lite.domain.SalesProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalAuthGatePolicyTest {
    @Test
    fun gateFollowsUserCountThenActiveUser() {
        // A count of -1 gives LOADING even when a user id is present.
        assertEquals(LocalAuthGateState.LOADING, resolveLocalAuthGateState(-1, "u1"))
        assertEquals(LocalAuthGateState.FIRST_SECURE_USER_REQUIRED, resolveLocalAuthGateState(0, "u1"))
        // A blank id (" ") counts as no active user when users exist.
        assertEquals(LocalAuthGateState.LOGIN_REQUIRED, resolveLocalAuthGateState(2, " "))
        assertEquals(LocalAuthGateState.AUTHENTICATED, resolveLocalAuthGateState(2, "u1"))
    }

    @Test
    fun onlineActionsNeedAuthenticationAndSyncOrAllPermission() {
        val auth = LocalAuthGateState.AUTHENTICATED
        assertTrue(onlineActionsAllowedForLocalAuthAndPermissions(auth, setOf("SYNC")))
        assertTrue(onlineActionsAllowedForLocalAuthAndPermissions(auth, setOf("ALL")))
        // SALE alone does not allow online actions, and a null set is refused like an empty one.
        assertFalse(onlineActionsAllowedForLocalAuthAndPermissions(auth, setOf("SALE")))
        assertFalse(onlineActionsAllowedForLocalAuthAndPermissions(auth, null))
        assertFalse(onlineActionsAllowedForLocalAuthAndPermissions(LocalAuthGateState.LOGIN_REQUIRED, setOf("ALL")))
    }

    @Test
    fun salesProfilesFollowProfileTokensNotActionTokens() {
        val account = listOf(SalesProfile.STANDARD, SalesProfile.RESTAURANT_BAR)
        // Neither token names a profile, and here the whole account list comes back in its order.
        assertEquals(account, salesProfilesForPermissions(account, setOf("SALE", "SALE_DISCOUNT")))
        // SALE_RESTAURANT_BAR keeps only that profile; SALE_CREDIT does not add STANDARD.
        assertEquals(listOf(SalesProfile.RESTAURANT_BAR), salesProfilesForPermissions(account, setOf("SALE_RESTAURANT_BAR", "SALE_CREDIT")))
    }
}
