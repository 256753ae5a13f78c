/*
 * Opens 会员中心 as a non-member and walks through the paid flow, with answers the test changes
 * mid-run. It covers the package list and discount labels, and a QR-code order whose status the
 * page polls from /pay/vip/web-session/t1. An EXPIRED status leaves the account non-VIP, and a
 * later PAID status reports success. A second test checks that a refused card key keeps the typed
 * fields and shows the server's message.
 */
package cn.welrolio.lingsi.feature.account

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** VIP center and card-key activation; a paid answer comes from this test alone. */
@RunWith(RobolectricTestRunner::class)
class VipCenterTest : AccountTestBase() {
    /**
     * With vip = false the session starts without membership, so the isVip checks below expect
     * false.
     */
    private fun openVipCenter() {
        openAccountTab(vip = false)
        tapInList("会员中心")
    }

    @Test
    fun packagesAreListedAndAnOrderStaysUnpaidUntilItExpires() {
        answers["/pay/vip/packages"] = """{"success":true,"packages":[{"id":"7d","desc":"7 天会员","amount":9.9},{"id":"30d",
            "desc":"30 天会员","amount":19.9,"originalAmount":29.9,"discounted":true,"discountPercent":33,"dailyUploadLimit":5000}]}"""
        // expiresAt is ten minutes ahead, so the order is still open while the test switches its
        // status.
        answers["/pay/vip/web-qrcode"] = """{"success":true,"token":"t1","expiresAt":${System.currentTimeMillis() + 600_000}}"""
        answers["/pay/vip/web-session/t1"] = """{"success":true,"status":"PENDING"}"""
        openVipCenter()
        // Only the 30d package has dailyUploadLimit, discountPercent and originalAmount, so these
        // labels all come from it.
        waitFor("每日可上传 5000 个文件")
        rule.onNodeWithText("33% OFF").assertExists()
        rule.onNodeWithText("¥29.9").assertExists()
        tapInList("立即充值")
        waitFor("暂时无法打开小程序")
        // No package was tapped, yet the order names 30d, the last package listed.
        assertEquals("""{"packageId":"30d"}""", requests.last { it.first == "/pay/vip/web-qrcode" }.second)
        rule.onNodeWithText("关闭").performClick()
        waitFor("等待支付完成")
        // While an order is pending the button is disabled, so a second order cannot start.
        rule.onNodeWithText("立即充值").assertIsNotEnabled()
        // The page keeps polling the session, so changing the answer here is enough to move it to
        // the expired state.
        answers["/pay/vip/web-session/t1"] = """{"success":true,"status":"EXPIRED"}"""
        waitFor("支付已超时，请重新发起")
        rule.onAllNodesWithText("支付成功", substring = true).assertCountEquals(0)
        assertFalse(c.session.current.isVip)

        // Paid: only this test answers so.
        answers["/pay/vip/web-session/t1"] = """{"success":true,"status":"PAID","vipEndTime":"2030-01-01"}"""
        answers["/pay/vip/order-history"] = """{"success":true,"orders":[{"packageDesc":"30 天会员","amountCents":1990}]}"""
        rule.onNodeWithText("关闭").performClick()
        tapInList("立即充值")
        waitFor("暂时无法打开小程序")
        rule.onNodeWithText("关闭").performClick()
        waitFor("支付成功，会员已开通至 2030-01-01")
        // scrollTo fails unless a 微信支付 node shows up in the page's list.
        scrollTo("微信支付")
    }

    @Test
    fun aCardKeyIsRefusedWithTheServerMessageAndTheFieldsAreKept() {
        // A refusal with success false. Its message must reach the user unchanged.
        answers["/login/active"] = """{"success":false,"code":"vip.card.invalid","message":"卡密无效或已使用"}"""
        openVipCenter()
        scrollTo("卡号")
        rule.onNode(hasSetTextAction() and hasText("卡号")).performTextInput("C-1")
        rule.onNode(hasSetTextAction() and hasText("卡密")).performTextInput("P-1")
        scrollTo("充值历史")
        rule.onNodeWithText("激活").performClick()
        waitFor("卡密无效或已使用")
        // The card number and password are sent together as JSON, exactly as typed.
        assertEquals("""{"cardNo":"C-1","cardPass":"P-1"}""", requests.last { it.first == "/login/active" }.second)
        rule.onNodeWithText("知道了").performClick()
        rule.onNodeWithText("C-1").assertExists()
        rule.onNodeWithText("P-1").assertExists()
        // The refusal leaves the session without membership.
        assertFalse(c.session.current.isVip)
    }
}
