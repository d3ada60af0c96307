/*
 * Runs an OAuth2 authorization-code exchange with PKCE for one organization and site, ties the
 * token to this device and licence, then enrols the device and checks the server's /me/context
 * before handing back the session. The entry points connect, refreshExistingSession and
 * authenticate all lead to connectLicensed, which does the network steps in a fixed order. Local
 * state has three parts, written together by connectLicensed: the access token in tokenStore, the
 * session in sessionStore, and the pull scope key in SyncPullScopeStore. clearLocalSession wipes
 * all three. captureAndClearForLogout reads the token and session before wiping them, so
 * revokeCaptured can still revoke on the server afterwards.
 */
package com.lanvotro.lite.online

import android.content.Context
import com.lanvotro.lite.domain.LicenseContract
import com.lanvotro.lite.license.AndroidLicenseRuntime
import com.lanvotro.lite.license.LicenseContext
import com.lanvotro.lite.sync.SyncPullScopeStore
import com.lanvotro.lite.sync.SyncRuntimeConfigStore
import com.lanvotro.lite.sync.SyncSecureAuthStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The blocking network methods here are plain functions; only the suspend entry points move their
 * work to Dispatchers.IO.
 */
class OnlinePkceAuthenticator(
    private val context: Context,
    private val endpointPolicy: ApiEndpointPolicy
) {
    /**
     * Holds the access token and its absolute expiry; it is cleared together with sessionStore and
     * the scope key.
     */
    private val tokenStore = SyncSecureAuthStore(context)
    /**
     * Holds organization, site, granted scopes and device id; its isReady gates testContext and
     * refreshExistingSession.
     */
    private val sessionStore = OnlineSessionStore(context)

    fun connect(
        licenseRuntime: AndroidLicenseRuntime,
        organizationId: String,
        siteId: String,
        requestedScopes: Set<String> = emptySet()
    ): OnlineConnectResult {
        // getOrThrow rethrows the policy's failure, so nothing below runs for a rejected URL. An
        // accepted URL is saved for the sync layer even if the licence check on the next line then
        // fails.
        val baseUrl = endpointPolicy.validateHttps(endpointPolicy.currentBaseUrl()).getOrThrow()
        SyncRuntimeConfigStore.setBaseUrl(context, baseUrl)
        require(licenseRuntime.verifyCurrent().valid) { "Licence WOLO Lite invalide ou absente." }
        return connectLicensed(
            deviceId = licenseRuntime.deviceId(),
            licenseDocument = licenseRuntime.currentLicenseDocumentJson(),
            organizationId = organizationId,
            siteId = siteId,
            requestedScopes = requestedScopes
        )
    }

    /**
     * The protocol steps of [connect], run once the licence check has passed: authorize (PKCE
     * S256), token, device enrolment and /me/context, then the session is stored.
     */
    internal fun connectLicensed(
        deviceId: String,
        licenseDocument: JSONObject,
        organizationId: String,
        siteId: String,
        requestedScopes: Set<String>
    ): OnlineConnectResult {
        // The enrolment request is built here for the authorize body, and built again after the
        // token step for /device/enroll.
        val identityManager = DeviceIdentityManager(context)
        val enrollment = JSONObject(identityManager.buildDeviceEnrollmentRequest())
        // Only the S256 challenge goes to /oauth/authorize; the verifier stays on the device until
        // the token call, so the issued code can only be exchanged by this flow.
        val pkce = PkceSupport.generate()
        val client = WoloApiClient(endpointPolicy)

        // Only set once the token response has been fully validated; used to revoke on later failures.
        var accessToken: String? = null
        // These are filled at the same moment as accessToken. The revoke in the failure path needs
        // all three to be non-blank.
        var grantedOrganizationId = ""
        var grantedSiteId = ""
        return runCatching {
            // Scopes are sorted and space-joined, so {sync:push, sync:pull} is sent as "sync:pull
            // sync:push". An empty set leaves out the scope key.
            val authorizeResponse = client.postJson(
                path = "/oauth/authorize",
                body = JSONObject()
                    .put("response_type", "code")
                    .put("client_id", CLIENT_ID)
                    .put("code_challenge_method", "S256")
                    .put("code_challenge", pkce.challengeS256)
                    .put("device_id", deviceId)
                    .put("organization_id", organizationId)
                    .put("site_id", siteId)
                    .put("license_document", licenseDocument)
                    .put("device_enrollment", enrollment)
                    .apply { if (requestedScopes.isNotEmpty()) put("scope", requestedScopes.sorted().joinToString(" ")) }
            )
            // A non-2xx status throws inside runCatching. No token exists yet, so the failure path
            // only clears local state.
            require(authorizeResponse.statusCode in 200..299) {
                "Autorisation online refusée (HTTP ${authorizeResponse.statusCode})."
            }
            val authorize = JSONObject(authorizeResponse.body)
            val code = authorize.getString("code")
            val codeOrganizationId = authorize.getString("organization_id")
            val codeSiteId = authorize.getString("site_id")
            // The code must be issued for exactly the organization and site asked for; a mismatch
            // aborts before the code is exchanged.
            require(codeOrganizationId == organizationId && codeSiteId == siteId) {
                "Le scope autorisé ne correspond pas au scope local."
            }

            val tokenResponse = client.postJson(
                path = "/oauth/token",
                body = JSONObject()
                    .put("grant_type", "authorization_code")
                    .put("client_id", CLIENT_ID)
                    .put("code", code)
                    .put("code_verifier", pkce.verifier)
            )
            require(tokenResponse.statusCode in 200..299) {
                "Échange OAuth2/PKCE refusé (HTTP ${tokenResponse.statusCode})."
            }
            val token = JSONObject(tokenResponse.body)
            val receivedAccessToken = token.getString("access_token")
            // A missing expires_in reads as 0 and is rejected, as is a negative value, so the
            // stored expiry always lies after the current time.
            val expiresIn = token.optLong("expires_in", 0L)
            require(receivedAccessToken.isNotBlank() && expiresIn > 0L) { "Réponse token invalide." }
            val tokenOrganizationId = token.getString("organization_id")
            val tokenSiteId = token.getString("site_id")
            val grantedDeviceId = token.getString("device_id")
            require(tokenOrganizationId == organizationId && tokenSiteId == siteId) {
                "Scope token incohérent."
            }
            // The token must name this device as well as the requested organization and site; the
            // local variables are set only after these checks pass.
            require(grantedDeviceId == deviceId) { "Token lié à un autre appareil." }
            accessToken = receivedAccessToken
            grantedOrganizationId = tokenOrganizationId
            grantedSiteId = tokenSiteId

            // Granted scopes come from the token, not from requestedScopes. For example, "
            // sync:pull  sync:push " splits into empty pieces that the filter drops, giving
            // {sync:pull, sync:push}. A missing scope gives an empty set.
            val scopes = token.optString("scope", "")
                .split(" ")
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSet()
            // The expiry is stored in absolute epoch seconds: a current 1000000 plus expires_in
            // 3600 gives 1003600.
            tokenStore.storeAccessToken(
                token = receivedAccessToken,
                expiresAtEpochSeconds = System.currentTimeMillis() / 1000L + expiresIn
            )
            // Session and scope key are written before enrolment and /me/context succeed; if
            // either later fails, clearLocalSession in the failure path removes them again.
            sessionStore.store(grantedOrganizationId, grantedSiteId, scopes, grantedDeviceId)
            // The scope key has the form organization|site, the same form refreshExistingSession
            // restores.
            SyncPullScopeStore.setScopeKey(context, "$grantedOrganizationId|$grantedSiteId")

            // This is a fresh enrolment body carrying the device, organization and site confirmed
            // by the token; the bearer token is passed to the call separately.
            val enrollWithoutBearer = JSONObject(identityManager.buildDeviceEnrollmentRequest())
                .put("device_id", deviceId)
                .put("organization_id", grantedOrganizationId)
                .put("site_id", grantedSiteId)
            val enrollResponse = client.postJson(
                path = "/device/enroll",
                body = enrollWithoutBearer,
                bearerToken = receivedAccessToken,
                organizationId = grantedOrganizationId,
                siteId = grantedSiteId
            )
            require(enrollResponse.statusCode in 200..299) {
                "Enrôlement appareil refusé (HTTP ${enrollResponse.statusCode})."
            }

            // /me/context is read with the new token so the server's view is checked before any
            // result is returned.
            val contextResponse = client.get(
                path = "/me/context",
                bearerToken = receivedAccessToken,
                organizationId = grantedOrganizationId,
                siteId = grantedSiteId
            )
            require(contextResponse.statusCode in 200..299) {
                "Contexte online refusé (HTTP ${contextResponse.statusCode})."
            }
            val context = JSONObject(contextResponse.body)
            // Each of these three fields must echo the granted organization, site or this device
            // id. A mismatch throws with require's default message and leads to the revoke path.
            require(context.optString("organization_id") == grantedOrganizationId)
            require(context.optString("site_id") == grantedSiteId)
            require(context.optString("device_id") == deviceId)

            // roles carries the scopes granted in the token response, and requestId comes from the
            // /me/context response.
            OnlineConnectResult(
                organizationId = grantedOrganizationId,
                siteId = grantedSiteId,
                roles = scopes,
                deviceId = deviceId,
                requestId = contextResponse.requestId
            )
        }.getOrElse { connectError ->
            val token = accessToken
            // Revocation is tried only once a validated token and its granted organization and
            // site exist. runCatching swallows its errors, so the caller sees the original
            // connectError.
            if (!token.isNullOrBlank() && grantedOrganizationId.isNotBlank() && grantedSiteId.isNotBlank()) {
                runCatching {
                    client.postJson(
                        path = "/oauth/revoke",
                        body = JSONObject(),
                        bearerToken = token,
                        organizationId = grantedOrganizationId,
                        siteId = grantedSiteId
                    )
                }
            }
            // Local state is cleared whether or not revocation ran or succeeded.
            clearLocalSession()
            throw connectError
        }
    }

    /**
     * Runs the full connect flow again with the saved organization, site and scopes as the
     * requested scopes.
     */
    fun refreshExistingSession(licenseRuntime: AndroidLicenseRuntime): OnlineConnectResult {
        val snapshot = sessionStore.current()
        // An incomplete session throws IllegalArgumentException before any licence or network
        // work.
        require(snapshot.isReady) { "Contexte online absent pour le renouvellement." }
        // If connectLicensed fails, it has already cleared the local state. The snapshot read
        // above is then written back with its scope key, so the session context survives a failed
        // refresh while the token stays cleared, and the error is rethrown.
        return runCatching {
            connect(
                licenseRuntime = licenseRuntime,
                organizationId = snapshot.organizationId,
                siteId = snapshot.siteId,
                requestedScopes = snapshot.roles
            )
        }.getOrElse { refreshError ->
            sessionStore.store(
                organizationId = snapshot.organizationId,
                siteId = snapshot.siteId,
                roles = snapshot.roles,
                deviceId = snapshot.deviceId
            )
            SyncPullScopeStore.setScopeKey(context, snapshot.organizationId + "|" + snapshot.siteId)
            throw refreshError
        }
    }

    /**
     * Connects from the licence screen. Nothing is sent unless the licence is valid and bound;
     * management scopes are kept only while the licence that asked for them is still the one
     * installed, else the new session is revoked. verifyLiveIdentity re-reads /me/context.
     */
    suspend fun authenticate(
        activity: Context,
        verifyLiveIdentity: Boolean,
        licenseStatusProvider: () -> LicenseContext,
        expectedLicense: String?,
        managementScopes: Set<String>,
        managementLicenseStatusProvider: () -> LicenseContext,
        managementLicenseBindingProvider: () -> String?,
        organizationId: String,
        siteId: String
    ): OnlineConnectResult = withContext(Dispatchers.IO) {
        // This check runs before connect; connect checks the licence again through a new
        // AndroidLicenseRuntime built on activity.
        require(licenseStatusProvider().valid && expectedLicense != null) {
            "Licence WOLO Lite invalide ou absente."
        }
        val result = connect(AndroidLicenseRuntime(activity), organizationId, siteId, managementScopes)
        // The management licence is re-read only after connect returns. If it is now invalid, or
        // bound to a licence other than expectedLicense, the new session is captured, cleared and
        // revoked, and the revoke result is ignored. Empty managementScopes skip this check.
        if (managementScopes.isNotEmpty() &&
            (!managementLicenseStatusProvider().valid || managementLicenseBindingProvider() != expectedLicense)
        ) {
            captureAndClearForLogout()?.let(::revokeCaptured)
            throw IllegalStateException("La licence a changé pendant la connexion.")
        }
        // verifySession runs after connect has stored the session; its failure throws but does not
        // clear that session.
        if (verifyLiveIdentity) verifySession()
        result
    }

    /** Reads /me/context with the stored token; it must name this session's organization, site and device. */
    suspend fun verifyCurrentSession(): OnlineSessionSnapshot = withContext(Dispatchers.IO) { verifySession() }

    /**
     * Compares the server's answer with the stored snapshot rather than with connect's result.
     */
    private fun verifySession(): OnlineSessionSnapshot {
        val response = testContext()
        require(response.statusCode in 200..299) { "Contexte online refusé (HTTP ${response.statusCode})." }
        val body = JSONObject(response.body)
        val snapshot = sessionStore.current()
        require(
            body.optString("organization_id") == snapshot.organizationId &&
                body.optString("site_id") == snapshot.siteId &&
                body.optString("device_id") == snapshot.deviceId
        ) { "Le contexte online ne correspond pas à la session locale." }
        return snapshot
    }

    /** [revokeCaptured] off the main thread. */
    suspend fun revokeLiveSessionSecurely(material: OnlineRevocationMaterial): Boolean =
        withContext(Dispatchers.IO) { revokeCaptured(material) }

    /**
     * Throws IllegalStateException when no token is stored and IllegalArgumentException when the
     * session is not ready; a new API client is built on each call.
     */
    fun testContext(): ApiResponse {
        val token = tokenStore.currentAccessToken()
            ?: error("Aucun jeton online actif.")
        val snapshot = sessionStore.current()
        require(snapshot.isReady) { "Contexte online absent." }
        return WoloApiClient(endpointPolicy).get(
            path = "/me/context",
            bearerToken = token,
            organizationId = snapshot.organizationId,
            siteId = snapshot.siteId
        )
    }

    /**
     * Token and snapshot are read before clearLocalSession, so the returned material outlives the
     * wipe. Local state is cleared even when null is returned.
     */
    fun captureAndClearForLogout(): OnlineRevocationMaterial? {
        val token = tokenStore.currentAccessToken()
        val snapshot = sessionStore.current()
        clearLocalSession()
        return if (!token.isNullOrBlank() && snapshot.isReady) {
            OnlineRevocationMaterial(token = token, session = snapshot)
        } else {
            null
        }
    }

    /**
     * Returns true for any 2xx or for 401. Other statuses and any thrown exception give false, so
     * no exception escapes to the caller.
     */
    fun revokeCaptured(material: OnlineRevocationMaterial): Boolean {
        return runCatching {
            val response = WoloApiClient(endpointPolicy).postJson(
                path = "/oauth/revoke",
                body = JSONObject(),
                bearerToken = material.token,
                organizationId = material.session.organizationId,
                siteId = material.session.siteId
            )
            response.statusCode in 200..299 || response.statusCode == 401
        }.getOrDefault(false)
    }

    /**
     * Clears the three pieces of local state that connectLicensed writes.
     */
    fun clearLocalSession() {
        tokenStore.clear()
        sessionStore.clear()
        SyncPullScopeStore.reset(context)
    }

    fun currentSession(): OnlineSessionSnapshot = sessionStore.current()

    companion object {
        // The same value is sent as client_id to both /oauth/authorize and /oauth/token.
        const val CLIENT_ID: String = "wolo-lite-android"

        /** Scopes asked for when connecting: the sync rights, for this product's edition only. */
        fun defaultManagementScopesForEdition(edition: String): Set<String> =
            if (edition == LicenseContract.PRODUCT_CODE) setOf("sync:pull", "sync:push") else emptySet()
    }
}
