/*
 * Runs MainActivity against a local MockWebServer, with the app pointed at it through the
 * lingsi.baseUrl system property. The tests cover three paths: accepting consent leads to the
 * first network calls, the notice and the tabs; an upload rejected for the device limit leads to a
 * dialog and then the login screen; declining consent finishes the activity. The dispatcher
 * answers on the server's thread and records each path without its query. The test reads that list
 * on its own thread.
 */
package cn.welrolio.lingsi

import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.welrolio.lingsi.feature.upload.UploadStaging
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: consent dialog, then the shell with its tabs, against a server on this machine. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val server = MockWebServer()
    /**
     * Written by the server thread and read by the test, so every access is synchronized on the
     * list.
     */
    private val paths = mutableListOf<String>()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty().substringBefore('?')
                synchronized(paths) { paths += path }
                // Every upload gets a 429 with the device-limit code, which is what makes the
                // dialog appear in the upload test.
                if (path == "/img/upload") return MockResponse().setResponseCode(429)
                    .setBody("""{"success":false,"code":"upload.onlineDevice.limitExceeded","message":"在线设备已达上限"}""")
                // The notice endpoint returns one notice. Every other path gets a success with an
                // empty data object.
                return MockResponse().setBody(
                    if (path == "/api/notice/active") """{"success":true,"data":[{"noticeId":"n1","title":"维护通知","content":"<p>今晚维护</p>"}]}"""
                    else """{"success":true,"data":{}}""",
                )
            }
        }
        server.start()
        // server.url adds a trailing slash; it is trimmed off before the value is handed to the
        // app.
        System.setProperty("lingsi.baseUrl", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stopServer() {
        server.shutdown()
        // The property is cleared so later tests in the same JVM do not inherit this server's
        // address.
        System.clearProperty("lingsi.baseUrl")
    }

    @Test
    fun acceptingConsentStartsTheAppAndItsTabs() {
        rule.onNodeWithText("用户服务协议与隐私政策").assertExists()
        // Nothing reaches the server before consent.
        rule.waitForIdle()
        // Idling first lets startup work run, so an empty list means nothing was sent, not just
        // nothing sent yet.
        assertTrue(synchronized(paths) { paths.isEmpty() })

        rule.onNodeWithText("同意").performClick()
        // The notice title can only appear after the notice request has been answered, so seeing
        // it proves the post-consent calls ran.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("维护通知").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("用户服务协议与隐私政策").assertCountEquals(0)
        assertTrue(rule.activity.container.settings.privacyAccepted.value)
        assertTrue(synchronized(paths) { paths.containsAll(listOf("/api/app-updates/check", "/api/notice/active")) })
        // Each tab label must sit on a selectable node, so the same text elsewhere on screen does
        // not count.
        listOf("上传", "文件", "工具", "我的").forEach { rule.onNode(hasText(it) and isSelectable()).assertExists() }

        // The notice card opens the notices page.
        rule.onNodeWithText("维护通知").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("公告").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("返回").performClick()
        // Going back returns to the shell, identified by the "随机路径" text.
        rule.onNodeWithText("随机路径").assertExists()
    }

    @Test
    fun uploadHittingTheDeviceLimitOpensTheDialog() {
        rule.onNodeWithText("同意").performClick()
        val c = rule.activity.container
        // Stages a 3-byte file and enqueues it on the UI thread. The server's 429 reply to the
        // upload is what raises the dialog.
        rule.runOnUiThread { c.uploads.enqueue(listOf(UploadStaging.stage(c.app, byteArrayOf(1, 2, 3), "a.png")), "默认目录", false) }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("设备数量已达上限").fetchSemanticsNodes().isNotEmpty() }
        // The dialog shows the server's message text as sent.
        rule.onNodeWithText("在线设备已达上限").assertExists()
        rule.onNodeWithText("去登录").performClick()
        rule.onNodeWithText("获取验证码").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("随机路径").assertExists()
    }

    @Test
    fun decliningConsentLeavesTheApp() {
        rule.onNodeWithText("不同意").performClick()
        // Declining finishes the activity and leaves privacyAccepted false.
        assertTrue(rule.activity.isFinishing)
        assertFalse(rule.activity.container.settings.privacyAccepted.value)
    }
}
