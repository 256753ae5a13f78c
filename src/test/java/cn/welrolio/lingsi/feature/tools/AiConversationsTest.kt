package cn.welrolio.lingsi.feature.tools

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.welrolio.lingsi.NavScreenTest
import cn.welrolio.lingsi.Routes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** The AI conversations list with the day's quota; rename, delete, and a new conversation that opens its chat. */
class AiConversationsTest : NavScreenTest() {
    @Test
    fun deleteAndNewOpensTheChat() {
        var title: String? = "旧对话"
        reply("GET /ai/conversations") { """{"success":true,"data":[${title?.let { """{"id":"c1","title":"$it"}""" } ?: ""}]}""" }
        reply("DELETE /ai/conversations/c1") { title = null; """{"success":true}""" }
        reply("GET /ai/capability") { """{"success":true,"data":{"enabled":true,"eligible":true,"dailyLimit":5,"remaining":3}}""" }
        reply("POST /ai/conversations") { """{"success":true,"data":{"id":"c9","title":"新对话"}}""" }
        open(Routes.AI)
        waitText("今日剩余 3 / 5 张")
        waitText("旧对话")
        rule.onNodeWithContentDescription("删除对话").performClick()
        rule.onNodeWithText("删除").performClick()
        waitText("还没有对话")
        rule.onNodeWithText("新对话").performClick()
        waitSent("GET /ai/conversations/c9/messages")
        assertEquals("c9", nav.currentBackStackEntry?.arguments?.getString("id"))
    }

    // Under Robolectric a dialog wider than the platform's preferred dialog width (320dp; a text field's 280dp plus the
    // dialog's padding is wider) never lets Compose get idle on a screen wider than that, so this test runs at 320dp.
    @Test
    @Config(qualifiers = "w320dp-h1000dp")
    fun renameSendsTheTrimmedTitle() {
        var title = "旧对话"
        reply("GET /ai/conversations") { """{"success":true,"data":[{"id":"c1","title":"$title"}]}""" }
        reply("PUT /ai/conversations/c1") { title = org.json.JSONObject(it.body.readUtf8()).getString("title"); """{"success":true}""" }
        open(Routes.AI)
        waitText("旧对话")
        rule.onNodeWithContentDescription("重命名").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("  新名字 ")
        rule.onNodeWithText("保存").performClick()
        waitText("新名字")
        assertEquals("新名字", title)
    }
}
