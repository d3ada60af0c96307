/*
 * Runs the HTTPS push and pull transports against SyncStandInServer for two device configurations
 * that share organization and site but differ in token. start opens the server on a free port and
 * makes HttpsURLConnection trust it. The test then pushes as device B and pulls as device A. It
 * checks idempotent replay, a same-version conflict, a refused local-only entity type, and that
 * the pusher does not get its own change back.
 */
package com.lanvotro.lite.sync

import com.lanvotro.lite.data.SyncOutboxOperationEntity
import com.lanvotro.lite.stubs.SyncStandInServer
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTransportStandInTest {
    private lateinit var server: SyncStandInServer
    private lateinit var deviceA: SyncRuntimeConfig
    private lateinit var deviceB: SyncRuntimeConfig

    @Before
    fun start() {
        // Port 0 lets the server take any free port, which port() then reports.
        server = SyncStandInServer(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().socketFactory)
        val base = "https://localhost:${server.port()}/api/lite/v1"
        deviceA = SyncRuntimeConfig(base, "token-a", "ORG1", "SITE1")
        deviceB = SyncRuntimeConfig(base, "token-b", "ORG1", "SITE1")
    }

    @After
    fun stop() = server.close()

    /**
     * Builds a PENDING UPSERT outbox row for entity c1 in ORG1 and SITE1. The payload hash is
     * computed from the same string that is sent.
     */
    private fun operation(id: String, entityType: String, payload: JSONObject) = payload.toString().let {
        SyncOutboxOperationEntity(id, entityType, "c1", "UPSERT", "ORG1", "SITE1", "u1", null, 1L, 1, it,
            SyncPayload.sha256Hex(it), SyncState.PENDING, 0, 0L, "", 0L, "", "", "", "", 1L, 1L)
    }

    @Test
    fun pushAcksReplaysAndRefusesStaleVersionThenOtherDevicePullsIt() {
        val customer = JSONObject().put("schema", "wolo-reference/customer/1").put("id", "c1")
            .put("organization_code", "ORG1").put("site_code", "SITE1").put("name", "Awa").put("customer_code", "C-1")
        val push = HttpsSyncPushTransport()
        // The first push of op-1 is stored and acknowledged.
        val first = push.push(deviceB, operation("op-1", "CUSTOMER", customer))
        assertTrue(first is SyncPushOutcome.Ack)
        // Same Idempotency-Key again: the server answers its first result, nothing is stored twice.
        val replay = push.push(deviceB, operation("op-1", "CUSTOMER", customer)) as SyncPushOutcome.Ack
        assertTrue(replay.serverResultJson.contains("\"replayed\":true"))
        // Another operation at the same version of the same entity is a conflict.
        assertEquals("HTTP_409", (push.push(deviceB, operation("op-2", "CUSTOMER", customer)) as SyncPushOutcome.Conflict).code)
        // LOCAL_ONLY entities never leave the device.
        assertEquals("PUSH_CONTRACT_REFUSED", (push.push(deviceB, operation("op-3", "HARDWARE_DEVICES", customer)) as SyncPushOutcome.ReviewRequired).code)

        val pull = HttpsSyncPullTransport()
        // A null cursor asks for changes from the start. Device A sees the single customer change
        // at sequence 1, version 1.
        val page = (pull.pull(deviceA, null, 50) as SyncPullOutcome.Page).value
        assertEquals(1, page.changes.size)
        val change = page.changes.single()
        assertEquals(listOf(1L, 1L, "CUSTOMER", "ORG1", "SITE1"), listOf(change.serverSequence, change.serverVersion, change.entityType, change.organizationId, change.siteId))
        assertEquals("Awa", JSONObject(change.payloadJson).getString("name"))
        // Pulling again from the returned cursor yields no further changes.
        assertEquals(0, (pull.pull(deviceA, page.nextCursor, 50) as SyncPullOutcome.Page).value.changes.size)
        // The pushing device does not get its own change back.
        assertEquals(0, (pull.pull(deviceB, null, 50) as SyncPullOutcome.Page).value.changes.size)
    }
}
