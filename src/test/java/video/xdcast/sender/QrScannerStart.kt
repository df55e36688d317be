/*
 * The start of QrScannerActivity. Robolectric is its host and its ShadowCamera stands in for the
 * camera, which sees the picture given as -Dpicture; prints what the caller would get:
 *   mvn -q test -Dtest=QrScannerStart -Dpicture=<a PNG>
 * Its name ends in no "Test", so a plain `mvn test` leaves it out.
 */
package video.xdcast.sender

import android.app.Activity
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
class QrScannerStart {
    @Test
    fun start() {
        val picture = System.getProperty("picture")?.let { runCatching { ImageIO.read(File(it)) }.getOrNull() }
        if (picture == null) {
            println("usage: mvn -q test -Dtest=QrScannerStart -Dpicture=<a PNG of what the camera sees>")
            fail("no readable picture")
            return
        }
        val activity = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        activity.surface { surfaceCreated(it) }
        val camera = activity.openedCamera()
        if (camera != null) {
            // The picture, scaled to fit the preview size that the activity chose, centred on white.
            val size = camera.parameters.previewSize
            val frame = BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB)
            val scale = min(size.width.toDouble() / picture.width, size.height.toDouble() / picture.height)
            val (w, h) = (picture.width * scale).toInt() to (picture.height * scale).toInt()
            frame.createGraphics().apply {
                background = Color.WHITE
                clearRect(0, 0, size.width, size.height)
                drawImage(picture, (size.width - w) / 2, (size.height - h) / 2, w, h, null)
                dispose()
            }
            activity.showFrame(nv21Frame(size.width, size.height) { x, y ->
                val rgb = frame.getRGB(x, y)
                ((rgb shr 16 and 255) * 299 + (rgb shr 8 and 255) * 587 + (rgb and 255) * 114) / 1000
            })
        }
        val result = shadowOf(activity)
        if (result.resultCode == Activity.RESULT_OK) {
            println("RESULT_OK qr_code=" + result.resultIntent.getStringExtra("qr_code"))
        } else {
            println("No QR code found; the screen reads: " + activity.hint.text)
        }
    }
}
