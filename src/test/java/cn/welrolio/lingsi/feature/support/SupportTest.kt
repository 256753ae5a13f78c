/*
 * Opens the support screen with a canned config and a chat reply streamed as server-sent events,
 * asks the one quick question, and checks the request, the rendered answer and card, and the
 * rating that follows.
 */
package cn.welrolio.lingsi.feature.support

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.welrolio.lingsi.NavScreenTest
import cn.welrolio.lingsi.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The smart customer-support chat. */
class SupportTest : NavScreenTest() {
    /**
     * Formats each payload as a data: line followed by a blank line, the server-sent events
     * framing.
     */
    private fun events(vararg data: String) = data.joinToString("") { "data: $it\n\n" }

    @Test
    fun askQuickQuestionStreamsAnswerWithCardAndRates() {
        reply("GET /api/customer-service/config") { """{"enabled":true,"quickQuestions":[{"title":"上传失败怎么办？","emoji":"📤"}]}""" }
        reply("POST /api/customer-service/chat") {
            // The two ai_response events carry growing text, the second being the full answer;
            // message_meta supplies the id m1 that the rating uses, and [DONE] ends the stream.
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
        // Only the start of the body is pinned, up to the context source.
        assertTrue(body, body.startsWith("""{"message":"上传失败怎么办？","locale":"zh","context":{"source":"android-app""""))
        waitText("请检查网络后重试")
        rule.onNodeWithText("上传排查").assertExists()
        rule.onNodeWithText("Trace ID：T-42").assertExists()
        rule.onNodeWithText("1. 重试").assertExists()

        rule.onNodeWithText("👍").performClick()
        val rating = waitSent("POST /api/customer-service/rating")
        assertEquals("""{"messageId":"m1","rating":1}""", rating.body.readUtf8())
        // The rating reuses the chat's conversation header.
        assertEquals(chat.getHeader("makers-conversation-id"), rating.getHeader("makers-conversation-id"))
        waitText("👍 已评价")
    }
}
