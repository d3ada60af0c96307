/*
 * Lists the outcomes of a local sign-in attempt: success carries a permission context, and among
 * the failures, Locked reports time left and InvalidCredential reports attempts left before
 * lockout.
 */
package com.lanvotro.lite.data

sealed interface LocalAuthenticationResult {
    data class Success(val context: LocalPermissionContext) : LocalAuthenticationResult
    data object UserUnavailable : LocalAuthenticationResult
    data object CredentialNotConfigured : LocalAuthenticationResult
    data object RoleUnavailable : LocalAuthenticationResult
    data class Locked(val remainingMs: Long) : LocalAuthenticationResult
    data class InvalidCredential(val remainingBeforeLock: Int) : LocalAuthenticationResult
}
