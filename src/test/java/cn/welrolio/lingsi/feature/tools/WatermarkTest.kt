/*
 * Pins the exact watermark URLs built from an image URL, text, size and transparency, for a single
 * mark and a tiled one.
 */
package cn.welrolio.lingsi.feature.tools

import org.junit.Assert.assertEquals
import org.junit.Test

class WatermarkTest {
    @Test
    fun urlEncodesTextClampsAndPlacesSingleOrTiled() {
        assertEquals(
            "https://f.example/a.png?watermark/2/text/YWJj/fontsize/20/fill/IzAwMDAwMA/fontcolor/ffffff/t/50/gravity/southeast",
            Watermark.url("https://f.example/a.png", "abc", 20, 50, tile = false),
        )
        // Size 99 comes out as 72 and transparency 0 as 1; an existing query is continued with &,
        // and tiling adds dissolve, batch and degree with a centered gravity.
        assertEquals(
            "https://f.example/a.png?x=1&watermark/2/text/54G15oCd/fontsize/72/fill/IzAwMDAwMA/fontcolor/ffffff/t/1" +
                "/dissolve/10/gravity/center/batch/1/degree/30",
            Watermark.url("https://f.example/a.png?x=1", "灵思", 99, 0, tile = true),
        )
        assertEquals("Pz8-", Watermark.urlSafeBase64("??>")) // '+' and '/' become url-safe
    }
}
