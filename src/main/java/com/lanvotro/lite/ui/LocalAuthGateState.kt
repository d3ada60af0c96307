/*
 * States returned by resolveLocalAuthGateState; only AUTHENTICATED permits online actions.
 */
package com.lanvotro.lite.ui

enum class LocalAuthGateState {
    LOADING,
    FIRST_SECURE_USER_REQUIRED,
    LOGIN_REQUIRED,
    AUTHENTICATED,
}
