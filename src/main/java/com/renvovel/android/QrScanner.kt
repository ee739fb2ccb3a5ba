/*
 * Shows a live camera preview and decodes QR codes from its frames with zxing, handing the first
 * decoded text to the caller on the main thread. The camera permission is checked once and then
 * updated by the permission launcher. Once it is granted, a DisposableEffect opens the legacy
 * Camera, installs the frame callback and tears everything down on disposal. A TextureView hosted
 * in AndroidView starts the preview once its surface exists.
 */
package com.renvovel.android

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Сканер QR-кода доступа: просит разрешение на камеру, разбирает кадры превью zxing'ом и
 * отдаёт первый распознанный текст в [onCode].
 */
@Suppress("DEPRECATION")
@Composable
fun QrScanner(onCode: (String) -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    var granted by remember {
        // Permission is read only on first composition; after that only the launcher result
        // changes it.
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // rememberUpdatedState lets the frame callback, installed once, still call the latest onCode
    // passed in.
    val deliver by rememberUpdatedState(onCode)
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Наведите камеру на QR-код доступа", color = Brand.ink)
        if (granted) {
            // The camera is kept in state so the TextureView listener, created separately, can
            // find the opened camera.
            var camera by remember { mutableStateOf<Camera?>(null) }
            DisposableEffect(Unit) {
                // If the camera fails to open, cam is null. No callback is installed and the
                // preview never starts.
                val cam = runCatching { Camera.open() }.getOrNull()
                camera = cam
                val main = Handler(Looper.getMainLooper())
                // The done flag stops decoding after the first hit, so a code still in view is not
                // delivered twice.
                var done = false
                cam?.setPreviewCallback { data, c ->
                    if (done || data == null) return@setPreviewCallback
                    // The preview size is read from the camera parameters on every frame.
                    val size = c.parameters.previewSize
                    val text = decodeQr(data, size.width, size.height) ?: return@setPreviewCallback
                    done = true
                    main.post { deliver(text) }
                }
                // On disposal the callback is removed before the preview stops and the camera is
                // released, so no frame reaches a released camera.
                onDispose {
                    cam?.setPreviewCallback(null)
                    runCatching { cam?.stopPreview() }
                    cam?.release()
                }
            }
            AndroidView(
                factory = { c ->
                    TextureView(c).apply {
                        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                                // A null camera or any failure while attaching the texture leaves
                                // the preview blank, with no error shown.
                                camera?.let { runCatching { it.setPreviewTexture(st); it.startPreview() } }
                            }
                            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                            // Returning true tells the TextureView it may release the
                            // SurfaceTexture itself.
                            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean = true
                            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            )
        } else {
            Button(onClick = { ask.launch(Manifest.permission.CAMERA) }, content = ComposableSingletonsQrScannerKt.allowCameraLabel)
        }
        OutlinedButton(onClick = onClose, content = ComposableSingletonsQrScannerKt.closeLabel)
    }
}

/** Кадр NV21 (яркость — первые width*height байт) → текст QR или null. */
internal fun decodeQr(nv21: ByteArray, width: Int, height: Int): String? = runCatching {
    // Only the luminance plane is read, with the full frame as the crop and no mirroring. A
    // 640x480 frame uses its first 307200 bytes.
    val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
    // Any zxing failure, such as no code found in the frame, becomes null through runCatching.
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
}.getOrNull()
