/*
 * Fetches one page of server changes over HTTPS. pull sends a GET with the cursor, the limit, a
 * bearer token and organization/site headers, then maps the HTTP status to a SyncPullOutcome; only
 * a 2xx body reaches parsePage. parsePage accepts two JSON shapes: an "items" array, where scope
 * comes from config and every change is an UPSERT, or a "changes" array, where scope and change
 * type are read per item with config fallbacks. The connection is disconnected in finally, and an
 * IOException becomes Retry.
 */
package com.lanvotro.lite.sync

import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * Client HTTPS du protocole pull: transforme la réponse serveur en page de changements.
 */
class HttpsSyncPullTransport : SyncPullTransport {
    override fun pull(
        config: SyncRuntimeConfig,
        cursor: String?,
        limit: Int,
    ): SyncPullOutcome {
        require(config.isReady) { "Configuration sync incomplète ou non HTTPS." }
        // A null or blank cursor is sent as "0". Other values are form-encoded, so "a b" becomes
        // "a+b".
        val encodedCursor = URLEncoder.encode(cursor.orEmpty().ifBlank { "0" }, Charsets.UTF_8.name())
        val endpoint = URL("${config.baseUrl.trimEnd('/')}/sync/pull?cursor=$encodedCursor&limit=$limit")
        // Rejects a base URL with any scheme other than https before a connection is opened. This
        // throws IllegalArgumentException rather than returning an outcome.
        require(endpoint.protocol.equals("https", ignoreCase = true)) { "Le transport WOLO interdit le cleartext." }
        val connection = (endpoint.openConnection() as HttpsURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
            // Redirects are not followed, so a 3xx status falls through to the final
            // ReviewRequired branch.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer ${config.accessToken}")
            setRequestProperty("X-WOLO-Organization", config.organizationId)
            setRequestProperty("X-WOLO-Site", config.siteId)
        }

        return try {
            val status = connection.responseCode
            // 2xx and 3xx statuses read the input stream, and the rest read the error stream. A
            // null error stream yields an empty body.
            val body = (if (status in 200..399) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                .orEmpty()
            when {
                // JSONException from parsePage is not an IOException, so a malformed 2xx body
                // propagates out of pull.
                status in 200..299 -> SyncPullOutcome.Page(parsePage(body, config, limit))
                status == 401 || status == 403 -> SyncPullOutcome.ReviewRequired(
                    "HTTP_$status",
                    "Authentification ou autorisation requise.",
                )
                // 408, 425, 429 and every status of 500 or more can be retried. For example, 503
                // gives Retry("HTTP_503").
                status == 408 || status == 425 || status == 429 || status >= 500 -> SyncPullOutcome.Retry(
                    "HTTP_$status",
                    "Réponse serveur pull temporairement réessayable.",
                )
                else -> SyncPullOutcome.ReviewRequired(
                    "HTTP_$status",
                    "Réponse serveur pull non réessayable automatiquement.",
                )
            }
        } catch (exception: IOException) {
            // Without an exception message, the class's simple name is used instead, such as
            // SocketTimeoutException.
            SyncPullOutcome.Retry(
                code = "NETWORK_IO",
                message = exception.message ?: exception::class.java.simpleName,
            )
        } finally {
            connection.disconnect()
        }
    }

    internal fun parsePage(
        body: String,
        config: SyncRuntimeConfig,
        requestedLimit: Int,
    ): SyncPullPage {
        val root = JSONObject(body)
        val items = root.optJSONArray("items")
        // In the items shape, "cursor" and "version" are required through getLong. Missing keys
        // throw.
        if (items != null) {
            val changes = buildList {
                repeat(items.length()) { index ->
                    val item = items.getJSONObject(index)
                    // The payload is the serialized object if "payload" is a JSON object,
                    // otherwise its string value, and "{}" when it is absent.
                    add(
                        SyncPullChange(
                            serverSequence = item.getLong("cursor"),
                            entityType = item.getString("entity_type"),
                            entityId = item.getString("entity_id"),
                            organizationId = config.organizationId,
                            siteId = config.siteId,
                            serverVersion = item.getLong("version"),
                            changeType = "UPSERT",
                            payloadJson = item.optJSONObject("payload")?.toString()
                                ?: item.optString("payload", "{}"),
                        ),
                    )
                }
            }
            // next_cursor of any JSON type is stringified. An absent or blank value becomes "0",
            // which matches the first-pull cursor.
            val nextCursor = root.opt("next_cursor")?.toString().orEmpty().ifBlank { "0" }
            return SyncPullPage(
                nextCursor = nextCursor,
                hasMore = root.optBoolean("has_more", items.length() >= requestedLimit),
                resetRequired = root.optBoolean("reset_required", false),
                changes = changes,
            )
        }

        // A body with neither array yields an empty page.
        val changes = root.optJSONArray("changes") ?: JSONArray()
        val parsed = buildList {
            repeat(changes.length()) { index ->
                val item = changes.getJSONObject(index)
                // Here serverSequence and serverVersion come from "server_sequence" and
                // "server_version". Organization, site and change type fall back to config and
                // "UPSERT".
                add(
                    SyncPullChange(
                        serverSequence = item.getLong("server_sequence"),
                        entityType = item.getString("entity_type"),
                        entityId = item.getString("entity_id"),
                        organizationId = item.optString("organization_id", config.organizationId),
                        siteId = item.optString("site_id", config.siteId),
                        serverVersion = item.getLong("server_version"),
                        changeType = item.optString("change_type", "UPSERT"),
                        payloadJson = item.optJSONObject("payload")?.toString()
                            ?: item.optString("payload", "{}"),
                    ),
                )
            }
        }
        // Unlike the items shape, a missing next_cursor stays "" and has_more defaults to false. A
        // later pull sends "" as "0".
        return SyncPullPage(
            nextCursor = root.optString("next_cursor", ""),
            hasMore = root.optBoolean("has_more", false),
            resetRequired = root.optBoolean("reset_required", false),
            changes = parsed,
        )
    }
}
