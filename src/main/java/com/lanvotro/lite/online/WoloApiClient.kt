/*
 * Sends JSON requests over HTTPS to the base URL supplied by the endpoint policy. get and postJson
 * both go through request, which builds the URL, sets headers, writes any body, then reads the
 * status and text into an ApiResponse. Each call opens a fresh connection and disconnects it when
 * done. HTTP error statuses are returned rather than thrown, while validation and transport
 * failures propagate as exceptions.
 */
package com.lanvotro.lite.online

import java.net.URL
import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

class WoloApiClient(
    private val endpointPolicy: ApiEndpointPolicy,
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000
) {
    fun get(
        path: String,
        bearerToken: String? = null,
        organizationId: String? = null,
        siteId: String? = null
    ): ApiResponse = request("GET", path, null, bearerToken, organizationId, siteId)

    fun postJson(
        path: String,
        body: JSONObject,
        bearerToken: String? = null,
        organizationId: String? = null,
        siteId: String? = null
    ): ApiResponse = request("POST", path, body.toString(), bearerToken, organizationId, siteId)

    private fun request(
        method: String,
        path: String,
        body: String?,
        bearerToken: String?,
        organizationId: String?,
        siteId: String?
    ): ApiResponse {
        // getOrThrow rethrows the policy's rejection, so an invalid base URL stops the call before
        // any connection is opened.
        val baseUrl = endpointPolicy.validateHttps(endpointPolicy.currentBaseUrl()).getOrThrow()
        val url = URL("${baseUrl.trimEnd('/')}/${path.trimStart('/')}")
        // Rechecks the scheme of the joined URL, independently of the policy check.
        require(url.protocol.equals("https", ignoreCase = true)) { "Transport non HTTPS refusé." }

        val connection = (url.openConnection() as HttpsURLConnection).apply {
            requestMethod = method
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            useCaches = false
            doInput = true
            // Redirects are not followed, so a 3xx response comes back as the status with its own
            // body.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-WOLO-Client", "WOLO-LITE-ANDROID")
            // A null or blank token, organization or site leaves its header out entirely.
            bearerToken?.takeIf(String::isNotBlank)?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
            organizationId?.takeIf(String::isNotBlank)?.let {
                setRequestProperty("X-WOLO-Organization", it)
            }
            siteId?.takeIf(String::isNotBlank)?.let {
                setRequestProperty("X-WOLO-Site", it)
            }
            // doOutput is set only when there is a body, so a GET never opens an output stream.
            body?.let {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            body?.let {
                connection.outputStream.use { output -> output.write(it.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Statuses 200–399 read the normal stream and all others read the error stream. That
            // stream may be null, in which case the body becomes an empty string.
            val stream = if (status in 200..399) connection.inputStream else connection.errorStream
            val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return ApiResponse(
                statusCode = status,
                body = responseBody,
                requestId = connection.getHeaderField("X-Request-ID")
            )
        } finally {
            connection.disconnect()
        }
    }
}
