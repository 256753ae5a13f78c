/*
 * Drives the AI 改图 dialog of a file's detail page against canned server answers. Each test first
 * registers answers for the capability, task-creation and task-polling routes. openAiEdit then
 * logs in as a member, opens a.png from the 文件 tab and opens the dialog, so those answers are
 * ready when the screens fetch them. A capability answer is registered again just before an action
 * whose later capability fetch should show the lowered count. The first test also reads the
 * recorded task-creation request to check the JSON the dialog sent.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.welrolio.lingsi.AppScreenTestBase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AI 改图 on an image opened from the 文件 tab, its result a new file; the day's quota and a failed task. */
@RunWith(RobolectricTestRunner::class)
// Tall enough for the detail page's lazy list to hold its AI 改图 row without scrolling.
@Config(qualifiers = "w360dp-h2400dp")
class AiEditTest : AppScreenTestBase() {
    private fun ok(data: String) = json("""{"success":true,"data":$data}""")
    private fun capability(remaining: Int) = answer("GET /api/image-processing/ai-edit/capability",
        ok("""{"enabled":true,"eligible":true,"transparentBackgroundAvailable":true,"dailyLimit":5,"remaining":$remaining}"""))
    /**
     * Each state becomes one success-wrapped answer for the poll route, in order, so e1 reports
     * PROCESSING before SUCCESS.
     */
    private fun task(id: String, vararg states: String) =
        answer("GET /api/image-processing/ai-edit/tasks/$id", *states.map { ok(it) }.toTypedArray())

    /** A member opens a.png from the 文件 tab, then its AI 改图 row. */
    private fun openAiEdit() {
        answer("GET /login/info", json("""{"success":true,"email":"a@b.c","detail":{"isActiveVip":true,"vipLevel":"MONTH","vipEndTime":"2030-01-01 00:00:00"}}"""))
        answer("GET /img/history", json("""{"success":true,"total":1,"data":[{"id":7,"url":"https://f.example/f/a.png","fileName":"a.png","contentType":"image/png"}]}"""))
        container.settings.privacyAccepted.set(true)
        runBlocking { container.session.applyLogin("a@b.c_tok", "a@b.c") }
        launch()
        settleUntil { shows("文件") }
        rule.onNode(hasText("文件") and isSelectable()).performClick()
        settleUntil { shows("a.png") }
        click("a.png")
        settleUntil { onDetail() }
        reopen()
    }

    /** The detail page's own 文件名 row (the files tab's search field only mentions it). */
    private fun onDetail() = rule.onAllNodes(hasText("文件名")).fetchSemanticsNodes().isNotEmpty()

    private fun reopen() {
        click("AI 改图")
        // Waits on 今日 because both the remaining-count line and the used-up message contain it, so
        // reopen works with a full quota and an empty one.
        settleUntil { shows("今日") }
    }

    /**
     * Needs exactly one editable field on screen, since onNode fails when several nodes match.
     */
    private fun prompt(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun editsWithATransparentBackgroundIntoANewFileThatOpens() {
        capability(2)
        answer("POST /api/image-processing/ai-edit/tasks", ok("""{"taskId":"e1"}"""))
        task("e1", """{"status":"PROCESSING"}""",
            """{"status":"SUCCESS","result":{"id":8,"url":"https://f.example/f/a-ai.png","fileName":"a-ai.png","contentType":"image/png"}}""")
        openAiEdit()
        settleUntil { shows("今日剩余 2 / 5 次") }
        prompt("去掉背景")
        // The last toggleable node is the transparent-background switch; the body check below
        // expects transparentBackground true.
        rule.onAllNodes(isToggleable()).onLast().performClick()
        // Registered after 2 / 5 has shown, so only the fetch after the task succeeds sees 1.
        capability(1)
        click("开始改图")
        settleUntil { shows("改图中") }
        settleUntil { shows("已存为新文件：a-ai.png") && shows("今日剩余 1 / 5 次") }
        var sent: okhttp3.mockwebserver.RecordedRequest
        // Skips the login, history and capability requests recorded before it; takeRequest returns
        // null after 5 seconds, so the !! fails the test if the POST never came.
        do sent = server.takeRequest(5, TimeUnit.SECONDS)!! while (sent.path != "/api/image-processing/ai-edit/tasks")
        // uploadRecordId 7 is a.png's id from the history answer.
        assertEquals("""{"uploadRecordId":7,"prompt":"去掉背景","transparentBackground":true}""", sent.body.readUtf8())

        click("查看新文件")
        settleUntil { !shows("已存为新文件") && shows("a-ai.png") && onDetail() }
    }

    @Test
    fun aReachedQuotaBlocksTheEditAndAFailedTaskShowsWhy() {
        capability(0)
        openAiEdit()
        settleUntil { shows("今日 AI 改图次数已用完（每日 5 次）") }
        prompt("黑白")
        // A typed prompt does not enable 开始改图 while remaining is 0.
        rule.onNodeWithText("开始改图").assertIsNotEnabled()
        // Closing lets reopen load the capability again, now with remaining 1.
        rule.onNodeWithContentDescription("关闭").performClick()

        capability(1)
        answer("POST /api/image-processing/ai-edit/tasks", ok("""{"taskId":"e2"}"""))
        task("e2", """{"status":"FAILED","errorCode":"aiEdit.input.unreadable"}""")
        reopen()
        prompt("黑白")
        click("开始改图")
        settleUntil { shows("改图失败：aiEdit.input.unreadable") }
        click("知道了")
        // 知道了 clears the error and leaves the dialog ready for another try.
        settleUntil { shows("开始改图") && !shows("改图失败") }
    }
}
