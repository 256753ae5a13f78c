/*
 * Drives the AI 生图 chat, reached through the 工具 tab, against canned answers. openChat registers
 * the conversation list and capability, opens conversation c1 and waits for the quota line and the
 * empty input. The first test builds a prompt from a template, a reference image and generation
 * options, and sends it. It then swaps the status, messages and capability answers so the pending
 * reply turns into the image, and only after that reads the POST body. The second test walks
 * through a 429 refusal, a failed task and a disabled capability.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import cn.welrolio.lingsi.AppScreenTestBase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An AI chat reached from the tools tab, generating until the image arrives, and its error paths. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class AiTest : AppScreenTestBase() {
    private fun ok(data: String) = json("""{"success":true,"data":$data}""")
    private fun capability(remaining: Int, enabled: Boolean = true) =
        ok("""{"enabled":$enabled,"eligible":true,"dailyLimit":5,"remaining":$remaining,"maxInputImages":1,"maxOutputsPerTask":2}""")
    /**
     * Bodies already read off the server, keyed as "METHOD path"; putIfAbsent keeps only the first
     * body per route.
     */
    private val bodies = mutableMapOf<String, String>()

    /** The body of the first request made as [route] (requests are read off the server in order). */
    private fun body(route: String): String {
        while (route !in bodies) {
            // Gives up with an empty body after 5 seconds without a request, so the assertions
            // below fail and print it.
            val r = server.takeRequest(5, TimeUnit.SECONDS) ?: return ""
            // The key uses the encoded path without its query, matching routes as the tests write
            // them.
            bodies.putIfAbsent("${r.method} ${r.requestUrl!!.encodedPath}", r.body.readUtf8())
        }
        return bodies.getValue(route)
    }

    private fun openConversations() {
        container.settings.privacyAccepted.set(true)
        runBlocking { container.session.applyLogin("a@b.c_tok", "a@b.c") }
        launch()
        settleUntil { shows("工具") }
        click("工具")
        settleUntil { shows("AI 生图") }
        click("AI 生图")
    }

    private fun openChat(remaining: Int = 5) {
        answer("GET /ai/conversations", ok("""[{"id":"c1","title":"旧对话"}]"""))
        answer("GET /ai/capability", capability(remaining))
        openConversations()
        settleUntil { shows("旧对话") }
        click("旧对话")
        // Both must show: the quota line from the capability answer and the input's placeholder.
        settleUntil { shows("今日剩余 $remaining / 5 张") && shows("描述想要的画面") }
    }

    private fun prompt(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    /**
     * Invokes the send button's click action directly instead of a touch gesture.
     */
    private fun send() = rule.onNodeWithContentDescription("发送").performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun chatSendsPromptWithAReferenceAndPollsUntilTheImageArrives() {
        val url = "https://f.example/f/ai-1.png"
        answer("GET /ai/templates", ok("""[{"id":"t0","name":"海报","prompt":"活动海报"}]"""))
        answer("GET /img/history", json("""{"success":true,"total":2,"data":[
            {"id":1,"url":"https://f.example/f/a.png","fileName":"a.png","contentType":"image/png"},
            {"id":2,"url":"https://f.example/f/b.png","fileName":"b.png","contentType":"image/png"}]}"""))
        openChat()
        settleUntil { shows("海报") }
        click("海报")
        settleUntil { shows("活动海报") }
        prompt("a cat on the moon")

        // Only maxInputImages (1) reference image can be picked.
        rule.onNodeWithContentDescription("添加图片").performClick()
        // Image tiles are clickable nodes with no text, no content description and no text input;
        // the history answer gives two of them.
        val tiles = hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true) and !hasSetTextAction()
        settleUntil { rule.onAllNodes(tiles).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(tiles).onFirst().performClick()
        rule.onAllNodes(tiles).onFirst().performClick()
        settleUntil { shows("已选 1 张") }
        click("确定")

        rule.onNodeWithContentDescription("生成选项").performClick()
        click("横版 3:2")
        click("1") // count 1 → 2

        answer("POST /ai/generate", ok("""{"taskId":"t1"}"""))
        answer("GET /ai/generate/t1/status", ok("""{"status":"generating"}"""))
        // The user message carries a.png's URL, the picked reference with record id 1.
        val user = """{"id":"m1","role":"user","content":"a cat on the moon","images":["https://f.example/f/a.png"]}"""
        answer("GET /ai/conversations/c1/messages",
            ok("""[$user,{"id":"m2","role":"assistant","status":"generating","generatedImages":[{"id":"g1","status":"generating"}]}]"""))
        send()
        settleUntil { shows("生成中") && calls("GET /ai/generate/t1/status") > 0 }
        // The task finishes only once the pending reply has shown and been polled, however slow the machine.
        answer("GET /ai/generate/t1/status", ok("""{"status":"SUCCESS"}"""))
        answer("GET /ai/conversations/c1/messages",
            ok("""[$user,{"id":"m2","role":"assistant","status":"completed","generatedImages":[{"id":"g1","status":"completed","url":"$url"}]}]"""))
        // 3 / 5 is what the capability refresh after the finished task shows.
        answer("GET /ai/capability", capability(3))
        settleUntil { shows(url) && shows("今日剩余 3 / 5 张") && !shows("生成中") }
        val sent = body("POST /ai/generate")
        // Each field is checked as a substring, so field order and other fields do not matter; 横版
        // 3:2 became size 1536x1024, and quality medium is sent although the test never picks a
        // quality.
        listOf(""""conversationId":"c1"""", """"prompt":"a cat on the moon"""", """"inputImageRecordIds":[1]""",
            """"count":2""", """"size":"1536x1024"""", """"quality":"medium"""").forEach { assertTrue(sent, it in sent) }
    }

    @Test
    fun quotaRefusalAndAFailedTaskShowTheServerMessageAndAnUnusableCapabilityBlocksSending() {
        openChat()
        // The first send gets the 429 with the server's message; the resend after 知道了 gets task
        // t2.
        answer("POST /ai/generate",
            json("""{"success":false,"code":"ai.quota.exceeded","message":"今日 AI 生图次数已用完"}""", 429), ok("""{"taskId":"t2"}"""))
        answer("GET /ai/generate/t2/status", ok("""{"status":"failed","errorMessage":"内容不合规"}"""))
        prompt("a cat")
        send()
        settleUntil { shows("今日 AI 生图次数已用完") }
        click("知道了")
        settleUntil { !shows("次数已用完") }
        send() // the refused prompt is still there
        // Registered before t2's failure shows, so the capability fetch after it reports enabled
        // false and the screen shows 暂不可用.
        answer("GET /ai/capability", capability(5, enabled = false))
        settleUntil { shows("内容不合规") }
        click("知道了")
        settleUntil { shows("AI 生图暂不可用") }
        prompt("a dog")
        // With the capability disabled, sending stays off even with a new prompt typed.
        rule.onNodeWithContentDescription("发送").assertIsNotEnabled()
    }
}
