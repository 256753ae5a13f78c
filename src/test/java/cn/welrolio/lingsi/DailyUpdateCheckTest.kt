/*
 * Drives the launched app through its consent dialog, then checks the startup work that follows:
 * the update check runs once, its result and time are stored, and the link config reaches the
 * session. After the activity is recreated, the test expects the link config to be fetched again
 * and the update check to be skipped.
 */
package cn.welrolio.lingsi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyUpdateCheckTest : AppScreenTestBase() {

    @Test
    fun afterConsentChecksForAnUpdateOnceADayAndRefreshesTheLinkConfig() {
        answer("GET /api/app-updates/check", json("""{"success":true,"updateAvailable":true,"release":{"versionCode":5,"versionName":"1.1"}}"""))
        answer("GET /config/img-cloud-http-link", json("""{"success":true,"data":{"enabled":true,"domain":"h.example"}}"""))
        val scenario = launch()
        settleUntil { shows("用户服务协议与隐私政策") }
        // While the consent dialog is up, the update check has not been sent.
        assertEquals(0, calls("GET /api/app-updates/check"))
        click("同意")
        // A non-null httpLinkConfig in the session shows that the link-config reply has been
        // applied after consent.
        settleUntil { container.session.current.httpLinkConfig != null }
        assertEquals(1, calls("GET /api/app-updates/check"))
        assertTrue(container.settings.lastAppUpdateCheck.value > 0)
        assertEquals("1.1", container.appUpdateEvents.replayCache.single().release?.versionName)
        assertEquals("h.example", container.session.current.httpLinkConfig?.domain)

        // Started again within the day: the rest runs again, the update check does not.
        scenario.recreate()
        // Two link-config calls means one from the first launch and one from the recreated
        // activity.
        settleUntil { calls("GET /config/img-cloud-http-link") == 2 }
        assertEquals(1, calls("GET /api/app-updates/check"))
    }
}
