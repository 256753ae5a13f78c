package cn.welrolio.lingsi

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.welrolio.lingsi.core.network.ServerTestBase
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * The app under Robolectric against the test's MockWebServer: answers by route ("METHOD /path"; any other
 * route gets `{"success":true}`), the routes called, and the screen driven like the app host does.
 */
abstract class AppScreenTestBase : ServerTestBase() {
    // A queued dispatcher, so that effects resume on the main thread after network calls, as on a device.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    // Compose's UI dispatcher may still have a post on the main looper when the rule winds down; Robolectric
    // would drop it and leave that dispatcher stalled for the next test in this JVM, so it runs here.
    @get:Rule(order = 0)
    val drainMainLooper = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
            }
        }
    }

    protected val container: AppContainer get() = ApplicationProvider.getApplicationContext<LingsiApplication>().container
    private val answers = ConcurrentHashMap<String, ArrayDeque<MockResponse>>()
    private val seen: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun answerByRoute() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val route = "${request.method} ${request.requestUrl!!.encodedPath}"
                seen += route
                val queue = answers[route] ?: return json("""{"success":true}""")
                return synchronized(queue) { if (queue.size > 1) queue.removeFirst() else queue.first() }
            }
        }
    }

    @After
    fun closeActivity() {
        scenario?.close()
    }

    protected fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Answers [route] with [replies] in turn, the last one from then on. */
    protected fun answer(route: String, vararg replies: MockResponse) {
        answers[route] = ArrayDeque(replies.toList())
    }

    protected fun json(body: String, code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody(body)

    protected fun calls(route: String) = synchronized(seen) { seen.count { it == route } }

    protected fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Clicks through the node's action, so a snackbar over a small screen cannot take the touch. */
    protected fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    /** Lets the app's clock and network run until [done] holds (about 10 s at most). */
    protected fun settleUntil(done: () -> Boolean) {
        repeat(200) {
            if (done()) return
            Thread.sleep(50)
            rule.mainClock.advanceTimeBy(100)
            rule.waitForIdle()
        }
        assertTrue("the screen never got there", done())
    }
}
