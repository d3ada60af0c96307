/*
 * Runs the authenticator's context test on the IO dispatcher, then writes the HTTP status, plus a
 * request-id when one is present, or the failure message into networkResult, and clears busy on
 * either outcome.
 */
package com.lanvotro.lite.ui

import androidx.compose.runtime.MutableState
import com.lanvotro.lite.online.OnlinePkceAuthenticator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun testOnlineContext(
    authenticator: OnlinePkceAuthenticator,
    networkResult: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) { runCatching { authenticator.testContext() } }
    result.onSuccess { response ->
        networkResult.value = "HTTP ${response.statusCode}${response.requestId?.let { " · request-id $it" }.orEmpty()}"
    }.onFailure { exception ->
        networkResult.value = "Échec contrôlé · ${exception.message ?: exception.javaClass.simpleName}"
    }
    busy.value = false
}
