/*
 * A written activation request: its file name, JSON text and absolute path.
 */
package com.lanvotro.lite.license

data class ActivationRequestArtifact(
    val fileName: String,
    val json: String,
    val internalPath: String
)
