/*
 * Opens the short-link stats route for a link that has data, and checks the totals, the sections
 * with rows and the recent visit lines. It then navigates to an unknown link and expects the
 * message from that link's failure answer.
 */
package cn.welrolio.lingsi.feature.detail

import androidx.compose.ui.test.onNodeWithText
import cn.welrolio.lingsi.NavScreenTest
import cn.welrolio.lingsi.Routes
import org.junit.Test

/** A short link's visit statistics, and the error of an unknown link. */
class ShortLinkStatsTest : NavScreenTest() {
    @Test
    fun showsTotalsSectionsAndRecentVisits() {
        // osStats is empty. The second log has no browserVersion and an empty osName, so those
        // parts must be left out of its line.
        reply("GET /u/stats/ab") {
            """{"success":true,"data":{"totalPv":2,"uniqueIpCount":1,"todayPv":2,"provinceStats":{"广东":2},"browserStats":{"Chrome":1,"curl":1},
               "osStats":{},"deviceTypeStats":{"手机":2},"recentLogs":[
               {"accessTime":1767225600000,"ip":"1.2.3.4","province":"广东","city":"深圳","browserName":"Chrome","browserVersion":"120","osName":"Android","deviceType":"手机"},
               {"accessTime":1767225500000,"ip":"1.2.3.4","province":"广东","city":"深圳","browserName":"curl","osName":"","deviceType":"手机"}]}}"""
        }
        reply("GET /u/stats/zz") { """{"success":false,"code":"shortLink.notFound","message":"短链接不存在"}""" }
        open(Routes.shortStats("ab"))
        waitText("总访问")
        rule.onNodeWithText("地区").assertExists()
        rule.onNodeWithText("操作系统").assertDoesNotExist() // no rows, no section
        // A full line joins browser and version, OS and device with " · ".
        rule.onNodeWithText("Chrome 120 · Android · 手机", substring = true).assertExists()
        // The missing version and the empty OS drop out, leaving only the browser and the device.
        rule.onNodeWithText("curl · 手机", substring = true).assertExists()

        // Reuses the same host, so the page reloads for the new id.
        rule.runOnIdle { nav.navigate(Routes.shortStats("zz")) }
        waitText("短链接不存在")
    }
}
