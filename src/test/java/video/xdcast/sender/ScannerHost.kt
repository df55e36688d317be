/*
 * What Android and the camera do around QrScannerActivity, done by hand under Robolectric: shared by
 * the start (QrScannerStart) and the tests. Robolectric's ShadowCamera stands in for the camera.
 */
package video.xdcast.sender

import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ExecutorService

val QrScannerActivity.screen: FrameLayout
    get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout

val QrScannerActivity.preview: SurfaceView
    get() = screen.getChildAt(0) as SurfaceView

val QrScannerActivity.hint: TextView
    get() = screen.getChildAt(2) as TextView

/** Calls each callback registered on the preview's holder, as Android does when the surface comes or goes. */
fun QrScannerActivity.surface(event: SurfaceHolder.Callback.(SurfaceHolder) -> Unit) {
    val holder = shadowOf(preview).fakeSurfaceHolder
    holder.callbacks.toList().forEach { it.event(holder) }
}

/** The camera that the activity opened; Android gives no other handle to it. */
fun QrScannerActivity.openedCamera(): Camera? = ReflectionHelpers.getField(this, "camera")

/** Hands one frame to the camera's preview callback, waits for the activity's worker, then runs what it posted. */
fun QrScannerActivity.showFrame(frame: ByteArray) {
    shadowOf(openedCamera()).invokePreviewCallback(frame)
    ReflectionHelpers.getField<ExecutorService>(this, "executor").submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

/** An NV21 frame: the luminance of each pixel, then neutral colour. */
fun nv21Frame(width: Int, height: Int, luminance: (x: Int, y: Int) -> Int) =
    ByteArray(width * height * 3 / 2) { i -> if (i < width * height) luminance(i % width, i / width).toByte() else -128 }
