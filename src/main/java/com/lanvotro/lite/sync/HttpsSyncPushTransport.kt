/*
 * Sends one outbox operation as a POST to /sync/push. push returns ReviewRequired without any
 * network call when the operation's scope differs from config or when buildEnvelope rejects it.
 * Otherwise it writes the envelope and maps the status to Ack, Conflict, ReviewRequired or Retry,
 * each carrying the response body except the network-failure Retry. The operation id appears both
 * as the Idempotency-Key header and as the item's idempotency_key.
 */
package com.lanvotro.lite.sync

import com.lanvotro.lite.data.SyncOutboxOperationEntity
import com.lanvotro.lite.sync.conflict.GlobalConflictMap
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

/** Construit et envoie la requête HTTPS push. */
class HttpsSyncPushTransport : SyncPushTransport {
    override fun push(
        config: SyncRuntimeConfig,
        operation: SyncOutboxOperationEntity,
    ): SyncPushOutcome {
        require(config.isReady) { "Configuration sync incomplète ou non HTTPS." }
        // Scope is compared before any envelope or connection is built, so a foreign operation
        // never leaves the device.
        if (operation.organizationId != config.organizationId ||
            operation.siteId != config.siteId
        ) {
            return SyncPushOutcome.ReviewRequired("SCOPE_MISMATCH", "L'opération locale appartient à un autre scope.")
        }
        // Only IllegalArgumentException, such as the require failures in buildEnvelope, becomes
        // PUSH_CONTRACT_REFUSED carrying the message.
        val envelope = try { buildEnvelope(config, operation) } catch (e: IllegalArgumentException) {
            return SyncPushOutcome.ReviewRequired("PUSH_CONTRACT_REFUSED", e.message ?: "Contrat push refusé.")
        }
        val endpoint = URL("${config.baseUrl.trimEnd('/')}/sync/push")
        require(endpoint.protocol.equals("https", ignoreCase = true)) { "Le transport WOLO interdit le cleartext." }
        val connection = (endpoint.openConnection() as HttpsURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = false
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer ${config.accessToken}")
            setRequestProperty("X-WOLO-Organization", config.organizationId)
            setRequestProperty("X-WOLO-Site", config.siteId)
            setRequestProperty("Idempotency-Key", operation.operationId)
            setRequestProperty("X-WOLO-Operation-Id", operation.operationId)
            // The stored payload hash is sent as-is and is not recomputed from the envelope.
            setRequestProperty("X-WOLO-Payload-SHA256", operation.payloadSha256)
        }
        return try {
            // The body must be written before responseCode is read, because reading the status
            // completes the request.
            connection.outputStream.use { it.write(envelope.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val body = readBody(connection)
            when {
                status in 200..299 -> SyncPushOutcome.Ack(body)
                // 409 is checked before the generic branches, so conflicts get their own outcome
                // carrying the server body.
                status == 409 -> SyncPushOutcome.Conflict("HTTP_409", "Conflit serveur.", body)
                status == 401 || status == 403 -> SyncPushOutcome.ReviewRequired("HTTP_$status", "Authentification ou autorisation requise.", body)
                status == 408 || status == 425 || status == 429 || status >= 500 -> SyncPushOutcome.Retry("HTTP_$status", "Réponse serveur temporairement réessayable.", body)
                else -> SyncPushOutcome.ReviewRequired("HTTP_$status", "Réponse serveur non réessayable automatiquement.", body)
            }
        } catch (exception: IOException) {
            SyncPushOutcome.Retry("NETWORK_IO", exception.message ?: exception::class.java.simpleName)
        } finally { connection.disconnect() }
    }

    /**
     * responseCode is read again here. HttpURLConnection keeps the status from the first read.
     */
    private fun readBody(connection: HttpURLConnection): String = (if (connection.responseCode in 200..399) connection.inputStream else connection.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()


    internal fun buildEnvelope(config: SyncRuntimeConfig, operation: SyncOutboxOperationEntity): JSONObject {
        val conflictClass = GlobalConflictMap.requireClass(operation.entityType).name
        // Entities whose conflict class is LOCAL_ONLY or SERVER_AUTHORITY are refused by name.
        require(conflictClass != "LOCAL_ONLY") { "Une entité LOCAL_ONLY ne peut pas être poussée." }
        require(conflictClass != "SERVER_AUTHORITY") { "Une entité SERVER_AUTHORITY ne peut pas être poussée." }
        val payload = JSONObject(operation.payloadJson)
        // The version is the payload's "generation", else baseVersion + 1, else 1, and is clamped
        // to at least 1. For example, baseVersion 4 with no generation gives 5, and generation -3
        // gives 1.
        val version = payload.optLong("generation", operation.baseVersion?.plus(1) ?: 1L).coerceAtLeast(1L)
        // The envelope holds config's scope and a single-element "items" array with the parsed
        // payload embedded as a JSON object.
        return JSONObject().put("organization_id", config.organizationId).put("site_id", config.siteId).put("items", JSONArray().put(JSONObject().put("entity_type", operation.entityType).put("entity_id", operation.entityId).put("conflict_class", conflictClass).put("version", version).put("idempotency_key", operation.operationId).put("payload", payload)))
    }
}
