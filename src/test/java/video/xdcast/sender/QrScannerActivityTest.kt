/*
 * Runs QrScannerActivity under Robolectric and checks the screen it builds, how it sets up
 * ShadowCamera, what it returns and how it cleans up. Most tests use startCamera. It writes camera
 * 0's supported settings first, then launches the activity and fires surfaceCreated so the
 * activity opens the camera with those settings in place. Frames are 640x480 NV21 buffers whose
 * luminance plane is drawn from a ZXing QR matrix. showFrame hands them over and then waits for
 * the worker and the main looper. Results are read from the shadow activity's result code and
 * intent.
 */
package video.xdcast.sender

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.hardware.Camera.Parameters.FOCUS_MODE_AUTO
import android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
import android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceView
import android.widget.FrameLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ExecutorService
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class QrScannerActivityTest {

    /**
     * Every synthetic frame has this size; the fallback test shows 640x480 is also the size frames
     * are read at when the camera lists no sizes.
     */
    private val width = 640
    private val height = 480

    private fun launch() = Robolectric.buildActivity(QrScannerActivity::class.java).setup()

    /** Sets what camera 0 supports before the activity opens it, then creates the preview surface. */
    private fun startCamera(configure: Camera.Parameters.() -> Unit = {}): QrScannerActivity {
        // ShadowCamera keeps each camera's parameters in a static map that no resetter clears.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(ShadowCamera::class.java, "cameraParameters").clear()
        // The configure block edits the parameters read back from the shadow and never calls
        // setParameters, so it relies on those edits staying in the shadow's map; release frees
        // the camera before the activity opens one.
        Camera.open(0).apply { parameters.configure() }.release()
        // surfaceCreated is what makes the activity open and configure the camera, so settings are
        // only asserted after this.
        return launch().get().apply { surface { surfaceCreated(it) } }
    }

    /** A 640x480 frame, white but for a QR code of [size] px at ([left], [top]). */
    private fun codeFrame(text: String, left: Int, top: Int, size: Int): ByteArray {
        // The matrix is size by size and includes ZXing's default quiet zone, so the white margin
        // is inside the 130 or 300 px square.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Dark modules get luminance 0 and all else 255; the matrix is only indexed when both
        // offsets fall inside the square.
        return nv21Frame(width, height) { x, y ->
            if (x - left in 0 until size && y - top in 0 until size && code[x - left, y - top]) 0 else 255
        }
    }

    /**
     * (640 - 300) / 2 = 170 and (480 - 300) / 2 = 90 centre the 300 px code.
     */
    private fun centredCode(text: String) = codeFrame(text, (width - 300) / 2, (height - 300) / 2, 300)
    private val blankFrame get() = nv21Frame(width, height) { _, _ -> 255 }

    /**
     * Fixes the child order the ScannerHost accessors rely on: preview at 0, overlay at 1, hint at
     * 2.
     */
    @Test
    fun screenStacksPreviewOverlayAndHintOnBlack() {
        val activity = launch().get()
        val screen = activity.screen
        assertEquals("video.xdcast.sender", RuntimeEnvironment.getApplication().packageName)
        assertEquals(Color.BLACK, (screen.background as ColorDrawable).color)
        assertEquals(3, screen.childCount)
        assertTrue(screen.getChildAt(0) is SurfaceView)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, activity.preview.layoutParams.width)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, activity.preview.layoutParams.height)
        assertEquals("Align QR code inside frame · Tap screen to focus", activity.hint.text.toString())
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (activity.hint.layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun overlayDimsAllButTheCentredSquareAndDrawsCornerGuides() {
        val overlay = launch().get().screen.getChildAt(1)
        // A fixed 1080x1920 layout gives the overlay known bounds, so drawn shapes can be checked
        // against exact coordinates.
        overlay.layout(0, 0, 1080, 1920)
        val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
        overlay.draw(canvas)
        val drawn = shadowOf(canvas)
        // The square is 66% of 1080: 712.8 wide, from (183.6, 603.6) to (896.4, 1316.4).
        val (l, t, r, b) = listOf(183.6f, 603.6f, 896.4f, 1316.4f)
        // The dims must come in the order top, bottom, left, right, and together they cover
        // everything but the square.
        val dims = (0 until drawn.rectPaintHistoryCount).map { drawn.getDrawnRect(it) }
        assertEquals(
            listOf(listOf(0f, 0f, 1080f, t), listOf(0f, b, 1080f, 1920f), listOf(0f, t, l, b), listOf(r, t, 1080f, b)).map(::tenths),
            dims.map { tenths(listOf(it.left, it.top, it.right, it.bottom)) }
        )
        // Alpha strictly between 0 and 255 means the dim is translucent, not opaque or invisible.
        assertTrue(dims.all { Color.alpha(it.paint.color) in 1..254 })
        val guides = (0 until drawn.linePaintHistoryCount).map { drawn.getDrawnLine(it) }
        // Per corner, exactly one horizontal and one vertical line touches it; 14% of 712.8 is
        // 99.792, checked as 99.8 within 0.1.
        assertEquals(8, guides.size)
        for ((x, y) in listOf(l to t, r to t, l to b, r to b)) {
            val corner = tenths(listOf(x, y))
            val arms = guides.filter { tenths(listOf(it.startX, it.startY)) == corner || tenths(listOf(it.stopX, it.stopY)) == corner }
            assertEquals(1, arms.count { it.startY == it.stopY })
            assertEquals(1, arms.count { it.startX == it.stopX })
            // Each arm is 14% of the side and runs along the square's edge.
            arms.forEach { assertEquals(99.8f, abs(it.stopX - it.startX) + abs(it.stopY - it.startY), 0.1f) }
        }
        // Every midpoint lying in the square, within 0.1, shows the arms run inward from the
        // corners.
        assertTrue(guides.all { (it.startX + it.stopX) / 2 in l - 0.1f..r + 0.1f && (it.startY + it.stopY) / 2 in t - 0.1f..b + 0.1f })
    }

    /**
     * Rounds to tenths of a pixel, so 183.6 becomes 1836 and float coordinates compare as
     * integers.
     */
    private fun tenths(values: List<Float>) = values.map { Math.round(it * 10) }

    @Test
    fun cameraStartsRotatedWithItsPreviewOnTheSurfaceFillingTheScreen() {
        val activity = startCamera {
            shadowOf(this).initSupportedPreviewSizes()
            listOf(1920 to 1080, 1280 to 960, 640 to 480).forEach { (w, h) -> shadowOf(this).addSupportedPreviewSize(w, h) }
            shadowOf(this).setSupportedFocusModes(FOCUS_MODE_AUTO, FOCUS_MODE_CONTINUOUS_PICTURE, FOCUS_MODE_CONTINUOUS_VIDEO)
            previewFormat = ImageFormat.JPEG
        }
        // Of three sizes the activity picks 1280x960, and of three focus modes continuous video;
        // starting from JPEG, the format ends as NV21.
        val camera = activity.openedCamera()!!
        val device = shadowOf(camera)
        assertEquals(90, device.displayOrientation)
        assertTrue(device.isPreviewing)
        assertSame(shadowOf(activity.preview).fakeSurfaceHolder, device.previewDisplay)
        // The activity itself is the preview callback, so invokePreviewCallback reaches it
        // directly.
        assertSame(activity, ReflectionHelpers.getField(device, "previewCallback"))
        with(camera.parameters) {
            assertEquals(listOf(1280, 960), listOf(previewSize.width, previewSize.height))
            assertEquals(ImageFormat.NV21, previewFormat)
            assertEquals(FOCUS_MODE_CONTINUOUS_VIDEO, focusMode)
        }

        // After layout the preview shows 1280x960 as 960 wide by 1280 tall, a 0.75 ratio, scaled
        // to cover the screen with one side matching it.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.screen
        val view = activity.preview
        assertTrue(screen.width > 0 && screen.height > 0)
        assertTrue(view.width >= screen.width && view.height >= screen.height)
        assertTrue(view.width == screen.width || view.height == screen.height)
        assertEquals(960f / 1280f, view.width.toFloat() / view.height, 0.01f)
    }

    @Test
    fun cameraSettingsFallBackToWhatTheCameraSupports() {
        // Each call launches a fresh activity through startCamera, whose map clearing keeps one
        // case's settings out of the next.
        fun settingsWith(configure: Camera.Parameters.() -> Unit) = startCamera(configure).openedCamera()!!.parameters

        // No size in range: the largest area.
        settingsWith { listOf(2592 to 1944, 320 to 240).forEach { (w, h) -> shadowOf(this).addSupportedPreviewSize(w, h) } }
            .previewSize.let { assertEquals(listOf(2592, 1944), listOf(it.width, it.height)) }
        // No list of sizes: the current size, 640x480, is what frames are read at.
        val activity = startCamera { shadowOf(this).initSupportedPreviewSizes() }
        activity.showFrame(centredCode("current size"))
        assertEquals("current size", shadowOf(activity).resultIntent.getStringExtra("qr_code"))

        // With jpeg the only listed format, the activity keeps JPEG.
        assertEquals(ImageFormat.JPEG, settingsWith { set("preview-format-values", "jpeg"); previewFormat = ImageFormat.JPEG }.previewFormat)
        for ((supported, chosen) in listOf(
            listOf(FOCUS_MODE_AUTO, FOCUS_MODE_CONTINUOUS_PICTURE) to FOCUS_MODE_CONTINUOUS_PICTURE,
            listOf(FOCUS_MODE_AUTO) to FOCUS_MODE_AUTO,
            listOf("fixed") to "fixed"
        )) {
            // With the camera-start test this gives continuous video, then continuous picture,
            // then auto; a camera offering none keeps fixed.
            assertEquals(chosen, settingsWith { shadowOf(this).setSupportedFocusModes(*supported.toTypedArray()); focusMode = "fixed" }.focusMode)
        }
    }

    @Test
    fun firstCodeGoesBackToTheCallerOnce() {
        val activity = startCamera()
        activity.showFrame(centredCode("first"))
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("first", result.resultIntent.getStringExtra("qr_code"))
        assertTrue(activity.isFinishing)

        // A finishing activity ignores a second code, so the result still carries the first text.
        activity.showFrame(centredCode("second"))
        assertEquals("first", result.resultIntent.getStringExtra("qr_code"))
    }

    @Test
    fun frameWithoutCodeLeavesTheScreenScanning() {
        val activity = startCamera()
        activity.showFrame(blankFrame)
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).resultIntent)

        activity.showFrame(centredCode("next frame"))
        assertEquals("next frame", shadowOf(activity).resultIntent.getStringExtra("qr_code"))
    }

    @Test
    fun codeOutsideTheCentreIsFoundOnlyOnEveryThirdFrame() {
        val activity = startCamera()
        // The 130 px code at (8, 8) sits in the top-left corner; with the blank frame counted
        // first, two corner frames yield nothing and the third yields the code.
        val corner = codeFrame("corner", 8, 8, 130)
        activity.showFrame(blankFrame)
        activity.showFrame(corner)
        activity.showFrame(corner)
        assertFalse(activity.isFinishing)
        activity.showFrame(corner)
        assertEquals("corner", shadowOf(activity).resultIntent.getStringExtra("qr_code"))
    }

    @Test
    fun tapAsksTheOpenedCameraToFocus() {
        val activity = launch().get()
        // A tap before the camera opens must not fail, and the check after surfaceCreated shows it
        // requested nothing.
        activity.preview.performClick()
        activity.surface { surfaceCreated(it) }
        val camera = shadowOf(activity.openedCamera())
        assertFalse(camera.hasRequestedAutoFocus())
        activity.preview.performClick()
        assertTrue(camera.hasRequestedAutoFocus())

        // Once focused, a continuous mode is cancelled so that it refocuses on its own; auto stays where it focused.
        for ((mode, resumes) in listOf(FOCUS_MODE_CONTINUOUS_VIDEO to true, FOCUS_MODE_AUTO to false)) {
            val focusing = startCamera { shadowOf(this).setSupportedFocusModes(mode) }
            val device = shadowOf(focusing.openedCamera())
            focusing.preview.performClick()
            // Calls the stored callback with success as the camera would; a continuous mode then
            // cancels autofocus, clearing the shadow's request flag, while auto leaves it set.
            ReflectionHelpers.getField<Camera.AutoFocusCallback>(device, "autoFocusCallback").onAutoFocus(true, focusing.openedCamera())
            assertEquals(resumes, !device.hasRequestedAutoFocus())
        }
    }

    /**
     * UnavailableCamera makes the activity's open call throw, and the hint shows the message after
     * "Camera error: ".
     */
    @Test
    @Config(shadows = [UnavailableCamera::class])
    fun cameraThatCannotOpenShowsTheError() {
        val activity = launch().get()
        activity.surface { surfaceCreated(it) }
        assertEquals("Camera error: Fail to connect to camera service", activity.hint.text.toString())
    }

    @Test
    fun surfaceGoneReleasesTheCameraAndDestroyStopsTheWorker() {
        val controller = launch()
        val activity = controller.get()
        activity.surface { surfaceCreated(it) }
        val camera = shadowOf(activity.openedCamera())
        // Losing the surface must clear the callback, stop the preview and release the camera; a
        // later tap must not request focus.
        activity.surface { surfaceDestroyed(it) }
        assertNull(ReflectionHelpers.getField(camera, "previewCallback"))
        assertFalse(camera.isPreviewing)
        assertTrue(camera.isReleased)
        activity.preview.performClick()
        assertFalse(camera.hasRequestedAutoFocus())

        // Destroy shuts down the executor that showFrame waits on.
        controller.destroy()
        assertTrue(ReflectionHelpers.getField<ExecutorService>(activity, "executor").isShutdown)
    }
}

/** A camera that can't be opened, as when another app holds it. */
@Implements(Camera::class)
class UnavailableCamera {
    companion object {
        /**
         * JvmStatic makes open() a static method on the class, which Robolectric needs in order to
         * shadow Camera.open(); open(0) in startCamera is a different overload and is not
         * replaced.
         */
        @JvmStatic
        @Implementation
        fun open(): Camera = throw RuntimeException("Fail to connect to camera service")
    }
}
