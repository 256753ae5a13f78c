/*
 * Runs UploadQueue against a MockWebServer whose dispatcher holds every request on a latch, so a
 * test can see items stuck in Uploading and then let them finish. The multipart filename of each
 * request is passed to the swappable `answer` function, which builds the reply. setUp points the
 * client at the server through the lingsi.baseUrl property before the queue is built, and tearDown
 * undoes all of it. The queue runs on a single-thread executor, and tests wait on its items and
 * completedCount flows with 10-second timeouts. The last test checks UploadStaging's naming,
 * folder, reservation and discard.
 */
package cn.welrolio.lingsi.feature.upload

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import cn.welrolio.lingsi.core.network.ApiClient
import cn.welrolio.lingsi.core.network.UploadService
import cn.welrolio.lingsi.core.storage.AppSettings
import cn.welrolio.lingsi.core.ui.ToastCenter
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The upload engine: queue concurrency, retry, cancel, clearing, device-limit hits, and staging. */
@RunWith(RobolectricTestRunner::class)
class UploadQueueTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /**
     * A var so a test can re-arm it with a fresh latch; the dispatcher reads the field on each
     * request, so requests that arrive after the swap block on the new latch.
     */
    private var release = CountDownLatch(1)
    /**
     * The default reply's id is made from the digits in the filename, so "f3.txt" gives id 3; a
     * name with no digits gives 9.
     */
    private var answer: (String) -> MockResponse = { name ->
        MockResponse().setBody("""{"success":true,"id":${name.filter(Char::isDigit).ifEmpty { "9" }},"url":"https://f.example/$name"}""")
    }
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * SupervisorJob keeps one failing child from cancelling the others, and the single-thread
     * dispatcher runs all queue work on the executor that tearDown shuts down.
     */
    private val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())
    private lateinit var queue: UploadQueue

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Blocks the server's thread until the test counts down. After 10 s it answers
                // anyway, so a forgotten countDown slows a test instead of hanging it.
                release.await(10, TimeUnit.SECONDS)
                // Takes the first filename="…" from the multipart body, or an empty name if there
                // is none.
                val name = Regex("filename=\"([^\"]+)\"").find(request.body.readUtf8())?.groupValues?.get(1).orEmpty()
                return answer(name)
            }
        }
        server.start()
        // Set after start so the URL has the chosen port, and before the queue and its client are
        // built; trimEnd drops the trailing slash.
        System.setProperty("lingsi.baseUrl", server.url("/").toString().trimEnd('/'))
        queue = UploadQueue(UploadService(ApiClient("android_u1", null)), AppSettings(app), ToastCenter(app), scope)
    }

    @After
    fun tearDown() {
        // Opening the latch first means no dispatcher thread is left waiting while the server
        // shuts down.
        release.countDown()
        server.shutdown()
        executor.shutdownNow()
        System.clearProperty("lingsi.baseUrl")
    }

    /**
     * The file's content is the name's own bytes, so "f1.txt" stages 6 bytes.
     */
    private fun staged(name: String) = UploadStaging.stage(app, name.toByteArray(), name)

    private fun awaitItems(predicate: (List<UploadQueue.Item>) -> Boolean) = runBlocking {
        withTimeout(10_000) { queue.items.first(predicate) }
    }

    @Test
    fun runsAtMostThreeAtOnceThenClearsFinished() {
        val files = (1..5).map { staged("f$it.txt") }
        queue.enqueue(files, "默认目录", randomPath = false)
        // The latch is still closed, so exactly three of the five reach Uploading and the other
        // two must stay Waiting, which shows the cap of three.
        awaitItems { list -> list.count { it.status is UploadQueue.Status.Uploading } == 3 }
        assertEquals(2, queue.items.value.count { it.status == UploadQueue.Status.Waiting })
        release.countDown()
        runBlocking { withTimeout(10_000) { queue.completedCount.first { it == 5 } } }
        assertTrue(queue.items.value.all { it.done && it.error == null })
        // Staged copies are dropped once uploaded; clearFinished empties the list.
        assertTrue(files.none { it.file.exists() })
        queue.clearFinished()
        assertTrue(queue.items.value.isEmpty())
    }

    @Test
    fun failureRetryCancelAndDeviceLimit() = runBlocking {
        // The latch is opened at once, so every call in this test answers without waiting.
        release.countDown()
        answer = { MockResponse().setResponseCode(500).setBody("""{"success":false,"message":"磁盘故障"}""") }
        queue.enqueue(listOf(staged("a1.txt")), "默认目录", randomPath = false)
        val failed = awaitItems { list -> list.any { it.status is UploadQueue.Status.Failed } }.single()
        assertEquals("磁盘故障", failed.error)
        // A failed item keeps its staged copy so it can be retried.
        assertTrue(failed.stagedFile!!.exists())

        answer = { name -> MockResponse().setBody("""{"success":true,"id":2,"url":"https://f.example/$name"}""") }
        queue.retry(failed.id)
        val done = awaitItems { list -> list.single().status is UploadQueue.Status.Done }.single()
        // A retry runs under a new traceId.
        assertNotEquals(failed.traceId, done.traceId)

        // A waiting item is cancelled at once; an uploading one when its call ends.
        release = CountDownLatch(1)
        // Four items against a closed latch: three upload and one waits, and that one is cancelled
        // below.
        queue.enqueue((1..4).map { staged("c$it.txt") }, "默认目录", randomPath = false)
        val waiting = awaitItems { list -> list.count { it.status is UploadQueue.Status.Uploading } == 3 }
            .first { it.status == UploadQueue.Status.Waiting }
        queue.cancel(waiting.id)
        assertEquals("已取消", queue.items.value.first { it.id == waiting.id }.error)
        release.countDown()
        awaitItems { list -> list.none { it.isActive } }

        // UNDISPATCHED runs the collector up to its first suspension right here, so it is already
        // collecting before the enqueue that triggers the hit.
        val hit = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { queue.deviceLimitHits.first() } }
        answer = { MockResponse().setResponseCode(429).setBody("""{"success":false,"code":"upload.onlineDevice.limitExceeded","message":"在线设备已达上限"}""") }
        queue.enqueue(listOf(staged("d1.txt")), "默认目录", randomPath = false)
        assertEquals("在线设备已达上限", hit.await())
        // After the limit hit, nothing is left running.
        assertFalse(queue.isBusy)
    }

    @Test
    fun stagingKeepsTheOriginalName() {
        val source = File(app.cacheDir, "我的照片.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // "share" is the prefix of the staged file's name, while fileName keeps the source's own
        // name.
        val staged = UploadStaging.stage(app, Uri.fromFile(source), "share")
        assertEquals("我的照片.jpg", staged.fileName)
        assertEquals(File(app.cacheDir, "staging"), staged.file.parentFile)
        assertTrue(staged.file.name.startsWith("share_") && staged.file.name.endsWith(".jpg"))
        assertEquals(3L, staged.file.length())
        // The name has the form prefix_8digits_6digits.ext.
        assertTrue(Regex("camera_\\d{8}_\\d{6}\\.jpg").matches(UploadStaging.timestampedName("camera", "jpg")))
        val reserved = UploadStaging.reserve(app, "out.mp4")
        // Reserving the same name twice gives two different files.
        assertNotEquals(reserved.file, UploadStaging.reserve(app, "out.mp4").file)
        UploadStaging.discard(staged.file)
        assertFalse(staged.file.exists())
    }
}
