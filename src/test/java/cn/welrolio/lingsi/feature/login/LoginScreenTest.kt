/*
 * Launches the app through AppScreenTestBase and signs in two ways against canned replies. The
 * first is email plus code, where a rejected code must leave the form intact. The second is the
 * WeChat mini-program flow, which opens the link, polls the session status and consumes the
 * session once it is confirmed. answer takes one or more responses per method and path, and the
 * tests expect them served in order, each later reply being the next step of the same flow.
 * openLogin is called only after all replies are set up.
 */
package cn.welrolio.lingsi.feature.login

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import cn.welrolio.lingsi.AppScreenTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest : AppScreenTestBase() {

    /**
     * Finds a text field whose text is label; a filled field is then found by its content, as with
     * 000000.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    private fun openLogin() {
        container.settings.privacyAccepted.set(true)
        launch()
        settleUntil { shows("登录后上传") }
        click("登录")
        settleUntil { shows("邮箱验证码登录") }
        // Clicks the first toggleable node through its OnClick semantics action rather than
        // performClick.
        rule.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun emailCodeSignsInAndAWrongCodeKeepsTheInputs() {
        // The first attempt answers 400 with the invalid-code error; the second returns the token.
        answer(
            "POST /login/verify-code",
            json("""{"success":false,"code":"login.code.invalid","message":"验证码错误"}""", 400),
            json("""{"success":true,"idInfo":"a@b.c_tok"}"""),
        )
        answer("GET /login/info", json("""{"success":true,"email":"a@b.c","detail":{"username":"a@b.c"}}"""))
        openLogin()
        // The server has mini-program sign-in off, so that section stays hidden.
        assertFalse(shows("微信登录"))

        field("邮箱").performTextReplacement("a@b.c")
        click("获取验证码")
        // Both the sent notice and the resend countdown must be shown.
        settleUntil { shows("验证码已发送，请查收邮件") && shows("s 后重发") }
        field("验证码").performTextReplacement("000000")
        click("登录")
        settleUntil { shows("验证码错误") }
        // The wrong code leaves the email and code in place and the session logged out.
        assertTrue(shows("a@b.c") && shows("000000") && !container.session.current.isLoggedIn)

        field("000000").performTextReplacement("123456")
        click("登录")
        settleUntil { shows("登录成功") && !shows("邮箱验证码登录") }
        assertEquals("a@b.c_tok", container.session.current.idInfo)
        // One call per attempt: the failed one and the successful one.
        assertEquals(2, calls("POST /login/verify-code"))

        // Next time the form offers the email last signed in with.
        container.session.requestLogin()
        settleUntil { shows("使用上次登录邮箱：a@b.c") }
        click("使用上次登录邮箱：a@b.c")
        settleUntil { !shows("使用上次登录邮箱") }
        field("a@b.c").assertExists()
    }

    @Test
    fun weChatSignInPollsUntilConfirmedAndACancelledSessionEnds() {
        answer("GET /login/wx/web/config", json("""{"isSuccess":true,"enabled":true}"""))
        answer(
            "POST /login/wx/web/session",
            json("""{"isSuccess":true,"sessionId":"s1","status":"PENDING","miniProgramUrlLink":"weixin://dl/s1"}"""),
            json("""{"isSuccess":true,"sessionId":"s2","status":"PENDING","miniProgramUrlLink":"weixin://dl/s2"}"""),
        )
        // s1 reports CANCELLED on its first poll, which ends that attempt.
        answer("GET /login/wx/web/session/s1", json("""{"isSuccess":true,"sessionId":"s1","status":"CANCELLED"}"""))
        // s2 is SCANNED on the first poll and CONFIRMED on the second.
        answer(
            "GET /login/wx/web/session/s2",
            json("""{"isSuccess":true,"sessionId":"s2","status":"SCANNED"}"""),
            json("""{"isSuccess":true,"sessionId":"s2","status":"CONFIRMED"}"""),
        )
        // The consume reply sets the id_info cookie, which becomes the session's idInfo.
        answer("POST /login/wx/web/session/s2/consume", json("""{"isSuccess":true}""").addHeader("Set-Cookie", "id_info=wx@b.c_t; Path=/"))
        openLogin()
        settleUntil { shows("微信登录（跳转小程序）") }

        click("微信登录（跳转小程序）")
        settleUntil { shows("已在小程序中取消登录") }
        // The first click started an activity whose data is s1's mini-program link.
        assertEquals("weixin://dl/s1", shadowOf(container.app).nextStartedActivity.dataString)

        click("微信登录（跳转小程序）")
        settleUntil { shows("等待小程序确认…") && shows("已在小程序中打开，请确认登录") }
        settleUntil { shows("登录成功") && !shows("邮箱验证码登录") }
        assertEquals("wx@b.c_t", container.session.current.idInfo)
        assertEquals("wx@b.c", container.session.current.email)
        // Consume is called once, after confirmation.
        assertEquals(1, calls("POST /login/wx/web/session/s2/consume"))
    }
}
