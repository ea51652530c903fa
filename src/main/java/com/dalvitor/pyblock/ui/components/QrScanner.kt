@file:Suppress("DEPRECATION") // android.hardware.Camera: the one camera API on every supported level without CameraX

package com.dalvitor.pyblock.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.dalvitor.pyblock.R
import com.dalvitor.pyblock.ui.Haptics
import com.dalvitor.pyblock.ui.sha.Sha
import com.dalvitor.pyblock.ui.sha.ShaLine
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors

/**
 * A camera preview that reports the first QR code it reads through [onScanned], once. [onClose]
 * is the "✕". Without the camera (permission refused, no camera) it calls [onFailed] with the
 * reason when given, else shows the reason in place of the preview.
 */
@Composable
fun QrScanner(
    title: String,
    onScanned: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    onFailed: ((String) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val denied = stringResource(R.string.qr_camera_denied)
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    var failure by remember { mutableStateOf<String?>(null) }
    val fail: (String) -> Unit = { reason -> if (onFailed != null) onFailed(reason) else failure = reason }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        granted = ok
        if (!ok) fail(denied)
    }
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }

    Column(modifier.fillMaxWidth().background(Sha.bg).padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ShaLine(title.uppercase(), Sha.mono(12f, FontWeight.ExtraBold), Sha.hero, Modifier.weight(1f))
            Text("✕", Modifier.clickableNoRipple { Haptics.tap(); onClose() }.padding(8.dp), color = Sha.ppDim, style = Sha.mono(16f))
        }
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).padding(top = 8.dp).border(1.dp, Sha.pp, Sha.shape),
            contentAlignment = Alignment.Center,
        ) {
            val reason = failure
            when {
                reason != null -> Text(reason, Modifier.padding(16.dp), color = Sha.warn, style = Sha.mono(10f))
                granted -> CameraPreview(onScanned, fail)
            }
        }
    }
}

/** The live preview; each frame in turn goes to the decoder until one holds a QR code. */
@Composable
private fun CameraPreview(onScanned: (String) -> Unit, onFailed: (String) -> Unit) {
    val noCamera = stringResource(R.string.qr_camera_denied)
    val report by rememberUpdatedState(onScanned)
    val fail by rememberUpdatedState(onFailed)
    val session = remember { ScanSession() }
    DisposableEffect(Unit) { onDispose { session.close() } }
    AndroidView(
        factory = { c ->
            SurfaceView(c).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(h: SurfaceHolder) {
                        if (!session.open(h, { text -> Haptics.success(); report(text) })) fail(noCamera)
                    }
                    override fun surfaceChanged(h: SurfaceHolder, format: Int, w: Int, hh: Int) = Unit
                    override fun surfaceDestroyed(h: SurfaceHolder) = session.stop()
                })
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/** One camera, its frame loop and the decoder thread; reports at most one result. */
private class ScanSession {
    private var camera: Camera? = null
    private val decoder = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var done = false

    /** Opens the back camera on [holder]; false when there is none to open. */
    fun open(holder: SurfaceHolder, onText: (String) -> Unit): Boolean {
        if (camera != null || done) return true
        val cam = runCatching { Camera.open() }.getOrNull() ?: return false
        camera = cam
        return runCatching {
            cam.setDisplayOrientation(90)
            cam.parameters = cam.parameters.apply {
                if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in supportedFocusModes.orEmpty()) {
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                }
            }
            cam.setPreviewDisplay(holder)
            cam.startPreview()
            next(cam, onText)
        }.isSuccess.also { if (!it) stop() }
    }

    /** Asks for one frame; decoding runs off the main thread and asks for the next when it fails. */
    private fun next(cam: Camera, onText: (String) -> Unit) {
        if (done) return
        cam.setOneShotPreviewCallback { data, c ->
            val size = runCatching { c.parameters.previewSize }.getOrNull() ?: return@setOneShotPreviewCallback
            decoder.execute {
                val text = decodeQr(data, size.width, size.height)
                main.post {
                    if (done || camera !== cam) return@post
                    if (text != null) { done = true; onText(text) } else next(cam, onText)
                }
            }
        }
    }

    /** Releases the camera; a new surface may [open] it again. */
    fun stop() {
        camera?.let { runCatching { it.setOneShotPreviewCallback(null); it.stopPreview(); it.release() } }
        camera = null
    }

    /** Ends the session for good. */
    fun close() {
        done = true
        stop()
        decoder.shutdown()
    }
}

/** The text of a QR code in an NV21 preview frame ([width]×[height] luminance first), or null. */
internal fun decodeQr(nv21: ByteArray, width: Int, height: Int): String? = runCatching {
    val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
    QRCodeReader().decode(
        BinaryBitmap(HybridBinarizer(source)),
        mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true),
    ).text
}.getOrNull()
