/*
 * Opens the feedback route through NavScreenTest with a support summary of only spaces pending. It
 * checks that the summary is consumed on opening, and that submitting empty content shows an error
 * and sends nothing. It then fills the content, contact and type, checks the posted JSON, and
 * waits for navigation back to the upload route.
 */
package cn.welrolio.lingsi.feature.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.welrolio.lingsi.NavScreenTest
import cn.welrolio.lingsi.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Submitting feedback. */
class FeedbackTest : NavScreenTest() {
    /**
     * Finds a text field by the label it shows; onFirst takes the first match if more than one
     * field node carries that text.
     */
    private fun field(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst()

    @Test
    fun refusesEmptyContentThenSendsPrefilledSummaryWithDiagnostics() {
        // Only spaces, so the prefilled content trims to nothing and the submit must still be
        // refused.
        container.pendingSupportFeedback = "   "
        open(Routes.FEEDBACK)
        waitText("反馈类型")
        // The support summary is read once and cleared.
        assertNull(container.pendingSupportFeedback)
        rule.onNodeWithText("提交").performClick()
        waitText("请填写反馈内容")
        assertNull(sent("POST /api/img-cloud/feedback"))
        rule.onNodeWithText("知道了").performClick()

        field("反馈内容").performTextReplacement(" 上传卡住 ")
        field("联系方式").performTextReplacement("a@b.com")
        rule.onNodeWithText("功能建议").performClick()
        rule.onNodeWithText("提交").performClick()
        val body = waitSent("POST /api/img-cloud/feedback").body.readUtf8()
        // The content is sent trimmed, and the 功能建议 chip maps to feedbackType suggestion.
        assertTrue(body, body.contains("\"feedbackType\":\"suggestion\",\"content\":\"上传卡住\""))
        assertTrue(body, body.contains("\"contact\":\"a@b.com\"") && body.contains("\"pageUrl\":\"android-app://account/feedback\""))
        // After a successful submit the app navigates to the upload route, which can take a
        // moment.
        rule.waitUntil(5_000) { nav.currentDestination?.route == Routes.UPLOAD }
        assertEquals(Routes.UPLOAD, nav.currentDestination?.route)
    }
}
