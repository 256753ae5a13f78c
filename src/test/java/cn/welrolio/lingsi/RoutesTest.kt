/*
 * Checks that each Routes builder makes a route that Navigation's own matcher maps back onto its
 * pattern with the argument unchanged. It also checks that the detail route carries an
 * UploadRecord as JSON that decodes to an equal record.
 */
package cn.welrolio.lingsi

import androidx.navigation.NavDestination
import cn.welrolio.lingsi.core.json.LenientJson
import cn.welrolio.lingsi.core.model.PermanentSaveSummary
import cn.welrolio.lingsi.core.model.UploadRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutesTest {

    /** Matches [route] against [pattern] the way Navigation does and returns the decoded argument [arg]. */
    private fun arg(pattern: String, route: String, arg: String): String? {
        // A lone NavDestination whose route is the pattern is enough for matchRoute; no graph is
        // built.
        val dest = NavDestination("composable").apply { this.route = pattern }
        val match = dest.matchRoute(route)
        assertNotNull("$route should match $pattern", match)
        return match!!.matchingArgs?.getString(arg)
    }

    @Test
    fun eachBuilderMatchesItsPatternWithTheArgumentIntact() {
        // The id mixes characters that mean something in a URI: "/", space, "?", "&", "=", a
        // percent escape and "#", plus non-ASCII. Each must be encoded by the builder and decoded
        // by the matcher to come back equal.
        val id = "a/b c?x=1&y=%2F#标"
        assertEquals(id, arg(Routes.GALLERY, Routes.gallery(id), "id"))
        assertEquals("books/小说 1", arg(Routes.DIRECTORY_SHARE, Routes.directoryShare("books/小说 1"), "path"))
        assertEquals(id, arg(Routes.SHORT_STATS, Routes.shortStats(id), "id"))
        assertEquals(id, arg(Routes.AI_CHAT, Routes.aiChat(id), "id"))
        // compress = true gives mode "compress"; false gives "convert".
        assertEquals("compress", arg(Routes.BATCH_TOOL, Routes.batchTool(compress = true), "mode"))
        assertEquals("convert", arg(Routes.BATCH_TOOL, Routes.batchTool(compress = false), "mode"))
        // An encoded "/" keeps the id one segment, so it never lands on a two-segment route.
        assertNull(NavDestination("composable").apply { route = "gallery/{id}/edit" }.matchRoute(Routes.gallery("a/edit")))
    }

    @Test
    fun detailRoundTripsTheRecordJson() {
        // Fields carry quotes, "&", "+", "%" and a full URL with a query, so both JSON escaping
        // and route encoding must survive the round trip.
        val record = UploadRecord(
            id = 7, fileName = "猫 & 狗+1.png", url = "https://img.example/20260709/Ab3d/1920X1080/a.png?x=1&y=%2F",
            remark = "say \"hi\" #1 50%", time = 1704160800000L, sizeBytes = 2048, dir = "books/novel",
            permanentSave = PermanentSaveSummary(3, "APPROVED", "SUCCESS", "ok?"),
        )
        // The "record" argument comes back as decoded JSON text, ready for LenientJson.
        val json = arg(Routes.DETAIL, Routes.detail(record), "record")!!
        assertEquals(record, LenientJson.decodeFromString(UploadRecord.serializer(), json))
    }
}
