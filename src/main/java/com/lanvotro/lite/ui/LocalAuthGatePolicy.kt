package com.lanvotro.lite.ui

/**
 * Nombre d'utilisateurs négatif : chargement en cours ; aucun utilisateur : création du premier
 * utilisateur sécurisé ; sinon authentifié seulement si un utilisateur local actif est renseigné.
 */
fun resolveLocalAuthGateState(
    credentialedUserCount: Int,
    activeLocalUserId: String?,
): LocalAuthGateState = when {
    credentialedUserCount < 0 -> LocalAuthGateState.LOADING
    credentialedUserCount == 0 -> LocalAuthGateState.FIRST_SECURE_USER_REQUIRED
    !activeLocalUserId.isNullOrBlank() -> LocalAuthGateState.AUTHENTICATED
    else -> LocalAuthGateState.LOGIN_REQUIRED
}

fun onlineActionsAllowedForLocalAuth(state: LocalAuthGateState): Boolean =
    state == LocalAuthGateState.AUTHENTICATED

/**
 * Même gate, qui exige en plus le droit `"ALL"` ou `"SYNC"` ; sans permissions (`null`), refusé.
 */
fun onlineActionsAllowedForLocalAuthAndPermissions(
    state: LocalAuthGateState,
    permissionTokens: Set<String>?,
): Boolean =
    state == LocalAuthGateState.AUTHENTICATED &&
        permissionTokens != null &&
        (permissionTokens.contains("ALL") || permissionTokens.contains("SYNC"))
