package cn.welrolio.lingsi.feature.account

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import cn.welrolio.lingsi.MainActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule

/**
 * The app under Robolectric against a MockWebServer that answers each path with the body the test
 * set in [answers] (an empty success otherwise) and keeps every request (path with query, body); consent is given and an
 * account signs in before the test opens the 我的 tab.
 */
abstract class AccountTestBase {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    protected val server = MockWebServer()
    protected val answers = ConcurrentHashMap<String, String>()
    protected val requests = CopyOnWriteArrayList<Pair<String, String>>()
    protected val c get() = rule.activity.container

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request.path.orEmpty() to request.body.readUtf8()
                return MockResponse().setBody(answers[request.path.orEmpty().substringBefore('?')] ?: """{"success":true,"data":{}}""")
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

    /** Signs in an account (a member when [vip]) and opens the 我的 tab. */
    protected fun openAccountTab(vip: Boolean = true) {
        answers["/login/info"] = """{"success":true,"email":"a@b.c","detail":{"isActiveVip":$vip,"vipLevel":"MONTH",
            "vipEndTime":"2030-01-01 00:00:00","config":{"host":"h1.example","lifecycleDays":180}}}"""
        c.settings.privacyAccepted.set(true)
        runBlocking { c.session.applyLogin("a@b.c_tok", "a@b.c") }
        rule.onNodeWithText("我的").performClick()
        waitFor("a@b.c")
    }

    protected fun clipboardText() =
        c.app.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    protected fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until the snackbar [text] is gone, as it would take the taps meant for the rows under it. */
    protected fun waitGone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Scrolls the page's list until [text] shows. */
    protected fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    protected fun tapInList(text: String) {
        scrollTo(text)
        rule.onNodeWithText(text).performClick()
    }
}
