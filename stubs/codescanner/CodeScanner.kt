/*
 * Stand-in for the code-scanner library (com.budiyev.android:code-scanner), which no registry
 * here serves: only the members ScanQrFragment uses. Preview frames of android.hardware.Camera are
 * decoded with ZXing; a found code goes to decodeCallback, after which frames are ignored until
 * startPreview is called again.
 */
package com.budiyev.android.codescanner

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

/**
 * A caller sets decodeCallback, calls startPreview, and must call releaseResources to stop the
 * preview and free the camera.
 */
fun interface DecodeCallback {
    fun onDecoded(result: Result)
}

/**
 * Unlike the library's view, this one is an empty FrameLayout that shows no camera preview or
 * viewfinder.
 */
class CodeScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)

@Suppress("DEPRECATION")
class CodeScanner(context: Context, view: CodeScannerView) {
    var decodeCallback: DecodeCallback? = null
    private var camera: Camera? = null
    private val reader = MultiFormatReader()

    fun startPreview() {
        val opened = camera ?: Camera.open()?.also { camera = it } ?: return
        opened.setPreviewCallback { data, _ -> decode(opened, data) }
        opened.startPreview()
    }

    fun releaseResources() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    private fun decode(camera: Camera, data: ByteArray) {
        val size = camera.parameters.previewSize
        // The first width * height bytes of an NV21 frame are its luminance.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val result = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: NotFoundException) {
            return
        }
        camera.setPreviewCallback(null)
        decodeCallback?.onDecoded(result)
    }
}
