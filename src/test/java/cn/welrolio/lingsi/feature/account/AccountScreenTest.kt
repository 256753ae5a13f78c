/*
 * Drives the account tab UI against a mock server whose answers map request paths to bodies; the
 * requests list records each path with its body. Tests open the tab, wait for text to appear, tap
 * list items and then check the settings, session, clipboard, started intents or recorded requests
 * behind the screen.
 */
package cn.welrolio.lingsi.feature.account

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.welrolio.lingsi.core.links.LinkFormat
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 我的 tab: overview and preferences, about and updates, deletion and log-out. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest : AccountTestBase() {
    @Test
    fun overviewShowsTheAccountAndPreferencesWriteTheSettings() {
        // The stat answer's 2048 bytes is shown as 2 KB further down the list.
        answers["/img/stat"] = """{"success":true,"totalSize":2048}"""
        openAccountTab()
        waitFor("月卡会员")
        rule.onNodeWithText("2030-01-01 00:00:00").assertExists()
        rule.onNodeWithText("设备 ID").performClick()
        // Tapping the device ID copies the session uid, and the confirmation disappears on its
        // own.
        assertEquals(c.session.uid, clipboardText())
        waitGone("设备 ID 已复制")
        scrollTo("2 KB")

        tapInList("融合复制格式")
        rule.onNodeWithText("Markdown").performClick()
        // Choosing Markdown writes the copy format setting at once, and the picker shows the new
        // value.
        assertEquals(LinkFormat.MARKDOWN, c.settings.copyFormat)
        rule.onNodeWithText("Markdown").assertExists()
        tapInList("上传使用随机路径")
        assertTrue(c.settings.randomPath.value)
    }

    @Test
    fun checkForUpdatesSaysUpToDateOrOffersTheReleaseAndInstallsIt() {
        openAccountTab()
        tapInList("检查更新")
        waitFor("已是最新版本")
        rule.onNodeWithText("知道了").performClick()

        val apk = "apk bytes".toByteArray()
        // Lowercase hex this time, with the APK bytes served by the same mock server that answers
        // the check.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        answers["/app.apk"] = String(apk)
        answers["/api/app-updates/check"] = """{"success":true,"updateAvailable":true,"release":{"packageName":"${c.app.packageName}",
            "versionCode":5,"versionName":"1.0.4","apkSize":${apk.size},"sha256":"$sha","downloadUrl":"${server.url("/app.apk")}",
            "releaseNotes":"修复若干问题"}}"""
        rule.onNodeWithText("检查更新").performClick()
        waitFor("版本 1.0.4 (5)")
        rule.onNodeWithText("修复若干问题").assertExists()
        rule.onNodeWithText("立即更新").performClick()
        // The release dialog closes once the download has been verified.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("版本 1.0.4 (5)").fetchSemanticsNodes().isEmpty() }
        // Installation starts an ACTION_VIEW intent typed as an Android package archive.
        val install = shadowOf(c.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun deletionShowsTheServerAnswerAndLogOutClearsTheSessionButKeepsTheUid() {
        answers["/api/img-cloud/account-deletion-requests"] = """{"success":true,"message":"账号删除申请已提交，后续将由管理员处理"}"""
        openAccountTab()
        val uid = c.session.uid
        tapInList("注销账号")
        rule.onNodeWithText("提交注销申请").performClick()
        waitFor("申请已提交")
        // The dialog shows the server's message verbatim.
        rule.onNodeWithText("账号删除申请已提交，后续将由管理员处理").assertExists()
        rule.onNodeWithText("知道了").performClick()

        tapInList("退出登录")
        rule.onNodeWithText("确定退出登录？").assertExists()
        // The last matching node is the dialog's confirm button, and the first is the list item.
        rule.onAllNodesWithText("退出登录").onLast().performClick()
        // Logging out clears idInfo but keeps the uid. It reports offline to the monitor endpoint
        // and calls logout; afterwards the log-out item is gone.
        rule.waitUntil(5_000) { c.session.current.idInfo == null }
        scrollTo("登录 / 注册")
        assertEquals(uid, c.session.uid)
        assertTrue(requests.any { it.first == "/img/monitor" && it.second.contains("\"offline\":true") })
        assertTrue(requests.any { it.first == "/login/logout" })
        rule.onAllNodesWithText("退出登录").assertCountEquals(0)
    }
}
