/*
 * Runs one background sync pass. It relays pending transactional outbox rows, releases expired
 * leases, then pushes up to 50 eligible outbox operations over HTTPS and pulls server changes. The
 * config comes from the stored online session plus a keystore access token, and the session is
 * refreshed first if that config is not ready. Each operation is leased before it is pushed, and
 * the push outcome moves it to acked, retry with backoff, conflict or review. A 401 on push or
 * pull triggers one refresh and one repeat of that call, and any retried push or unfinished pull
 * makes the work return retry.
 */
package com.lanvotro.lite.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.license.AndroidLicenseRuntime
import com.lanvotro.lite.online.ApiEndpointPolicy
import com.lanvotro.lite.online.OnlinePkceAuthenticator
import com.lanvotro.lite.online.OnlineSessionSnapshot
import com.lanvotro.lite.online.OnlineSessionStore
import java.util.UUID

class WoloSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val db = WoloDatabase.get(applicationContext)
        val dao = db.dao()
        // Relaying comes before reading the outbox, so rows committed by local transactions can be
        // pushed in this same pass.
        TransactionalOutboxRelay.relayPending(db)
        val nowEpoch = System.currentTimeMillis()
        // Expired leases are released before selection, so items whose lease ran out can be chosen
        // again below.
        dao.releaseExpiredSyncLeases(nowEpoch)
        // Resolve the sync destination from the server-validated online session.
        val baseUrl = SyncRuntimeConfigStore.baseUrl(applicationContext)
        var previousSession = OnlineSessionStore(applicationContext).current()
        if (!previousSession.isReady || baseUrl.isBlank()) {
            // No anonymous sync: an authenticated session must exist first.
            return Result.retry()
        }
        // A null token becomes an empty string, and if the config is then not ready the session is
        // refreshed once before any push.
        val staticAccessToken = KeystoreSyncAccessTokenProvider.currentAccessToken(applicationContext)
        var config = SyncRuntimeConfig(
            baseUrl = baseUrl,
            accessToken = staticAccessToken ?: "",
            organizationId = previousSession.organizationId,
            siteId = previousSession.siteId
        )
        if (!config.isReady) {
            val refreshed = refreshOnlineConfig(baseUrl, previousSession)
            if (refreshed == null) {
                return Result.retry()
            }
            config = refreshed
            previousSession = OnlineSessionStore(applicationContext).current()
        }

        var shouldRetry = false

        val transport = HttpsSyncPushTransport()
        val nowMs = System.currentTimeMillis()

        // At most 50 items are taken per pass, and the rest wait for a later run.
        val eligible = dao.eligibleSyncOutbox(nowMs, 50)
        for (item in eligible) {
            // Each item gets a fresh token and a lease lasting from now to now + LEASE_MS. Any
            // result from leaseSyncOperation other than 1 skips the item without pushing it.
            val leaseToken = UUID.randomUUID().toString()
            val locked = System.currentTimeMillis()
            if (dao.leaseSyncOperation(item.operationId, leaseToken, locked + LEASE_MS, locked) != 1) continue
            var outcome = transport.push(config, item)
            // Only a ReviewRequired outcome with code HTTP_401 triggers the refresh. The item is
            // then pushed a second time with the new config.
            if ((outcome as? SyncPushOutcome.ReviewRequired)?.code == "HTTP_401") {
                val refreshed = refreshOnlineConfig(baseUrl, previousSession)
                if (refreshed == null) {
                    // The backoff delay is computed for attemptCount + 1 and the operation id. For
                    // example, an item with 0 attempts gets the delay for attempt 1.
                    dao.retrySyncOperation(item.operationId, System.currentTimeMillis() + SyncStateMachine.retryDelayMs(item.attemptCount + 1, item.operationId), "AUTH_REFRESH_RETRY", "HTTP_401", "Renouvellement OAuth automatique indisponible.", System.currentTimeMillis())
                    shouldRetry = true
                    continue
                }
                // The refresh may change org/site inside the session; reload it.
                previousSession = OnlineSessionStore(applicationContext).current()
                config = refreshed
                outcome = transport.push(config, item)
            }
            when (outcome) {
                is SyncPushOutcome.Ack -> {
                    dao.ackSyncOperation(item.operationId, "ACKED_HTTP", outcome.serverResultJson, System.currentTimeMillis())
                }
                is SyncPushOutcome.Retry -> {
                    val delayMs = SyncStateMachine.retryDelayMs(item.attemptCount + 1, item.operationId)
                    dao.retrySyncOperation(item.operationId, System.currentTimeMillis() + delayMs, "RETRY", outcome.code, outcome.message, System.currentTimeMillis())
                    shouldRetry = true
                }
                is SyncPushOutcome.Conflict -> {
                    dao.terminalSyncOperation(item.operationId, "CONFLICT", "CONFLICT", outcome.code, outcome.message, System.currentTimeMillis())
                }
                is SyncPushOutcome.ReviewRequired -> {
                    // This branch is reached when the push after a refresh also returns 401. The
                    // item is rescheduled rather than marked for review.
                    if (outcome.code == "HTTP_401") {
                        dao.retrySyncOperation(item.operationId, System.currentTimeMillis() + SyncStateMachine.retryDelayMs(item.attemptCount + 1, item.operationId), "AUTH_RETRY", outcome.code, outcome.message, System.currentTimeMillis())
                        shouldRetry = true
                    } else {
                        dao.terminalSyncOperation(item.operationId, "REVIEW_REQUIRED", "REVIEW_REQUIRED", outcome.code, outcome.message, System.currentTimeMillis())
                    }
                }
            }
        }

        // Pull after push; on an expired token refresh once and pull again.
        val pullCoordinator = SyncWorkerPullCoordinator(db, dao)
        var pullResult = pullCoordinator.run(config, SyncPullScopeStore.scopeKey(applicationContext))
        if ((pullResult as? SyncWorkerPullResult.ReviewRequired)?.code == "HTTP_401") {
            val refreshed = refreshOnlineConfig(baseUrl, previousSession)
            if (refreshed == null) {
                return Result.retry()
            }
            previousSession = OnlineSessionStore(applicationContext).current()
            pullResult = pullCoordinator.run(refreshed, SyncPullScopeStore.scopeKey(applicationContext))
        }
        // MorePagesRemain sets shouldRetry, so the next run fetches the remaining pages. A 401
        // that survives the refresh returns retry at once. Other review or reset outcomes return
        // success directly and bypass the push shouldRetry check.
        when (pullResult) {
            is SyncWorkerPullResult.Retry,
            SyncWorkerPullResult.MorePagesRemain -> shouldRetry = true
            is SyncWorkerPullResult.ReviewRequired -> if (pullResult.code == "HTTP_401") return Result.retry() else return Result.success()
            SyncWorkerPullResult.ResetRequired -> return Result.success()
            is SyncWorkerPullResult.Completed -> Unit
        }

        // Push retries or unfinished pulls ask WorkManager to run the worker again.
        if (shouldRetry) return Result.retry()
        return Result.success()
    }

    // Refreshes the online session and builds a ready config from it, or null.
    private fun refreshOnlineConfig(baseUrl: String, previousSession: OnlineSessionSnapshot): SyncRuntimeConfig? {
        // Refreshing is refused without a base URL or a ready session, so every caller falls back
        // to a retry.
        if (baseUrl.isBlank() || !previousSession.isReady) return null
        // runCatching turns any exception from the refresh into null, which callers treat as
        // "retry later".
        return runCatching {
            val apiEndpointPolicy = ApiEndpointPolicy(applicationContext)
            OnlinePkceAuthenticator(applicationContext, apiEndpointPolicy)
                .refreshExistingSession(AndroidLicenseRuntime(applicationContext))
            val session = OnlineSessionStore(applicationContext).current()
            val candidate = SyncRuntimeConfig(
                baseUrl = baseUrl,
                accessToken = KeystoreSyncAccessTokenProvider.currentAccessToken(applicationContext) ?: "",
                organizationId = session.organizationId,
                siteId = session.siteId
            )
            // Null is returned if the refreshed config is still not ready, for example when no
            // token was stored.
            candidate.takeIf { it.isReady }
        }.getOrNull()
    }

    companion object {
        /**
         * A lease lasts 60 000 ms from the time the item is locked.
         */
        const val LEASE_MS = 60_000L
        const val DEBUG_PULL_ONLY_INPUT = "c6b2f_pull_only_debug"
    }
}
