/*
 * Base class for network tests: each test gets a fresh MockWebServer, an ApiClient aimed at it,
 * and helpers to queue replies and capture failures.
 */
package cn.welrolio.lingsi.core.network

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before

/** A MockWebServer on this machine, with the app pointed at it through the `lingsi.baseUrl` setting. */
abstract class ServerTestBase {
    protected val server = MockWebServer()
    protected lateinit var api: ApiClient

    @Before
    fun startServer() {
        server.start()
        // The base-URL property is set before ApiClient is built, and cleared after shutdown so
        // that tests do not share it.
        System.setProperty("lingsi.baseUrl", server.url("/").toString().trimEnd('/'))
        api = ApiClient(uid = "android_u1", idInfo = "a@b.c_tok")
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("lingsi.baseUrl")
    }

    /**
     * Queues a response. Responses are served first in, first out, one per request, so replies
     * must be queued in call order.
     */
    protected fun reply(body: String, code: Int = 200, vararg headers: Pair<String, String>) {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body).apply { headers.forEach { addHeader(it.first, it.second) } })
    }

    /**
     * Returns the exception from block, or null if it completed, so that tests can assert on its
     * type and message.
     */
    protected suspend fun thrown(block: suspend () -> Unit): Throwable? = runCatching { block() }.exceptionOrNull()
}
