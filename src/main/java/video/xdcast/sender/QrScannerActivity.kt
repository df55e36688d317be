/*
 * Shows a full-screen camera preview under a dimmed overlay with corner guides, decodes QR codes
 * from preview frames, and returns the first decoded text to the caller as an activity result with
 * the extra "qr_code". onCreate builds the views. The camera opens when the surface is created and
 * is released when the surface is destroyed. Each accepted frame is copied and handed to one
 * background thread, and decodingFrame lets only one frame be in flight while others are dropped.
 * isScanning flips to false once, on the first success, so only one result is delivered.
 */
package video.xdcast.sender

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.min

class QrScannerActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private lateinit var root: FrameLayout
    private lateinit var surfaceView: SurfaceView
    private lateinit var statusText: TextView
    private var camera: Camera? = null
    private var previewWidth = 0
    private var previewHeight = 0

    /**
     * Cleared only by the compareAndSet after a successful decode; from then on new frames and
     * queued work do nothing, so finish runs once.
     */
    private val isScanning = AtomicBoolean(true)
    /**
     * A single thread, so the shared reader, which is reset between attempts, is never used by two
     * decodes at once.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * True from the time a frame is accepted until its decode finishes; frames that arrive in
     * between are dropped, not queued.
     */
    private val decodingFrame = AtomicBoolean(false)
    /**
     * Incremented only for frames that get past the busy check, and used to pick every third of
     * them for a full-image scan.
     */
    private var frameCounter = 0
    /**
     * Limited to QR_CODE with TRY_HARDER, which trades decode speed for a more thorough search of
     * each image.
     */
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.CHARACTER_SET to "UTF-8"
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Children stack in the order they are added: preview, then overlay, then status text on
        // top.
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        surfaceView = SurfaceView(this).apply {
            holder.addCallback(this@QrScannerActivity)
            setOnClickListener {
                triggerAutoFocus()
            }
        }
        root.addView(
            surfaceView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        )

        val overlay = object : View(this) {
            private val dim = Paint().apply { color = Color.argb(115, 0, 0, 0) }
            private val guide = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(186, 255, 114)
                style = Paint.Style.STROKE
                strokeWidth = 9f
                strokeCap = Paint.Cap.ROUND
            }

            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                // The guide square is 66% of the shorter view side, centred. For a 1080x1920 view,
                // side is 712.8, left is 183.6 and top is 603.6. The four rects dim everything
                // outside the square and leave the inside clear.
                val side = min(width, height) * 0.66f
                val left = (width - side) / 2f
                val top = (height - side) / 2f
                val right = left + side
                val bottom = top + side

                canvas.drawRect(0f, 0f, width.toFloat(), top, dim)
                canvas.drawRect(0f, bottom, width.toFloat(), height.toFloat(), dim)
                canvas.drawRect(0f, top, left, bottom, dim)
                canvas.drawRect(right, top, width.toFloat(), bottom, dim)

                // Each corner arm is 14% of the side, about 99.8 px in the example above; each
                // corner is drawn as two lines meeting at that corner.
                val corner = side * 0.14f
                canvas.drawLine(left, top, left + corner, top, guide)
                canvas.drawLine(left, top, left, top + corner, guide)
                canvas.drawLine(right - corner, top, right, top, guide)
                canvas.drawLine(right, top, right, top + corner, guide)
                canvas.drawLine(left, bottom - corner, left, bottom, guide)
                canvas.drawLine(left, bottom, left + corner, bottom, guide)
                canvas.drawLine(right - corner, bottom, right, bottom, guide)
                canvas.drawLine(right, bottom - corner, right, bottom, guide)
            }
        }
        root.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        statusText = TextView(this).apply {
            text = "Align QR code inside frame · Tap screen to focus"
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.argb(200, 14, 19, 28))
                cornerRadius = 24f
            }
            setPadding(36, 24, 36, 24)
        }
        root.addView(
            statusText,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            ).apply {
                bottomMargin = 72
                leftMargin = 32
                rightMargin = 32
            }
        )
        setContentView(root)
    }

    /**
     * The focus callback result is ignored, but a continuous mode stays locked after autoFocus, so
     * the callback cancels it to resume refocusing. When camera is null nothing is called, and any
     * exception from autoFocus is swallowed.
     */
    private fun triggerAutoFocus() {
        try {
            camera?.autoFocus { _, focused ->
                if (focused.parameters.focusMode in listOf(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    focused.cancelAutoFocus()
                }
            }
        } catch (e: Exception) {
            // Ignore focus failures
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            val openedCamera = Camera.open()
            camera = openedCamera
            openedCamera.apply {
                // Rotates only what is shown, for portrait; frames passed to onPreviewFrame stay
                // in sensor orientation.
                setDisplayOrientation(90)
                val params = parameters

                // Picks the supported size within 720..1920 by 480..1200 closest to 1280x720 by
                // summed difference. For example, 1280x960 scores 240 and 1920x1080 scores 1000,
                // so 1280x960 wins. If none fits, the largest area is used; if the list is null,
                // the current size is kept.
                val preferredSize = params.supportedPreviewSizes?.filter {
                    it.width in 720..1920 && it.height in 480..1200
                }?.minByOrNull { size ->
                    abs(size.width - 1280) + abs(size.height - 720)
                } ?: params.supportedPreviewSizes?.maxByOrNull { it.width * it.height }

                preferredSize?.let {
                    params.setPreviewSize(it.width, it.height)
                    previewWidth = it.width
                    previewHeight = it.height
                } ?: run {
                    previewWidth = params.previewSize.width
                    previewHeight = params.previewSize.height
                }

                // PlanarYUVLuminanceSource reads the first width*height bytes as luminance, which
                // matches NV21 layout.
                if (params.supportedPreviewFormats?.contains(ImageFormat.NV21) == true) {
                    params.previewFormat = ImageFormat.NV21
                }

                // Continuous modes refocus on their own; FOCUS_MODE_AUTO focuses only when
                // autoFocus is called, as on a tap.
                val focusModes = params.supportedFocusModes
                if (focusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) == true) {
                    params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                } else if (focusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                    params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                } else if (focusModes?.contains(Camera.Parameters.FOCUS_MODE_AUTO) == true) {
                    params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                }
                // Changes made to params take effect only once they are assigned back to the
                // camera.
                parameters = params

                // Posted so root has been measured first. targetRatio is preview height over
                // width, which matches portrait width over height after the 90° rotation. For a
                // 1280x720 preview, the ratio is 0.5625. On a 1080x2340 root, the height would be
                // 1920 < 2340, so the view becomes 1316x2340: centred, it overflows sideways and
                // fills the screen without stretching.
                root.post {
                    if (previewWidth > 0 && previewHeight > 0 && root.width > 0 && root.height > 0) {
                        val targetRatio = previewHeight.toFloat() / previewWidth.toFloat()
                        var width = root.width
                        var height = (width / targetRatio).toInt()
                        val lp = surfaceView.layoutParams as FrameLayout.LayoutParams
                        if (height < root.height) {
                            height = root.height
                            width = (height * targetRatio).toInt()
                        } else {
                            width = root.width
                            height = (width / targetRatio).toInt()
                        }
                        lp.width = width
                        lp.height = height
                        lp.gravity = Gravity.CENTER
                        surfaceView.layoutParams = lp
                    }
                }

                // The display and callback are set before startPreview, so frames reach
                // onPreviewFrame from the first one.
                setPreviewDisplay(holder)
                setPreviewCallback(this@QrScannerActivity)
                startPreview()
            }
        } catch (e: Exception) {
            // statusText is set in onCreate, which runs before the surface exists, so it is
            // initialized here.
            statusText.text = "Camera error: ${e.message}"
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * The callback is removed before stopping and releasing, so no frame arrives for a released
     * camera. camera is nulled even if cleanup throws.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        try {
            camera?.setPreviewCallback(null)
            camera?.stopPreview()
            camera?.release()
        } catch (e: Exception) {
            // Ignore cleanup failures
        }
        camera = null
    }

    /**
     * Tries HybridBinarizer first, then GlobalHistogramBinarizer on the same luminance if that
     * throws, and returns null when both fail. The reset calls clear state that decodeWithState
     * keeps, between attempts and after every call.
     */
    private fun tryDecode(luminance: LuminanceSource): Result? {
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(luminance)))
        } catch (_: Exception) {
            try {
                reader.reset()
                reader.decodeWithState(BinaryBitmap(GlobalHistogramBinarizer(luminance)))
            } catch (_: Exception) {
                null
            }
        } finally {
            reader.reset()
        }
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera) {
        // Width and height are checked because they stay 0 until surfaceCreated has chosen a
        // preview size.
        if (isScanning.get() && data != null && previewWidth > 0 && previewHeight > 0) {
            if (!decodingFrame.compareAndSet(false, true)) {
                return
            }

            // Size and counter are captured on this thread so the worker does not read fields that
            // surfaceCreated writes. The frame data is copied so the worker has its own array.
            val frameWidth = previewWidth
            val frameHeight = previewHeight
            val currentFrame = frameCounter++
            val frameData = data.copyOf()

            executor.execute {
                try {
                    if (!isScanning.get()) {
                        return@execute
                    }

                    // The crop is a centred square of 72% of the shorter frame side, at least 240.
                    // For example, 1280x720 gives side 518, left 381 and top 101.
                    val side = (min(frameWidth, frameHeight) * 0.72f).toInt().coerceAtLeast(240)
                    val left = ((frameWidth - side) / 2).coerceAtLeast(0)
                    val top = ((frameHeight - side) / 2).coerceAtLeast(0)
                    val centerFrame = PlanarYUVLuminanceSource(
                        frameData,
                        frameWidth,
                        frameHeight,
                        left,
                        top,
                        side,
                        side,
                        false
                    )
                    // Every third frame also scans the full image when the center crop fails
                    val result = tryDecode(centerFrame) ?: if (currentFrame % 3 == 0) {
                        // The full frame is scanned only when the crop fails and the counter is
                        // divisible by 3, for example accepted frames 0, 3 and 6.
                        val fullFrame = PlanarYUVLuminanceSource(
                            frameData,
                            frameWidth,
                            frameHeight,
                            0,
                            0,
                            frameWidth,
                            frameHeight,
                            false
                        )
                        tryDecode(fullFrame)
                    } else {
                        null
                    }

                    // The compareAndSet makes this the only path that posts a result, and it
                    // closes the gate for later frames.
                    if (result != null && isScanning.compareAndSet(true, false)) {
                        runOnUiThread {
                            val intent = Intent().apply {
                                putExtra("qr_code", result.text)
                            }
                            // The caller reads the decoded text from the "qr_code" extra.
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                    }
                } catch (_: Exception) {
                    // Ignore frame decode errors
                } finally {
                    // Runs in finally, so a throw or an early return still lets the next frame
                    // through.
                    decodingFrame.set(false)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the worker thread; a decode still running is interrupted and queued work is
        // discarded.
        executor.shutdownNow()
    }
}
