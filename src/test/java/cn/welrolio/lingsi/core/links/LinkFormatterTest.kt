/*
 * Covers the link helpers. Each link format wraps the URL, webp inserts a path suffix before the
 * query, and origin replacement keeps the path, query and fragment untouched. Which copyable
 * variants and thumbnails a record gets depends on whether it is an image, whether its URL is
 * absolute, and whether an HTTP link config is enabled.
 */
package cn.welrolio.lingsi.core.links

import cn.welrolio.lingsi.core.model.HttpLinkConfig
import cn.welrolio.lingsi.core.model.UploadRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkFormatterTest {

    /**
     * A URL shaped as an 8-digit date segment, a short key, a WxH size with capital X, and a file
     * name; isRandomPath accepts it.
     */
    private val url = "https://img.example/20260709/Ab3d/1920X1080/cat.png"

    @Test
    fun formatsEachLinkFormatAndFallsBackToUrl() {
        // Only MARKDOWN uses the alt text; the others ignore it.
        assertEquals(url, LinkFormatter.format(LinkFormat.URL, url, "猫"))
        assertEquals("![猫]($url)", LinkFormatter.format(LinkFormat.MARKDOWN, url, "猫"))
        assertEquals("<img src=\"$url\" />", LinkFormatter.format(LinkFormat.HTML, url, "猫"))
        assertEquals("[img]$url[/img]", LinkFormatter.format(LinkFormat.BBCODE, url, "猫"))
        // from reads a format name; null falls back to URL.
        assertEquals(LinkFormat.BBCODE, LinkFormat.from("BBCODE"))
        assertEquals(LinkFormat.URL, LinkFormat.from(null))
    }

    @Test
    fun webpGoesBeforeTheQueryAndRandomPathsAreRecognised() {
        assertEquals("$url/webp", LinkFormatter.webp(url))
        assertEquals("https://h.example/a.png/webp?x=1", LinkFormatter.webp("https://h.example/a.png?x=1"))
        assertTrue(LinkFormatter.isRandomPath(url))
        // A path with a four-digit first segment and a lowercase x is not recognised as random.
        assertFalse(LinkFormatter.isRandomPath("https://img.example/2026/Ab3d/1920x1080/cat.png"))
    }

    @Test
    fun originReplacementKeepsPathQueryAndFragmentOrGivesNull() {
        // The source has userinfo, a port, percent escapes, a query and a fragment. All are
        // replaced up to the host, and the rest is kept byte for byte.
        val src = "https://u:p@img.example:8443/a%20b/c.png?x=1&y=%2F#frag"
        assertEquals("https://cdn-overseas.example/a%20b/c.png?x=1&y=%2F#frag", LinkFormatter.overseas(src))
        assertEquals("http://cdn.mine.example/a%20b/c.png?x=1&y=%2F#frag", LinkFormatter.http(src, "cdn.mine.example"))
        // An empty domain gives null. So do a relative URL and a URL with a raw space, since
        // neither parses as an absolute URL.
        assertNull(LinkFormatter.http(src, ""))
        assertNull(LinkFormatter.overseas("/relative/c.png"))
        assertNull(LinkFormatter.overseas("https://img.example/a b.png"))
    }

    @Test
    fun variantsDependOnKindAndHttpConfig() {
        val image = UploadRecord(id = 1, fileName = "cat.png", url = url)
        val all = LinkVariant.variants(image, HttpLinkConfig(enabled = true, domain = "cdn.mine.example"))
        // An image with HTTP links enabled gets seven variants in this order: four formats, then
        // webp, overseas and http.
        assertEquals(listOf("URL", "MARKDOWN", "HTML", "BBCODE", "webp", "overseas", "http"), all.map { it.id })
        assertEquals("![cat.png]($url)", all[1].value)
        assertEquals("http://cdn.mine.example/20260709/Ab3d/1920X1080/cat.png", all.last().value)
        assertEquals(
            listOf("thumb100", "thumb200", "thumb300", "thumb600"),
            LinkVariant.thumbnails(image).map { it.id },
        )

        val doc = UploadRecord(id = 2, fileName = "a.pdf", url = "https://img.example/a.pdf")
        // A PDF gets no webp variant and no thumbnails. A disabled config drops the http variant,
        // but overseas stays.
        assertEquals(
            listOf("URL", "MARKDOWN", "HTML", "BBCODE", "overseas"),
            LinkVariant.variants(doc, HttpLinkConfig(enabled = false, domain = "cdn.mine.example")).map { it.id },
        )
        // A relative URL also loses overseas, leaving the four format variants.
        assertEquals(4, LinkVariant.variants(doc.copy(url = "relative/a.pdf"), null).size)
        assertEquals(emptyList<LinkVariant>(), LinkVariant.thumbnails(doc))
    }
}
