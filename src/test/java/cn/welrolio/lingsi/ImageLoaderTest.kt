/*
 * Loads one PNG through the application's Coil ImageLoader from a local MockWebServer. It checks
 * three things: the decoded width, the request path the server saw, and that the image disk cache
 * directory exists under cacheDir.
 */
package cn.welrolio.lingsi

import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import coil.imageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/** The app-wide Coil ImageLoader (LingsiApplication) loads a served file through the image client's disk cache. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLoaderTest {
    @Test
    fun appImageLoaderLoadsServedFiles() {
        // Real graphics (NATIVE mode) encode an 8×6 bitmap, so Coil gets a genuine PNG and can
        // report its intrinsic width.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val server = MockWebServer()
        // The max-age header makes the response cacheable, so the request goes through the image
        // client's disk cache.
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setHeader("Cache-Control", "max-age=600").setBody(Buffer().write(png)))
        server.start()
        try {
            val app = ApplicationProvider.getApplicationContext<LingsiApplication>()
            val disposable = app.imageLoader.enqueue(ImageRequest.Builder(app).data(server.url("/f/a.png").toString()).build())
            // Polls up to 500 rounds, 20 ms apart (about 10 s). Each round idles the main looper
            // so Coil's main-thread steps can run. Once the job completes, the remaining rounds do
            // nothing.
            repeat(500) { if (!disposable.job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
            val result = disposable.job.getCompleted() as SuccessResult
            assertEquals(8, result.drawable.intrinsicWidth)
            assertEquals("/f/a.png", server.takeRequest().path)
            // Only the existence of the "images" directory is checked, not its contents.
            assertTrue(File(app.cacheDir, "images").isDirectory)
        } finally {
            server.shutdown()
        }
    }
}
