/*
 * Composable labels and a hint for the camera barcode scanner's buttons and prompts, with the text
 * in French. Most are RowScope lambdas, so they can go straight into Row-based content slots such
 * as Material3 button content.
 */
package com.lanvotro.lite.scanner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal val fallbackCameraScanButtonLabel: @Composable RowScope.() -> Unit = { Text("Scanner via caméra Android (secours)") }

/**
 * The framing hint is the only label that is not a RowScope lambda. It is drawn in white with 14
 * dp horizontal and 10 dp vertical padding.
 */
internal val framingHint: @Composable () -> Unit = { Text("Cadrez le code-barres dans le rectangle", modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = Color.White) }

internal val permissionCancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }

/**
 * This shows the same text as permissionCancelButtonLabel but is a separate value, so either label
 * can change without affecting the other.
 */
internal val scannerCancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }

internal val grantCameraButtonLabel: @Composable RowScope.() -> Unit = { Text("Autoriser la caméra") }

internal val retryPermissionButtonLabel: @Composable RowScope.() -> Unit = { Text("Réessayer l’autorisation") }

internal val cameraSettingsButtonLabel: @Composable RowScope.() -> Unit = { Text("Réglages caméra") }

internal val openCameraSettingsButtonLabel: @Composable RowScope.() -> Unit = { Text("Ouvrir les réglages caméra") }

internal val verifyPermissionButtonLabel: @Composable RowScope.() -> Unit = { Text("J’ai autorisé la caméra · Vérifier") }
