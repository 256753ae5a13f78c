/*
 * Tests model parsers whose rules go beyond reading fields. They accept alternative shapes, such
 * as a JSON string in place of an object or array. They drop malformed entries and sentinel
 * values, trim and normalise text, map codes to display labels, and fall back to defaults when
 * values are missing or unusable.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.parseJson
import cn.welrolio.lingsi.core.json.parseObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Parsers of the models whose rules go beyond plain field reads. */
class ModelParsersTest {

    /**
     * parseObject returns null on bad input, so the !! makes a broken fixture fail the test
     * immediately.
     */
    private fun o(text: String): JsonObject = parseObject(text)!!

    @Test
    fun userProfileReadsConfigStringAndMergesDomains() {
        // Here config is a JSON-encoded string. Its comma-separated domains are merged with the
        // detail array, without duplicates or blanks. An empty host becomes null, and the known
        // vip code gets its label.
        val p = UserProfile.fromJson(
            o(
                """{"detail":{"username":"u1","domains":["a.example"],"vipLevel":"two_month",
                   "config":"{\"domains\":\"a.example, b.example,\",\"enableImageSearch\":true,\"host\":\"\"}"}}"""
            )
        )
        assertEquals("u1", p.email)
        assertEquals(listOf("a.example", "b.example"), p.domains)
        assertTrue(p.enableImageSearch)
        assertNull(p.host)
        assertEquals("双月卡会员", p.vipLevelLabel)
        // The email is taken from the top level when detail has no username, config can be a plain
        // object, and an unknown vip code is kept as given.
        val bare = UserProfile.fromJson(o("""{"email":"e@x","detail":{"vipLevel":"PLATINUM","config":{"host":"h"}}}"""))
        assertEquals("e@x", bare.email)
        assertEquals("h", bare.host)
        assertEquals("PLATINUM", bare.vipLevelLabel)
    }

    @Test
    fun galleryAcceptsImagesAsArrayOrJsonString() {
        // images arrives as a JSON string and is decoded. An empty title gets the default name,
        // and an empty bannerUrl makes the cover fall back to the first image.
        val g = Gallery.fromJson(o("""{"galleryId":"g1","title":"","images":"[\"u1\",\"u2\"]","bannerUrl":""}"""))!!
        assertEquals(listOf("u1", "u2"), g.images)
        assertEquals(2, g.imageCount)
        assertEquals("未命名图集", g.title)
        assertEquals("u1", g.coverUrl)
        // images text that is not JSON gives an empty list. A missing galleryId makes fromJson
        // return null.
        assertEquals(emptyList<String>(), Gallery.fromJson(o("""{"galleryId":"g3","images":"u1,u2"}"""))!!.images)
        assertNull(Gallery.fromJson(o("""{"title":"t"}""")))
    }

    @Test
    fun directoryListDropsAllSentinelsAndIsNeverEmpty() {
        // Both "all" sentinels and blank names are dropped; the shared paths are read separately.
        val l = DirectoryList.fromJson(o("""{"data":["__all__","全部目录","","books/novel"],"sharedDirectoryPaths":["books/novel"]}"""))
        assertEquals(listOf("books/novel"), l.directories)
        assertEquals(setOf("books/novel"), l.sharedPaths)
        // If nothing remains after filtering, the list holds the default directory.
        assertEquals(listOf(DirectoryName.DEFAULT), DirectoryList.fromJson(o("""{"data":["__all__"]}""")).directories)
    }

    @Test
    fun hostOptionsAndSpeedsNormalise() {
        // Strings are trimmed, and objects need a non-blank value; a blank label becomes no label.
        // Blank strings, null, arrays and value-less objects are dropped.
        val opts = (parseJson("""[" a.example ",{"value":"b.example","label":" "},{"label":"x"},"",null,[],{"value":"c","label":"C"}]""")
            as JsonArray).mapNotNull(HostOption::parse)
        assertEquals(listOf(HostOption("a.example"), HostOption("b.example"), HostOption("c", "C")), opts)

        // Values are trimmed, and blank or non-object entries are skipped. For the repeated "e",
        // the later error entry wins.
        val speeds = HostSpeed.parseMap(
            o(
                """{"data":[{"value":" a ","status":"ok","level":"FAST"},{"value":"b","status":"ok","level":"fast"},
                   {"value":" "},"x",
                   {"value":"e","status":"ok","level":"SLOW"},{"value":"e","status":"error"}]}"""
            )
        )
        assertEquals(setOf("a", "b", "e"), speeds.keys)
        assertEquals("快", speeds.getValue("a").text)
        // Level is matched case-sensitively: "FAST" gives "快", while lowercase "fast" gives the
        // not-checked label.
        assertEquals("未检测", speeds.getValue("b").text)
        assertEquals("异常", speeds.getValue("e").text)
    }

    @Test
    fun shortLinkStatsSortsBreakdownsAndBuildsVisits() {
        // Covers text numbers, mixed-type browser counts, and log entries that are junk or empty.
        val s = ShortLinkStats.fromJson(
            o(
                """{"totalPv":"12.7","browserStats":{"Edge":2,"Chrome":"12.7","Safari":2,"Bad":"x","Obj":{}},
                   "recentLogs":[{"ip":"1.2.3.4","province":"浙江","city":"","referer":"","browserName":"Chrome",
                   "browserVersion":"120","osName":"Android","deviceType":"","accessTime":1700000000000},"junk",{}]}"""
            )
        )
        // "12.7" truncates to 12.
        assertEquals(12, s.totalPv)
        // Browsers are sorted by count, descending, with ties (Edge, Safari) in input order.
        // Unreadable counts become 0.
        assertEquals(listOf("Chrome" to 12, "Edge" to 2, "Safari" to 2, "Bad" to 0, "Obj" to 0), s.browsers)
        val v = s.recent[0]
        // An empty city leaves the province alone as the location. An empty referer becomes null.
        // The client joins browser name and version, then OS, with " · ".
        assertEquals("浙江", v.location)
        assertNull(v.referer)
        assertEquals("Chrome 120 · Android", v.client)
        // "junk" is skipped, and {} becomes a visit with "-" as the location.
        assertEquals(ShortLinkVisit("-", "", null, null, ""), s.recent[1])
    }

    @Test
    fun supportConfigActionsAndStreamedMessage() {
        // enabled must be a real boolean; "yes" gives false.
        assertFalse(SupportConfig.from(o("""{"enabled":"yes"}""")).enabled)
        // A missing quickQuestions gives the defaults, while an empty array stays empty.
        assertEquals(SupportAction.defaults, SupportConfig.from(o("{}")).questions)
        val cfg = SupportConfig.from(o("""{"enabled":true,"quickQuestions":[{"title":" 退款 ","action":" "},{"title":" "},7,{"title":"A","action":" go "}]}"""))
        assertTrue(cfg.enabled)
        // Titles are trimmed, and a blank action falls back to the title. Blank titles and
        // non-objects are dropped. A non-blank action is kept untrimmed.
        assertEquals(listOf(SupportAction("退款", "退款"), SupportAction("A", " go ")), cfg.questions)
        assertEquals(emptyList<SupportAction>(), SupportConfig.from(o("""{"quickQuestions":[]}""")).questions)

        var m = SupportMessage(id = "m")
        // Events are applied in order. The second ai_response has no content and must not clear
        // "hi". A card without data is dropped. message_meta sets the id, and an unknown type
        // changes nothing.
        for (e in listOf(
            """{"type":"ai_response","content":"hi"}""", """{"type":"ai_response"}""",
            """{"type":"card","cardType":"order","data":{"n":1}}""", """{"type":"card","cardType":"x"}""",
            """{"type":"suggest_actions","actions":[{"title":"Q1"},{"title":""},"s"]}""",
            """{"type":"message_meta","messageId":"42"}""", """{"type":"other","content":"no"}""",
        )) m = m.applying(o(e))
        assertEquals("hi", m.content)
        assertEquals(listOf("order"), m.cards.map { it.type })
        assertEquals(listOf(SupportAction("Q1")), m.suggestions)
        assertEquals("42", m.messageId)
    }

    @Test
    fun aiModelsDefaultSafelyAndTrackPending() {
        // With zero outputs and no sizes, the capability is not usable. The max is raised to 1,
        // and sizes fall back to three defaults.
        val cap = AiCapability.fromJson(o("""{"enabled":true,"maxOutputsPerTask":0,"sizes":[]}"""))
        assertFalse(cap.usable)
        assertEquals(1, cap.maxOutputsPerTask)
        assertEquals(listOf("1024x1024", "1536x1024", "1024x1536"), cap.sizes)

        val msg = AiMessage.fromJson(
            o("""{"role":"USER","status":"DONE","generatedImages":[{"id":"g","url":"","status":"Generating"},"x"]}""")
        )
        assertTrue(msg.isUser)
        // Role matches in any case, and an empty url becomes null. Status is lowercased, and the
        // "x" entry is dropped. A generating image keeps the message pending despite status DONE.
        assertEquals(listOf(AiGeneratedImage("g", null, "generating", null)), msg.generated)
        assertTrue(msg.isPending)
        // Only SUCCESS images clear pending; an image with no status still counts as pending.
        assertFalse(AiMessage.fromJson(o("""{"role":"assistant","generatedImages":[{"status":"SUCCESS"}]}""")).isPending)
        assertTrue(AiMessage.fromJson(o("""{"generatedImages":[{"id":"g"}]}""")).isPending)
    }

    @Test
    fun noticeNormalisesLevelDisplayHtmlAndTimes() {
        val n = Notice.fromJson(
            o(
                """{"title":"维护","content":"<p>A &amp;lt; B</p><br/><div class=\"x\">C&nbsp;D</div>",
                   "level":"WARNING","displayType":"modal","fromTime":"下周","actionUrl":"/vip","actionText":""}"""
            )
        )
        // Tags are stripped and entities decoded once, so "&amp;lt;" becomes "&lt;" and &nbsp;
        // becomes a space. The block breaks leave one blank line.
        assertEquals("A &lt; B\n\nC D", n.content)
        // The level is lowercased, and an unknown "critical" falls back to "info". "modal" sets
        // isModal. Unparsable fromTime text is kept, a relative actionUrl gets the site origin,
        // and an empty actionText becomes null.
        assertEquals("warning", n.level)
        assertTrue(n.isModal)
        assertEquals("下周", n.from)
        assertEquals("https://site.example/vip", n.actionUrl)
        assertNull(n.actionText)
        val other = Notice.fromJson(o("""{"content":"x","level":"critical"}"""))
        assertEquals("info", other.level)
    }

    @Test
    fun permanentSaveStatusFollowsReviewThenExecution() {
        fun label(review: String, exec: String) = PermanentSaveSummary(1, review, exec).statusLabel
        // A pending review decides the label whatever the execution state. An unknown execution
        // state shows the raw review status. Approved plus failed counts as a problem.
        assertEquals("永久保存申请待审核", label("PENDING", "FAILED"))
        assertEquals("审核已通过，正在保存", label("APPROVED", "PROCESSING"))
        assertEquals("APPROVED", label("APPROVED", "ODD"))
        assertTrue(PermanentSaveSummary(1, "APPROVED", "FAILED").isProblem)
    }

    @Test
    fun devicesSharesAndPoliciesFallBack() {
        val devices = OnlineDeviceList.fromJson(
            o("""{"devices":[{"deviceId":"d","platformLabel":"Android","client":"Android 14","city":"杭州"},"x",{"client":""}]}""")
        )
        // "x" is dropped, so two devices count. A description is platform plus city, and an empty
        // client gives the unknown-device label.
        assertEquals(2, devices.onlineCount)
        assertEquals("Android · 杭州", devices.devices[0].description)
        assertEquals("未知设备", devices.devices[1].description)
        val share = DirectoryShare.fromJson(o("""{"id":1,"accessMode":"LINK","status":"REVOKED","sharePath":"/s/x"}"""))!!
        // LINK access maps to PUBLIC, and a revoked share needs recreating. A relative sharePath
        // gets the site origin.
        assertEquals(ShareAccessMode.PUBLIC, share.accessMode)
        assertTrue(share.needsRecreate)
        assertEquals("https://site.example/s/x", share.shareUrl)
        // Extensions are trimmed and lowercased, and the leading dot is removed.
        assertEquals(listOf("png", "jpg"), ReuploadPolicy.fromJson(o("""{"allowedExtensions":[".PNG ","jpg"]}""")).allowedExtensions)
    }
}
