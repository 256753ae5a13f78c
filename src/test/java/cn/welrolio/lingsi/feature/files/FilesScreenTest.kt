/*
 * Drives the real MainActivity under Robolectric against a MockWebServer whose dispatcher answers
 * the directory list, the paged history, batch delete and batch move, and records the path and
 * body of every request. Each test first opens the files tab, which makes the first history call.
 * The assertions then check two things: the recorded requests show the query strings and JSON
 * bodies the screen sends, and the visible rows and counts show how it applies the replies. The
 * server and the base URL property are set up in @Before and undone in @After around each test.
 */
package cn.welrolio.lingsi.feature.files

import android.os.Looper
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import cn.welrolio.lingsi.MainActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The 文件 tab, through the app: lists, filters and pages the history; selected rows are deleted and moved. */
@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = MockWebServer()
    /**
     * Written by the server thread and read by the test thread, so every access goes through
     * synchronized(requests).
     */
    private val requests = mutableListOf<Pair<String, String>>() // path with query, body

    /**
     * Builds one history item; the file name also forms the URL, and dir defaults to empty for the
     * unfiltered rows.
     */
    private fun record(id: Int, name: String, dir: String = "") =
        """{"id":$id,"url":"https://f.example/$name","fileName":"$name","dir":"$dir"}"""

    /** 60 files in all (newest first, 50 a page), one in "books", one matching "cat". */
    private fun history(r: RecordedRequest): String {
        val url = r.requestUrl!!
        val page = url.queryParameter("page")!!.toInt()
        // A keyword of cat or a dir of books each get a single fixed row; otherwise page p gets
        // ids 60 down to 1 minus the first (p − 1) × 50, at most 50, so page 1 is 60..11 and page
        // 2 is 10..1.
        val items = when {
            url.queryParameter("keyword") == "cat" -> listOf(record(70, "cat.txt"))
            url.queryParameter("dir") == "books" -> listOf(record(80, "book.txt", "books"))
            else -> (60 downTo 1).drop((page - 1) * 50).take(50).map { record(it, "file-$it.txt") }
        }
        // The total is 60 for a multi-row page and 1 otherwise, so both filtered replies report 1
        // while pages 1 and 2 (50 and 10 rows) report 60.
        return """{"data":[${items.joinToString(",")}],"total":${if (items.size > 1) 60 else 1}}"""
    }

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                // The body is read once, as the request is recorded, so the tests can compare the
                // exact JSON later.
                synchronized(requests) { requests += path to request.body.readUtf8() }
                return MockResponse().setBody(
                    when (path.substringBefore('?')) {
                        "/img-dir/list" -> """{"success":true,"data":["books"]}"""
                        "/img/history" -> history(request)
                        "/img/batchDelete" -> """{"success":true,"message":"已删除 2 个文件"}"""
                        "/img/batchMoveDirectory" -> """{"success":true,"message":"已移动"}"""
                        else -> """{"success":true,"data":{}}"""
                    },
                )
            }
        }
        server.start()
        // Trimmed so the property holds the server root without its trailing slash.
        System.setProperty("lingsi.baseUrl", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stopServer() {
        server.shutdown()
        // Cleared so a later test does not see the address of this stopped server.
        System.clearProperty("lingsi.baseUrl")
    }

    /**
     * Returns a copy taken under the lock, filtered by path prefix, in arrival order.
     */
    private fun sent(prefix: String) = synchronized(requests) { requests.filter { it.first.startsWith(prefix) } }
    /**
     * Polls the semantics tree for up to 5 seconds until some node shows the text.
     */
    private fun waitForText(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openFiles() {
        rule.activity.container.settings.privacyAccepted.set(true)
        rule.onNode(hasText("文件") and isSelectable()).performClick() // the tab, not the upload panel's 文件 button
        // file-60.txt is the first row of page 1, so its appearance means the first history reply
        // has been applied.
        waitForText("file-60.txt")
    }

    @Test
    fun browsePagesAndFiltersByDirectoryAndKeyword() {
        openFiles()
        rule.onNodeWithText("共 60 个文件").assertExists()
        // single() also proves the tab made exactly one history call so far; __all__ is the
        // directory value sent before any directory is chosen.
        assertTrue(sent("/img/history").single().first.contains("page=1&pageSize=50&dir=__all__"))

        // Reaching the end of the first page loads the second.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(50)
        // Waits on the recorded request rather than the UI, since the new rows may arrive after
        // the scroll.
        rule.waitUntil(5_000) { sent("/img/history").any { "page=2" in it.first } }
        // file-1.txt is the last row of page 2, so finding it shows the second page was appended
        // below the first.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("file-1.txt"))
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)

        // The directory menu offers books from the /img-dir/list reply.
        rule.onNodeWithText("全部目录").performClick()
        rule.onNodeWithText("books").performClick()
        waitForText("book.txt")
        // Changing the directory restarts at page 1, and the earlier rows are replaced rather than
        // kept.
        assertTrue(sent("/img/history").last().first.contains("page=1&pageSize=50&dir=books"))
        rule.onAllNodesWithText("file-60.txt").assertCountEquals(0)

        // The keyword goes out once the typing pauses (350 ms).
        rule.onNode(hasSetTextAction()).performTextInput("cat")
        // Advances the main looper's clock past the debounce so the delayed keyword request is
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        waitForText("cat.txt")
        // The keyword is added after the directory, so the books filter stays in force.
        assertTrue(sent("/img/history").last().first.endsWith("dir=books&keyword=cat"))
    }

    @Test
    fun selectionIsDeletedAndMoved() {
        openFiles()
        rule.onNodeWithContentDescription("多选").performClick()
        rule.onNodeWithText("全选").performClick()
        // 全选 picks only the 50 rows loaded from page 1, not the total of 60.
        rule.onNodeWithText("已选 50 项").assertExists()
        rule.onNodeWithText("反选").performClick()
        rule.onNodeWithText("已选 0 项").assertExists()

        rule.onNodeWithText("file-60.txt").performClick()
        rule.onNodeWithText("file-59.txt").performClick()
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("永久删除").performClick()
        // 58 is 60 minus the two deleted rows; a reload of page 1 would report 60 again, so the
        // count shown is the app's own adjustment rather than a fresh page.
        waitForText("共 58 个文件")
        // The ids follow click order, and the 永久删除 action sends hard set to true.
        assertEquals("""{"uid":"${rule.activity.container.session.uid}","ids":[60,59],"hard":true}""", sent("/img/batchDelete").single().second)
        rule.onAllNodesWithText("file-60.txt").assertCountEquals(0)
        rule.onAllNodesWithText("file-59.txt").assertCountEquals(0)

        // Moved rows stay in the all-directories view, relabelled (once the toast over the bar is gone).
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithContentDescription("多选").performClick()
        rule.onNodeWithText("file-58.txt").performClick()
        rule.onNodeWithText("移动").performClick()
        rule.onNodeWithText("books").performClick()
        rule.waitUntil(5_000) { sent("/img/batchMoveDirectory").isNotEmpty() }
        // Only the suffix is checked, so fields before ids are not pinned down.
        assertTrue(sent("/img/batchMoveDirectory").single().second.endsWith(""""ids":[58],"targetDir":"books"}"""))
        // A node matching both texts is the moved row now showing its new directory.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("file-58.txt") and hasText("books")).fetchSemanticsNodes().isNotEmpty() }
        // Moving does not change the total in the all-directories view.
        rule.onNodeWithText("共 58 个文件").assertExists()
    }
}
