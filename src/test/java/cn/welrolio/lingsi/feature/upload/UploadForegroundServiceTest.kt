/*
 * Enqueues one staged file on the application's upload queue while the server holds every request
 * back. It checks the notification and the running service while the upload is in progress, then
 * checks that both are gone after it finishes.
 */
package cn.welrolio.lingsi.feature.upload

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cn.welrolio.lingsi.HostServices
import cn.welrolio.lingsi.LingsiApplication
import cn.welrolio.lingsi.core.network.ServerTestBase
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The upload queue turning busy starts the foreground service, which shows progress and stops itself when idle. */
@RunWith(RobolectricTestRunner::class)
class UploadForegroundServiceTest : ServerTestBase() {
    @Test
    fun showsProgressWhileUploadingThenStopsItself() {
        val release = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Holds each request until the latch opens, up to 10 seconds, so the upload stays
                // in progress while the notification is checked.
                release.await(10, TimeUnit.SECONDS)
                return MockResponse().setBody("""{"success":true,"id":1,"url":"https://f.example/a.txt"}""")
            }
        }
        val app = ApplicationProvider.getApplicationContext<LingsiApplication>()
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        val services = HostServices()
        fun runUntil(done: () -> Boolean) {
            // At most 200 rounds of 50 ms, about 10 seconds, each idling the main looper and
            // calling services.run().
            repeat(200) { if (done()) return; shadowOf(Looper.getMainLooper()).idle(); services.run(); Thread.sleep(50) }
            assertTrue(done())
        }

        app.container.uploads.enqueue(listOf(UploadStaging.stage(app, "a".toByteArray(), "a.txt")), "默认目录", randomPath = false)
        runUntil { notifications.activeNotifications.isNotEmpty() }
        // single() fails if more than one notification is active.
        val extras = notifications.activeNotifications.single().notification.extras
        assertEquals("正在上传", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("1 个文件进行中", extras.getString(Notification.EXTRA_TEXT))
        assertTrue(services.running.single().get() is UploadForegroundService)

        // Lets the held request answer, so the upload finishes and the queue goes idle.
        release.countDown()
        runUntil { notifications.activeNotifications.isEmpty() && services.running.isEmpty() }
        assertTrue(app.container.uploads.items.value.single().status is UploadQueue.Status.Done)
    }
}
