/*
 * Checks UploadService.upload: a multipart POST with progress callbacks that returns the parsed
 * record, and the mapping of failures to ApiException kinds. Progress arrives through a callback
 * while the call suspends. Errors are decided from the business code in the body before the HTTP
 * status, and login errors also emit on api.loginRequired.
 */
package cn.welrolio.lingsi.core.network

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadServiceTest : ServerTestBase() {

    /**
     * A remote source with FAST fetch mode; the error tests never fetch it, since the server
     * answers each request with a failure.
     */
    private fun remote() = UploadService.Source.Remote("http://example.invalid/a.png", UploadService.FetchMode.FAST)

    @Test
    fun multipartUploadReportsProgressAndReturnsTheRecord() = runBlocking {
        // A 200,000-byte temp file, large enough to produce several progress callbacks.
        val file = File.createTempFile("pic", ".png").apply { writeBytes(ByteArray(200_000) { it.toByte() }); deleteOnExit() }
        // 554 counts as success.
        reply("""{"success":true,"data":{"id":9,"url":"http://host/f/a.png"}}""", 554)
        val progress = mutableListOf<Float>()
        val record = UploadService(api).upload(UploadService.Source.FileSource(file), "a.png", "相册", true, "trace1") { progress += it }
        assertEquals(9, record.id)
        // Progress must rise strictly, produce more than two values and end exactly at 1f.
        assertTrue(progress.size > 2 && progress.zipWithNext().all { (a, b) -> a < b } && progress.last() == 1f)

        val req = server.takeRequest()
        assertEquals("/img/upload", req.path)
        assertEquals("trace1", req.getHeader("X-Trace-Id"))
        assertEquals("id_info=a@b.c_tok; i18nextLng=zh", req.getHeader("Cookie"))
        assertTrue(req.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = req.body.readUtf8()
        // Each part carries its own Content-Length; the uid android_u1 is 10 bytes.
        assertTrue(body.contains("name=\"uid\"\r\nContent-Length: 10\r\n\r\nandroid_u1"))
        assertTrue(body.contains("name=\"dir\"") && body.contains("相册"))
        // The file part takes its content type from the given name a.png, not from the temp file's
        // name.
        assertTrue(body.contains("name=\"file\"; filename=\"a.png\"\r\nContent-Type: image/png\r\nContent-Length: 200000"))
        // The body is larger than the file alone because the uid and dir parts are added.
        assertTrue(req.bodySize > 200_000)
    }

    @Test
    fun uploadErrorCodesBecomeTheirKinds() = runBlocking {
        var signals = 0
        val job = launch(Dispatchers.Unconfined) { api.loginRequired.collect { signals++ } }
        val uploader = UploadService(api)
        // Each failure() uploads to __all__ and consumes the next queued reply.
        suspend fun failure() = thrown { uploader.upload(remote(), "a.png", "__all__", false, "t") {} }

        reply("""{"success":false,"code":"upload.onlineDevice.limitExceeded"}""")
        assertTrue(failure() is ApiException.DeviceLimit)
        // The business code outranks the HTTP status.
        reply("""{"success":false,"code":"upload.storageQuota.exceeded","message":"空间不足"}""", 413)
        val quota = failure()
        assertTrue(quota is ApiException.QuotaExceeded && quota.message == "空间不足")
        reply("<html>too large</html>", 413)
        // An HTML 413 body has no code, so the status alone gives TooLarge.
        assertTrue(failure() is ApiException.TooLarge)
        reply("""{"success":false,"code":"common.login.required"}""")
        assertTrue(failure() is ApiException.LoginRequired)
        // Only the login failure emits a signal; the other kinds do not.
        assertEquals(1, signals)
        // The "all" directory sends no dir part.
        assertTrue(!server.takeRequest().body.readUtf8().contains("name=\"dir\""))
        job.cancel()
    }
}
