package cn.welrolio.lingsi.feature.support

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.welrolio.lingsi.NavScreenTest
import cn.welrolio.lingsi.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** S1 smart customer-support chat. */
class SupportTest : NavScreenTest() {
    private fun events(vararg data: String) = data.joinToString("") { "data: $it\n\n" }

    @Test
    fun askQuickQuestionStreamsAnswerWithCardAndRates() {
        reply("GET /api/customer-service/config") { """{"enabled":true,"quickQuestions":[{"title":"上传失败怎么办？","emoji":"📤"}]}""" }
        reply("POST /api/customer-service/chat") {
            events(
                """{"type":"workflow_step","label":"正在查找"}""",
                """{"type":"message_meta","messageId":"m1"}""",
                """{"type":"ai_response","content":"请检查"}""",
                """{"type":"ai_response","content":"请检查网络后重试"}""",
                """{"type":"card","cardType":"upload_issue","data":{"issue":{"fileName":"a.png","traceId":"T-42"},"steps":["重试"]}}""",
                "[DONE]",
            )
        }
        reply("POST /api/customer-service/rating") { """{"success":true}""" }
        open(Routes.SUPPORT)
        waitText("图床小镇客服助手")
        rule.onNodeWithText("📤 上传失败怎么办？").performClick()
        val chat = waitSent("POST /api/customer-service/chat")
        assertTrue(chat.getHeader("makers-conversation-id")!!.isNotEmpty())
        val body = chat.body.readUtf8()
        assertTrue(body, body.startsWith("""{"message":"上传失败怎么办？","locale":"zh","context":{"source":"android-app""""))
        waitText("请检查网络后重试")
        rule.onNodeWithText("上传排查").assertExists()
        rule.onNodeWithText("Trace ID：T-42").assertExists()
        rule.onNodeWithText("1. 重试").assertExists()

        rule.onNodeWithText("👍").performClick()
        val rating = waitSent("POST /api/customer-service/rating")
        assertEquals("""{"messageId":"m1","rating":1}""", rating.body.readUtf8())
        assertEquals(chat.getHeader("makers-conversation-id"), rating.getHeader("makers-conversation-id"))
        waitText("👍 已评价")
    }

    @Test
    fun disabledConfigRetriesAndInterruptedStreamIsReported() {
        var enabled = false
        reply("GET /api/customer-service/config") { """{"enabled":$enabled}""" }
        reply("POST /api/customer-service/chat") { events("""{"type":"ai_response","content":"半句"}""") }
        open(Routes.SUPPORT)
        waitText("客服暂未开启")
        rule.onNodeWithText("意见反馈").assertExists()
        enabled = true
        rule.onNodeWithText("重试").performClick()
        waitText("图床小镇客服助手")
        // An empty config list gives no quick questions.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("  分享打不开  ")
        rule.onNodeWithText("发送").performClick()
        assertTrue(waitSent("POST /api/customer-service/chat").body.readUtf8().startsWith("""{"message":"分享打不开""""))
        // A stream that closes without [DONE] keeps its text and notes the interruption.
        waitText("连接已中断，可以重新提问")
        rule.onNodeWithText("半句").assertExists()
    }
}
