/*
 * Shows a full-screen camera scanner that reads one barcode and hands it back.
 * BarcodeCameraScanner first checks the CAMERA permission through a dialog driven by
 * PermissionStep. Once the permission is granted, it hosts CameraPreview, which opens the legacy
 * Camera API and passes each preview frame to decodeFrame. decodeFrame, and decodeBitmap for the
 * photo fallback, both end in decode, which runs zxing's MultiFormatReader. Frames keep arriving
 * after a hit, so deliver limits the result to a single onCode call.
 */
package com.lanvotro.lite.scanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Camera
import android.net.Uri
import android.provider.Settings
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * ASK comes before any refusal, DENIED follows a refusal, and SETTINGS follows sending the user to
 * the app's settings page.
 */
private enum class PermissionStep { ASK, DENIED, SETTINGS }

/**
 * The sale's camera scanner. Without the CAMERA permission it shows the permission flow (grant;
 * once refused: retry or the app's settings; back from the settings: check again). With it, the
 * back camera's preview and the framing rectangle; every preview frame is decoded (zxing) and the
 * first code read goes to onCode. The fallback takes one photo with the Android camera app and
 * decodes it.
 */
@Composable
fun BarcodeCameraScanner(onCode: (String) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    // This asks the system each time it is called; it is used both for the first state and for the
    // verify button.
    fun cameraGranted() = context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    // remember evaluates this once. A permission granted in the settings takes effect only after
    // the verify button calls cameraGranted again.
    var granted by remember { mutableStateOf(cameraGranted()) }
    var step by remember { mutableStateOf(PermissionStep.ASK) }
    // read latches to true at the first code, so later frames and photos are dropped.
    var read by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    fun deliver(code: String) {
        if (!read) {
            read = true
            onCode(code)
        }
    }
    // A refusal moves ASK to DENIED and leaves DENIED or SETTINGS as they are. A grant sets
    // granted, which replaces the dialog with the scanner.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted = ok
        if (!ok && step == PermissionStep.ASK) step = PermissionStep.DENIED
    }
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val code = bitmap?.let(::decodeBitmap)
        // A null bitmap, when no photo was taken, changes nothing. A photo with no readable code
        // shows a message instead.
        if (code != null) deliver(code) else if (bitmap != null) message = "Aucun code-barres lu"
    }
    fun openSettings() {
        // FLAG_ACTIVITY_NEW_TASK lets the start work even when the context is not an Activity.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // The settings screen returns no result, so the dialog moves to SETTINGS and offers a
        // button to check the permission again.
        step = PermissionStep.SETTINGS
    }

    if (!granted) {
        AlertDialog(
            onDismissRequest = onCancel,
            text = { Text(if (step == PermissionStep.ASK) "Le scanner lit les codes-barres avec la caméra." else "L’accès à la caméra est refusé.") },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    when (step) {
                        PermissionStep.ASK -> TextButton(onClick = { permission.launch(Manifest.permission.CAMERA) }, content = grantCameraButtonLabel)
                        PermissionStep.DENIED -> {
                            TextButton(onClick = { permission.launch(Manifest.permission.CAMERA) }, content = retryPermissionButtonLabel)
                            TextButton(onClick = ::openSettings, content = cameraSettingsButtonLabel)
                        }
                        PermissionStep.SETTINGS -> {
                            TextButton(onClick = ::openSettings, content = openCameraSettingsButtonLabel)
                            TextButton(onClick = { granted = cameraGranted() }, content = verifyPermissionButtonLabel)
                        }
                    }
                }
            },
            dismissButton = { TextButton(onClick = onCancel, content = permissionCancelButtonLabel) },
        )
        // Returning here means CameraPreview, and so Camera.open, is never reached without the
        // permission.
        return
    }

    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Every frame is decoded, even after a code has been read; deliver throws away the
            // later results.
            CameraPreview({ data, width, height -> decodeFrame(data, width, height)?.let(::deliver) }, Modifier.fillMaxSize())
            // The rectangle is only drawn; decoding always uses the whole frame.
            Box(Modifier.align(Alignment.Center).fillMaxWidth(0.8f).height(160.dp).border(2.dp, Color.White, RoundedCornerShape(8.dp)))
            Column(Modifier.align(Alignment.TopCenter).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                framingHint()
                message?.let { Text(it, color = Color.White) }
            }
            Row(Modifier.align(Alignment.BottomCenter).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onCancel, content = scannerCancelButtonLabel)
                // The message is cleared before each new attempt. runCatching catches a launch
                // failure, for example when no camera app exists, and leaves the scanner open.
                Button(onClick = { message = null; runCatching { photo.launch(null) } }, content = fallbackCameraScanButtonLabel)
            }
        }
    }
}

/**
 * The back camera's preview in a SurfaceView; each preview frame (NV21) goes to onFrame with its
 * size. The camera is released when the preview leaves the screen.
 */
@Composable
private fun CameraPreview(onFrame: (ByteArray, Int, Int) -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    // remember keeps one SurfaceView across recompositions, so the DisposableEffect keyed on it
    // runs once for the life of the preview.
    val view = remember { SurfaceView(context) }
    // The preview callback is installed only once, so rememberUpdatedState makes it call the
    // latest onFrame given by recomposition.
    val frameHandler by rememberUpdatedState(onFrame)
    DisposableEffect(view) {
        // A failure to open the camera, for example when it is in use, leaves camera null. The
        // preview then stays black and no frames arrive.
        val camera = runCatching { Camera.open() }.getOrNull()
        val surface = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                camera?.run {
                    // The orientation and display surface are set before startPreview.
                    setDisplayOrientation(displayOrientation(view.display?.rotation ?: 0))
                    setPreviewDisplay(holder)
                    startPreview()
                }
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Only the preview stops here; releasing the camera is left to onDispose.
                camera?.stopPreview()
            }
        }
        if (camera != null) {
            // The preview size is read once, and every frame is passed on with these dimensions.
            val size = camera.parameters.previewSize
            camera.setPreviewCallback { data, _ -> frameHandler(data, size.width, size.height) }
            view.holder.addCallback(surface)
            // If the surface already exists, the newly added callback would miss surfaceCreated,
            // so it is called directly.
            if (view.holder.surface?.isValid == true) surface.surfaceCreated(view.holder)
        }
        onDispose {
            // The frame callback is cleared before stopPreview and release, so no frame reaches
            // decoding after the camera is gone.
            view.holder.removeCallback(surface)
            camera?.run {
                setPreviewCallback(null)
                stopPreview()
                release()
            }
        }
    }
    AndroidView({ view }, modifier)
}

/** The preview's rotation for the back camera (0) on a display turned by rotation (Surface.ROTATION_*). */
private fun displayOrientation(rotation: Int): Int {
    // Camera 0 is taken as the back camera, and 90 is used when its info cannot be read. Examples:
    // a sensor at 90 with rotation 1 gives (90-90+360)%360 = 0, and with rotation 0 it gives 90.
    val sensor = runCatching { Camera.CameraInfo().also { Camera.getCameraInfo(0, it) }.orientation }.getOrDefault(90)
    return (sensor - rotation * 90 + 360) % 360
}

/**
 * Every call uses a new reader with TRY_HARDER. Any decode exception, including no code found,
 * becomes null.
 */
private fun decode(source: LuminanceSource): String? =
    runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text }.getOrNull()

/** A preview frame (NV21, its luminance first), as the sensor gives it or turned a quarter (portrait). */
private fun decodeFrame(data: ByteArray, width: Int, height: Int): String? =
    decode(PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))
        ?: decode(PlanarYUVLuminanceSource(ByteArray(width * height) { data[(height - 1 - it % height) * width + it / height] }, height, width, 0, 0, height, width, false))

private fun decodeBitmap(bitmap: Bitmap): String? {
    // The ARGB pixels are copied row by row, with the stride equal to the width, as
    // RGBLuminanceSource expects.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
}
