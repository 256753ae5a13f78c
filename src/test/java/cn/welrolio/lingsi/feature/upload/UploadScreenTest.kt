/*
 * Opens the upload page, flips its first switch and checks that the randomPath setting is now on.
 * It then puts text on the clipboard, taps the paste-upload button and checks that the POST to
 * /img/upload carries a randomPath part whose value is true.
 */
package cn.welrolio.lingsi.feature.upload

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.welrolio.lingsi.NavScreenTest
import cn.welrolio.lingsi.Routes
import org.junit.Assert.assertTrue
import org.junit.Test

/** The upload page: its 随机路径 switch sets the setting that the next upload sends. */
class UploadScreenTest : NavScreenTest() {
    @Test
    fun randomPathSwitchGoesIntoTheUpload() {
        open(Routes.UPLOAD)
        // Relies on the random-path switch being the first toggleable node on the page.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        assertTrue(container.settings.randomPath.value)
        container.app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "一段文字"))
        rule.onNodeWithText("粘贴剪贴板内容上传").performClick()
        val body = waitSent("POST /img/upload").body.readUtf8()
        // Matches the part's name line, one more header line, a blank line and then the value
        // "true".
        assertTrue(body, Regex("name=\"randomPath\"\r\n.*\r\n\r\ntrue\r\n").containsMatchIn(body))
    }
}
