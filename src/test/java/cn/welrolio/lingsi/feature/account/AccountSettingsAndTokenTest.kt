/*
 * Drives the app's 我的 tab against the mock server from AccountTestBase. Each test sets the JSON a
 * path answers in answers, taps through the UI by its visible text, then checks what the screen
 * shows and the request bodies kept in requests. The settings test edits the host, lifecycle days
 * and prewarm, and rewrites the /login/info answer so the profile refreshed after saving carries
 * the new values. The token test checks copy and regenerate for a member, then swaps the token
 * answer to one that grants nothing and reopens the page.
 */
package cn.welrolio.lingsi.feature.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Upload settings and the personal API token. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsAndTokenTest : AccountTestBase() {
    @Test
    fun savedSettingsComeBackFromTheRefreshedProfile() {
        // Two host options. The profile signed in by openAccountTab has host h1.example and
        // lifecycleDays 180, which is why 180 shows before anything is edited.
        answers["/config/upload-host-options"] = """{"success":true,"data":["h1.example","h2.example"]}"""
        openAccountTab()
        tapInList("上传设置")
        waitFor("h2.example")
        rule.onNodeWithText("180").assertExists()

        rule.onNodeWithText("h2.example").performClick()
        // The page has one text field here, so hasSetTextAction alone finds the lifecycle-days
        // input.
        rule.onNode(hasSetTextAction()).performTextReplacement("30")
        tapInList("上传预热")
        // The profile answer is changed before saving, so the refresh after the save returns the
        // saved values. The replaced substring must match openAccountTab's JSON exactly, or
        // replace changes nothing and the last check fails.
        answers["/login/info"] = answers["/login/info"]!!.replace(""""host":"h1.example","lifecycleDays":180""",
            """"host":"h2.example","lifecycleDays":30,"enableUploadPrewarm":true""")
        tapInList("保存")
        waitFor("设置已保存")
        // The lifecycle days go out as the string "30", not a number. The keys come in the order
        // lifecycleDays, host, enableUploadPrewarm.
        assertEquals("""{"lifecycleDays":"30","host":"h2.example","enableUploadPrewarm":true}""",
            requests.last { it.first == "/admin/config/update" }.second)
        scrollTo("30")
        // 30 comes only from the rewritten /login/info answer, so this proves the session's
        // profile was reloaded after the save.
        assertEquals(30, c.session.current.profile?.lifecycleDays)
    }

    @Test
    fun membersGetAndRegenerateTheTokenOthersSeeTheUpgradeHint() {
        // canGenerateToken is false but canRegenerateToken is true, so the page offers 重新生成 rather
        // than 生成 Token.
        answers["/login/api/token"] = """{"success":true,"token":"tok-1","canGenerateToken":false,"canRegenerateToken":true,"remainingVipDays":12}"""
        answers["/login/api/token/regenerate"] = """{"success":true,"token":"tok-2","canGenerateToken":false,"canRegenerateToken":true,"remainingVipDays":12}"""
        openAccountTab()
        tapInList("API Token")
        waitFor("tok-1")
        rule.onNodeWithText("会员剩余 12 天").assertExists()
        rule.onNodeWithText("复制").performClick()
        assertEquals("tok-1", clipboardText())
        rule.onNodeWithText("重新生成").performClick()
        waitFor("tok-2")

        // A non-member: the server grants nothing, so no generate button, only the hint.
        answers["/login/api/token"] = """{"success":true,"token":"","canGenerateToken":false,"canRegenerateToken":false}"""
        // The regenerate snackbar must appear and then vanish before 返回 is tapped.
        waitFor("Token 已生成")
        waitGone("Token 已生成")
        rule.onNodeWithContentDescription("返回").performClick()
        // Reopening the page fetches /login/api/token again, which now answers with an empty token
        // and no grants.
        tapInList("API Token")
        waitFor("API Token 为会员专享功能")
        rule.onAllNodesWithText("生成 Token").assertCountEquals(0)
        rule.onAllNodesWithText("重新生成").assertCountEquals(0)
    }
}
