package cn.welrolio.lingsi

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import cn.welrolio.lingsi.core.ui.LingsiTheme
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Screens reached through the app's own navigation graph ([AppNavHost]) with a signed-in session,
 * against a MockWebServer that answers "METHOD /path" from [replies] (anything else: an empty success).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
abstract class NavScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val server = MockWebServer()
    protected val replies = ConcurrentHashMap<String, (RecordedRequest) -> String>()
    protected val requests = CopyOnWriteArrayList<RecordedRequest>()
    protected val container: AppContainer get() = ApplicationProvider.getApplicationContext<LingsiApplication>().container
    protected val base: String get() = server.url("/").toString().trimEnd('/')
    protected lateinit var nav: NavHostController

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val body = replies["${request.method} ${request.path.orEmpty().substringBefore('?')}"]?.invoke(request)
                return if (body == null) MockResponse().setBody("""{"success":true}""")
                else MockResponse().setResponseCode(if (body.contains("\"success\":false")) 400 else 200).setBody(body)
                    // A body of "data:" lines is a server-sent event stream.
                    .apply { if (body.startsWith("data:")) setHeader("Content-Type", "text/event-stream") }
            }
        }
        server.start()
        System.setProperty("lingsi.baseUrl", base)
        container.settings.privacyAccepted.set(true)
        runBlocking { container.session.applyLogin("a@b.c_tok", "a@b.c") }
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("lingsi.baseUrl")
    }

    protected fun reply(call: String, body: (RecordedRequest) -> String) { replies[call] = body }

    /** Shows the app's navigation graph and goes to [route]. */
    protected fun open(route: String) {
        rule.setContent {
            LingsiTheme {
                CompositionLocalProvider(LocalContainer provides container) {
                    nav = rememberNavController()
                    AppNavHost(nav, container.session, container.settings, container.uploads, container.api)
                }
            }
        }
        rule.runOnIdle { nav.navigate(route) }
    }

    protected fun waitText(text: String, substring: Boolean = true) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** The last request made as "METHOD /path". */
    protected fun sent(call: String): RecordedRequest? =
        requests.lastOrNull { "${it.method} ${it.path.orEmpty().substringBefore('?')}" == call }

    /** Waits for [call] while the main thread runs, as on a device (a reply to an earlier call resumes there first). */
    protected fun waitSent(call: String): RecordedRequest {
        rule.waitUntil(5_000) { rule.waitForIdle(); sent(call) != null }
        return sent(call)!!
    }
}
