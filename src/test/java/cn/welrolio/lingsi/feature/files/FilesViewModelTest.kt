/*
 * Tests FilesViewModel directly against a MockWebServer that builds history pages from the
 * swappable page function and the total and dir fields, and answers any other request with a
 * two-directory list. Each test sets those fields, builds a model on the application's container
 * and drives it through its public calls. It uses until to pump the main looper so that posted
 * state updates land before the checks. History queries are recorded without their first
 * parameter, so the assertions can compare the page, directory and keyword parts exactly.
 */
package cn.welrolio.lingsi.feature.files

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cn.welrolio.lingsi.FileChange
import cn.welrolio.lingsi.LingsiApplication
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** FilesViewModel rules: the end of paging, the keyword debounce, and changes from elsewhere. */
@RunWith(RobolectricTestRunner::class)
class FilesViewModelTest {
    private val container = ApplicationProvider.getApplicationContext<LingsiApplication>().container
    private val server = MockWebServer()
    private val queries = mutableListOf<String>()
    /** The history reply for a page (ids), and the total it reports. */
    private var page: (Int) -> List<Int> = { emptyList() }
    private var total = 0
    /**
     * Directory written into every returned item; a test that filters by directory sets it to
     * match.
     */
    private var dir = ""

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                if (!path.startsWith("/img/history")) return MockResponse().setBody("""{"success":true,"data":["books","pets"]}""")
                // substringAfter drops the path and the query's first parameter, keeping the rest
                // from page= onward.
                synchronized(queries) { queries += path.substringAfter("&") }
                val ids = page(request.requestUrl!!.queryParameter("page")!!.toInt())
                val items = ids.joinToString(",") { """{"id":$it,"url":"https://f.example/$it.txt","dir":"$dir"}""" }
                return MockResponse().setBody("""{"data":[$items],"total":$total}""")
            }
        }
        server.start()
        System.setProperty("lingsi.baseUrl", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("lingsi.baseUrl")
    }

    private fun until(check: () -> Boolean) {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 seconds, before
        // failing.
        repeat(500) { if (check()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        fail("timed out")
    }

    private fun sent() = synchronized(queries) { queries.toList() }

    @Test
    fun pagingEndsWithTheTotalOrAnEmptyPage() {
        // The server claims 120, its second page repeats 3 rows of the first, its third is empty.
        total = 120
        // Page 2 overlaps ids 48–50, so the merged list is 1..97: 97 ids instead of 100.
        page = { p -> when (p) { 1 -> (1..50).toList(); 2 -> (48..97).toList(); else -> emptyList() } }
        val model = FilesViewModel(container)
        // Starts the first page load.
        model.onAppear(1, 0)
        until { model.state.value.records.size == 50 }
        model.loadMore()
        until { !model.state.value.isLoadingMore }
        assertEquals((1..97).toList(), model.state.value.records.map { it.id })
        model.loadMore()
        // Three recorded queries means the page 3 request has been answered.
        until { !model.state.value.isLoadingMore && sent().size == 3 }
        // The empty page ends paging at what is loaded; a further loadMore asks nothing.
        assertEquals(97, model.state.value.total)
        assertFalse(model.state.value.canLoadMore)
        model.loadMore()
        // Runs any posted work, so a further request, had one been started, would be recorded
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("page=1", "page=2", "page=3"), sent().map { it.substringBefore("&") })
    }

    @Test
    fun keywordIsSentOnlyAfterTypingPausesAndClearingIsImmediate() {
        total = 1
        page = { listOf(1) }
        val model = FilesViewModel(container)
        listOf("c", "ca", "cat").forEach(model::setKeyword)
        // 349 ms is just under the 350 ms debounce, so none of the three keystrokes has been sent
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(349))
        assertEquals(emptyList<String>(), sent())
        // The last millisecond fires one request carrying only the final keyword; c and ca are
        // never sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        until { sent().size == 1 }
        assertEquals("page=1&pageSize=50&dir=__all__&keyword=cat", sent().single())
        // Clearing sends straight away, with no idleFor, and the keyword parameter is left out.
        model.setKeyword("")
        until { sent().size == 2 }
        assertEquals("page=1&pageSize=50&dir=__all__", sent()[1])
    }

    @Test
    fun changesFromElsewhereAndMovesKeepAFilteredListInStep() {
        // Four rows, all in books, fill the filtered view.
        total = 4
        dir = "books"
        page = { (1..4).toList() }
        val model = FilesViewModel(container)
        model.setDirectory("books")
        until { model.state.value.records.size == 4 }
        val first = model.state.value.records[0]

        container.publish(FileChange.Updated(first.copy(remark = "封面")))
        container.publish(FileChange.Updated(model.state.value.records[1].copy(dir = "pets")))
        container.publish(FileChange.Updated(first.copy(id = 99, dir = "pets"))) // never in this view: the total stays
        container.publish(FileChange.Deleted(3))
        // Of the four changes, moving the second row to pets and deleting id 3 remove rows,
        // leaving ids 1 and 4; the remark update keeps row 1, and id 99 is ignored.
        until { model.state.value.records.size == 2 }
        assertEquals(listOf("封面", null), model.state.value.records.map { it.remark })
        // The total falls from 4 to 2 for the two removed rows only.
        assertEquals(2, model.state.value.total)

        // A batch move out of the filtered directory drops the rows; a move into it keeps them.
        runBlocking { model.move(setOf(1), "books") }
        assertEquals(listOf(1, 4), model.state.value.records.map { it.id })
        runBlocking { model.move(setOf(4), "pets") }
        assertEquals(listOf(1), model.state.value.records.map { it.id })
        // Moving id 4 to pets takes it out of the books view and lowers the total to 1.
        assertEquals(1, model.state.value.total)
    }
}
