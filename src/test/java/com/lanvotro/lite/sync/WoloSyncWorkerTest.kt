package com.lanvotro.lite.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lanvotro.lite.data.LocalExpenseEntity
import com.lanvotro.lite.data.SyncOutboxOperationEntity
import com.lanvotro.lite.data.WoloDatabase
import com.lanvotro.lite.online.ApiEndpointPolicy
import com.lanvotro.lite.online.OnlineSessionStore
import com.lanvotro.lite.stubs.FakeAndroidKeyStore
import com.lanvotro.lite.stubs.SyncStandInServer
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WoloSyncWorkerTest {
    @Test
    fun workerPushesOutboxAndAppliesWhatAnotherDevicePushed() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // startWorkManager resets the startup and WorkManager singletons so WorkManager binds to
        // this test's Application.
        startWorkManager()
        // The fake keystore is installed before any store that keeps secrets is created.
        FakeAndroidKeyStore.install()
        SyncStandInServer(0).use { server ->
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().socketFactory)
            val base = "https://localhost:${server.port()}/api/lite/v1"
            ApiEndpointPolicy(context).saveBaseUrl(base).getOrThrow()
            // Behind the licence: the state an online connection leaves (session and token).
            OnlineSessionStore(context).store("ORG1", "SITE1", setOf("SYNC"), "device-a")
            // The expiry is in epoch seconds, one hour from now (current milliseconds / 1000 +
            // 3600).
            SyncSecureAuthStore(context).storeAccessToken("token-a", System.currentTimeMillis() / 1000 + 3600)

            // Device B pushes a customer.
            val customer = JSONObject().put("schema", "wolo-reference/customer/1").put("id", "c1").put("organization_code", "ORG1")
                .put("site_code", "SITE1").put("name", "Awa").put("customer_code", "C-1").toString()
            // Device B pushes with its own token, so when device A pulls, the change is not one of
            // A's own.
            val pushed = HttpsSyncPushTransport().push(
                SyncRuntimeConfig(base, "token-b", "ORG1", "SITE1"),
                SyncOutboxOperationEntity("B-1", "CUSTOMER", "c1", "UPSERT", "ORG1", "SITE1", "u-b", null, 1L, 1, customer,
                    SyncPayload.sha256Hex(customer), SyncState.PENDING, 0, 0L, "", 0L, "", "", "", "", 1L, 1L)
            )
            assertTrue(pushed is SyncPushOutcome.Ack)

            // Device A writes an expense (its trigger writes the marker) and kicks a sync.
            val db = WoloDatabase.get(context)
            db.dao().insertExpense(LocalExpenseEntity("e1", "ORG1", "SITE1", "Taxi", "TRANSPORT", 1500, "XOF", 1L))
            // The network is made connected and validated before the kick is enqueued.
            connectValidatedNetwork(context)
            SyncScheduler.kick(context)
            val wm = WorkManager.getInstance(context)
            var info = wm.getWorkInfosForUniqueWork(SyncScheduler.KICK_WORK_NAME).get().single()
            // At most 300 rounds of about 100 ms each, so the wait is about 30 s of real time.
            for (i in 1..300) {
                if (info.state.isFinished) break
                // WorkManager posts its constraint and scheduling callbacks to the main looper.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
                // WorkInfo is a snapshot, so it is fetched again by id each round.
                info = wm.getWorkInfoById(info.id).get()!!
            }
            assertEquals(WorkInfo.State.SUCCEEDED, info.state)
            // The outbox id follows the relay's TXN format, so the marker was relayed and its
            // operation pushed and acknowledged within the one run.
            assertEquals(SyncState.ACKED, db.dao().syncOutboxById("TXN:EXPENSE:e1:1")!!.state)
            assertEquals("Awa", db.dao().customerNow("c1")!!.name)

            // The cursor lost: the server serves sequence 1 again, and it is counted as a replay.
            val scope = SyncPullScopeStore.scopeKey(context)
            // Only opaqueCursor is cleared; the rest of the stored cursor row is kept.
            db.dao().upsertSyncCursor(db.dao().syncCursorNow(scope)!!.copy(opaqueCursor = ""))
            // The coordinator runs directly, outside WorkManager, against the same scope key the
            // worker used.
            val again = SyncWorkerPullCoordinator(db, db.dao()).run(SyncRuntimeConfig(base, "token-a", "ORG1", "SITE1"), scope)
            assertEquals(SyncWorkerPullResult.Completed(1, 0, 1, 1L), again)
        }
    }
}

/** Robolectric's default network is neither connected nor validated: make it so, and tell the listeners. */
fun connectValidatedNetwork(context: Context) {
    // Robolectric's ConnectivityManager shadow is driven directly.
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    // Arguments: detailed state CONNECTED, type Wi-Fi, subtype 0, available true, state CONNECTED.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // The capabilities are attached to the network that was just made active.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    // Callbacks registered before this point learn of the change here. Without this call they
    // would keep the earlier, unvalidated state.
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
}
