/*
 * Tests the 工具 tab screens through MainActivity against a MockWebServer of its own. A Dispatcher
 * answers by path, and every request path, plus the image-search body, is appended to requests for
 * later checks. startServer points the app at the server through the lingsi.baseUrl system
 * property before each test, and stopServer clears it again. The tests cover batch compression
 * streamed as server-sent events, the category filter, and image search by link; the image-search
 * test mounts the nav host straight at its route.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import cn.welrolio.lingsi.AppNavHost
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.MainActivity
import cn.welrolio.lingsi.Routes
import org.junit.Assert.assertTrue
import cn.welrolio.lingsi.core.json.parseObject
import cn.welrolio.lingsi.core.model.UploadRecord
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 工具 tab, through the app: opens batch compression on the records handed over by the Files tab. */
@RunWith(RobolectricTestRunner::class)
class ToolsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = MockWebServer()
    /**
     * Filled on the server's dispatch thread and read by the test, so every access is
     * synchronized.
     */
    private val requests = mutableListOf<String>()

    /**
     * Record 1 succeeds at 1000 → 400 bytes, record 2 fails, then complete ends the run; the
     * trailing blank line terminates the last event, since an event is dispatched only on an empty
     * line.
     */
    private val sse = """
        event: done
        data: {"current":1,"total":2,"url":"https://f.example/a.png","recordUrl":"https://f.example/a.jpg","originalSize":1000,"compressedSize":400}

        event: compress-error
        data: {"current":2,"total":2,"url":"https://f.example/b.webp","message":"无法处理为 jpg"}

        event: complete
        data: {"total":2}
    """.trimIndent() + "\n\n"

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                synchronized(requests) { requests += path }
                // Routing ignores the query, so the tag filter is read from the full path; the
                // search route also records its body after its path, and any other route gets a
                // success with empty data.
                return when (path.substringBefore('?')) {
                    "/img/compress/batch" -> MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse)
                    "/img/image-categories/options" -> MockResponse().setBody("""{"success":true,"data":[{"code":"landscape","nameZh":"横图","imageCount":2}]}""")
                    "/img/image-categories" -> MockResponse().setBody(
                        if ("tagCodes=landscape" in path) """{"success":true,"data":{"data":[{"uploadId":7,"fileName":"wide.png","labels":[{"code":"landscape","nameZh":"横图","score":1}]}],"total":"1"}}"""
                        else """{"success":true,"data":{"data":[],"total":0}}""",
                    )
                    "/img/search" -> MockResponse().setBody(
                        """{"success":true,"data":[{"record":{"id":3,"url":"https://f.example/a.png","fileName":"a.png"},"hammingDistance":0,"similarityScore":100.0}]}""",
                    ).also { synchronized(requests) { requests += request.body.readUtf8() } }
                    else -> MockResponse().setBody("""{"success":true,"data":{}}""")
                }
            }
        }
        server.start()
        // Set after start so server.url knows the port; the trailing slash is trimmed off the
        // base.
        System.setProperty("lingsi.baseUrl", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stopServer() {
        server.shutdown()
        // Cleared so a later test does not reach this shut-down server.
        System.clearProperty("lingsi.baseUrl")
    }

    /**
     * waitUntil throws after 5 seconds if the text never appears.
     */
    private fun waitForText(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun compressesHandedOverRecordsAndListsEachResult() {
        val c = rule.activity.container
        c.settings.privacyAccepted.set(true)
        // The records get ids 0 and 1 and URLs under f.example, matching the imageUrls checked at
        // the end.
        c.setPendingToolRecords(listOf("a.png", "b.webp").mapIndexed { i, n ->
            UploadRecord.fromJson(parseObject("""{"id":$i,"url":"https://f.example/$n","fileName":"$n"}""")!!)!!
        })
        rule.onNodeWithText("工具").performClick()
        rule.onNodeWithText("以图搜图").assertDoesNotExist() // logged out: no image search row
        rule.onNodeWithText("图片压缩").performClick()
        // The button counts the two handed-over records.
        rule.onNodeWithText("选择图片（2）").assertExists()
        rule.onNodeWithText("开始压缩").performClick()
        waitForText("完成")
        waitForText("开始压缩") // the finished run gives the start button back
        rule.onNodeWithText("1 / 2").assertExists()
        // 60.0% is the saving: (1000 − 400) / 1000.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("1000 B → 400 B  60.0%"))
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("https://f.example/a.jpg"))
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("失败：无法处理为 jpg"))
        val url = server.url(synchronized(requests) { requests.single { it.startsWith("/img/compress/batch") } })
        // imageUrls goes out as a JSON array in the query; quality is 80 although the test never
        // sets it.
        assertEquals("""["https://f.example/a.png","https://f.example/b.webp"]""" to "80", url.queryParameter("imageUrls") to url.queryParameter("quality"))
    }

    @Test
    fun categoriesFilterImagesByChosenTag() {
        rule.activity.container.settings.privacyAccepted.set(true)
        rule.onNodeWithText("工具").performClick()
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("图片分类"))
        rule.onNodeWithText("图片分类").performClick()
        // The 2 is the imageCount from the options answer.
        waitForText("横图（2）")
        rule.onNodeWithText("横图（2）").performClick()
        waitForText("wide.png")
        // The label shows the tag's name with its score to two decimals.
        rule.onNodeWithText("横图 1.00").assertExists()
        // The screen first loads page 1 unfiltered, then again with the chosen tag, both with a
        // page size of 40.
        assertEquals(listOf("page=1&pageSize=40", "page=1&pageSize=40&tagCodes=landscape"),
            synchronized(requests) { requests.filter { it.startsWith("/img/image-categories?") }.map { it.substringAfter('?') } })
    }

    @Test
    fun imageSearchByLinkShowsMatchesWithScore() {
        val a = rule.activity
        a.container.settings.privacyAccepted.set(true)
        // Replaces the activity's content with the nav host and navigates to IMAGE_SEARCH once, on
        // first composition.
        rule.runOnUiThread {
            a.setContent {
                CompositionLocalProvider(LocalContainer provides a.container) {
                    val nav = rememberNavController()
                    AppNavHost(nav, a.container.session, a.container.settings, a.container.uploads, a.container.api)
                    LaunchedEffect(Unit) { nav.navigate(Routes.IMAGE_SEARCH) }
                }
            }
        }
        waitForText("按链接")
        rule.onNodeWithText("按链接").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(" https://f.example/a.png ")
        rule.onNodeWithText("搜索").performClick()
        waitForText("找到 1 张")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("100.0%"))
        // The search body is the first recorded entry with a maxDistance form field.
        val body = synchronized(requests) { requests.first { "name=\"maxDistance\"" in it } }
        // A multipart value follows its headers' blank line and ends with CRLF, so this match
        // holds only if the surrounding spaces were removed.
        assertTrue("\r\n\r\nhttps://f.example/a.png\r\n" in body) // the typed link goes out trimmed
    }
}
