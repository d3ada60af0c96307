/*
 * Connects the app online and mirrors the outcome into Compose state. On the IO dispatcher it
 * first saves the edited API URL, then calls the authenticator's connect, with runCatching turning
 * any thrown error into a failure result. Back on the caller's context, success bumps the revision
 * counter, kicks sync and writes a status line; failure writes the exception message, or the class
 * name when there is no message.
 */
package com.lanvotro.lite.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanvotro.lite.license.AndroidLicenseRuntime
import com.lanvotro.lite.online.ApiEndpointPolicy
import com.lanvotro.lite.online.OnlinePkceAuthenticator
import com.lanvotro.lite.sync.SyncScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectOnline(
    policy: ApiEndpointPolicy,
    authenticator: OnlinePkceAuthenticator,
    runtime: AndroidLicenseRuntime,
    organizationId: String,
    siteId: String,
    apiUrl: MutableState<String>,
    context: Context,
    onlineRevision: MutableIntState,
    networkResult: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result =
        withContext(Dispatchers.IO) {
            runCatching {
                // Persist the endpoint first; a rejected URL aborts the connection attempt.
                policy.saveBaseUrl(apiUrl.value).getOrThrow()
                authenticator.connect(runtime, organizationId, siteId)
            }
        }
    result.onSuccess { connection ->
        onlineRevision.intValue = onlineRevision.intValue + 1
        SyncScheduler.kick(context)
        networkResult.value =
            "CONNECTÉ · ${connection.organizationId} · ${connection.siteId}${connection.requestId?.let { " · request-id $it" }.orEmpty()}"
    }.onFailure { exception ->
        networkResult.value = "Échec contrôlé · ${exception.message ?: exception.javaClass.simpleName}"
    }
    // Cleared after both success and failure, so busy never stays set once this returns.
    busy.value = false
}
