/*
 * Gives the usage page its stat, hourly usage, samples and online-device answers. It checks the
 * formatted storage line and the daily count, then opens the samples dialog for the 09:00 hour. It
 * then runs 清空网盘: the confirm button stays disabled until the field holds exactly 确认清空. The stat
 * answer is swapped before clearing, so the refreshed line shows zero.
 */
package cn.welrolio.lingsi.feature.account

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The usage page's blocks, the upload samples of an hour, and 清空网盘 behind the exact phrase. */
@RunWith(RobolectricTestRunner::class)
class UsageScreenTest : AccountTestBase() {
    @Test
    fun usageShowsTheBlocksAndClearingNeedsTheExactPhrase() {
        // 1536 bytes of 1048576 shows as 1.5 KB / 1 MB. usagePercent 0.146 is shown as 0.1%, so
        // the value is already a percentage and is shown with one decimal.
        answers["/img/stat"] = """{"success":true,"totalSize":1536,"maxStorageSize":1048576,"usagePercent":0.146}"""
        // totalCount 2 against dailyLimit 20 gives the 2 / 20 个 line, and the single hourly entry
        // gives the 09:00 row.
        answers["/img/upload-usage"] = """{"success":true,"totalCount":2,"limitApplicable":true,"dailyLimit":20,"hourly":[{"hour":9,"count":2}]}"""
        answers["/img/upload-usage/samples"] = """{"success":true,"records":[{"fileName":"cat.png","clientIp":"127.0.0.1","uploadedAt":1700000000000}]}"""
        answers["/img/online-devices"] = """{"success":true,"data":{"limitApplies":true,"limit":2,"onlineCount":1,
            "devices":[{"deviceId":"android_x","platform":"ANDROID_APP","platformLabel":"Android 客户端","current":true}]}}"""
        openAccountTab()
        tapInList("使用情况")
        waitFor("1.5 KB / 1 MB（0.1%）")
        rule.onNodeWithText("2 / 20 个").assertExists()

        tapInList("09:00")
        waitFor("cat.png")
        rule.onNodeWithText("09:00 上传样本").assertExists()
        // The hour goes out as a query parameter. The server still answers by path alone, because
        // the dispatcher strips the query.
        assertTrue(requests.any { it.first == "/img/upload-usage/samples?hour=9" })
        rule.onNodeWithText("关闭").performClick()

        tapInList("清空网盘")
        val field = rule.onNode(hasSetTextAction())
        // A prefix of the phrase must not enable the button.
        field.performTextReplacement("确认")
        rule.onNodeWithText("清空").assertIsNotEnabled()
        field.performTextReplacement("确认清空")
        answers["/img/stat"] = """{"success":true,"totalSize":0,"maxStorageSize":1048576,"usagePercent":0}"""
        rule.onNodeWithText("清空").assertIsEnabled().performClick()
        waitFor("0 B / 1 MB（0.0%）")
        // Exactly one clear request, whose body is uid= followed by the session's uid and nothing
        // else.
        assertEquals(listOf("uid=${c.session.uid}"), requests.filter { it.first == "/img/clear-all" }.map { it.second })
    }
}
