/*
 * Checks the batch image tools, which send a request and return the server-sent event stream as a
 * Flow of SseEvent. Events are split at blank lines and keep their event name. Failures are raised
 * as an ApiException when the flow is collected.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.model.SseEvent
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolApiTest : ServerTestBase() {

    @Test
    fun batchToolStreamsEventsAndDecodesFailures() = runBlocking {
        val stream = "event: progress\ndata: {\"index\":0,\"status\":\"done\"}\n\ndata: {\"type\":\"complete\"}\n\n"
        reply(stream, 200, "Content-Type" to "text/event-stream")
        val events = api.compressBatch(listOf("http://host/f/a.png"), quality = 80, webp = true).toList()
        // The second event has no event line and so gets the name message.
        assertEquals(
            listOf(SseEvent("progress", """{"index":0,"status":"done"}"""), SseEvent("message", """{"type":"complete"}""")),
            events,
        )
        val req = server.takeRequest()
        assertEquals("text/event-stream", req.getHeader("Accept"))
        // The URL list travels as a JSON array in the imageUrls query, and webp = true becomes
        // outputFormat=webp.
        assertEquals("""["http://host/f/a.png"]""", req.requestUrl!!.queryParameter("imageUrls"))
        assertEquals("webp", req.requestUrl!!.queryParameter("outputFormat"))

        reply("""{"success":false,"message":"图片处理失败"}""", 500)
        // The error JSON with status 500 is thrown when toList collects the flow, carrying the
        // server's message.
        val e = thrown { api.convertBatch(listOf("http://host/f/a.png"), "jpg").toList() }
        assertTrue(e is ApiException.Server && e.message == "图片处理失败")
    }
}
