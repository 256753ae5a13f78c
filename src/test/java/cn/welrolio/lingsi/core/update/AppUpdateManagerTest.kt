/*
 * Checks that AppUpdateManager.download keeps an APK only if its package name, size and SHA-256
 * match the release. Any mismatch raises IOException and leaves no file behind. The release points
 * at a local MockWebServer, and each download consumes one queued copy of the same bytes.
 */
package cn.welrolio.lingsi.core.update

import cn.welrolio.lingsi.core.model.AppUpdateRelease
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val manager = AppUpdateManager(app, OkHttpClient())
    private val apk = "not really an apk".toByteArray()
    /**
     * The release that matches the served bytes exactly. The hash is uppercase hex here, while the
     * account screen test uses lowercase, and both are accepted.
     */
    private val good = AppUpdateRelease(
        packageName = app.packageName,
        versionCode = 5,
        apkSize = apk.size.toLong(),
        sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) },
        downloadUrl = server.url("/app.apk").toString(),
    )

    @After
    fun tearDown() = server.shutdown()

    /**
     * Queues one copy of the APK bytes for the next download.
     */
    private fun serve() = server.enqueue(MockResponse().setBody(Buffer().write(apk)))

    @Test
    fun downloadKeepsAMatchingApk() {
        serve()
        val file = runBlocking { manager.download(good) }
        assertArrayEquals(apk, file.readBytes())
        assertEquals("/app.apk", server.takeRequest().path)
    }

    @Test
    fun downloadRejectsWrongSizeHashOrPackage() {
        // Each bad release is paired with the exact IOException message expected.
        val rejected = listOf(
            good.copy(apkSize = apk.size + 1L) to "安装包大小不符",
            good.copy(sha256 = "00".repeat(32)) to "安装包校验失败",
            good.copy(sha256 = "") to "安装包校验失败",
        )
        for ((release, message) in rejected) {
            serve()
            val e = assertThrows(IOException::class.java) { runBlocking { manager.download(release) } }
            assertEquals(message, e.message)
            // The rejected file, named after versionCode 5 under updates, must not remain in the
            // cache.
            assertFalse(File(app.cacheDir, "updates/lingsi-5.apk").exists())
        }
        // Another package's release is refused before anything is downloaded.
        assertThrows(IOException::class.java) { runBlocking { manager.download(good.copy(packageName = "other.app")) } }
        // Only the three looped cases reached the server; the package check failed without a
        // request, since no reply was queued for it.
        assertEquals(3, server.requestCount)
    }
}
