/*
 * Holds an HTTP status code, the response body text and an optional request id.
 */
package com.lanvotro.lite.online

data class ApiResponse(
    val statusCode: Int,
    val body: String,
    val requestId: String?,
)
