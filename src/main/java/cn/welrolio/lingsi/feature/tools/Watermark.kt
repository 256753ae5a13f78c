package cn.welrolio.lingsi.feature.tools

import cn.welrolio.lingsi.core.links.LinkFormatter
import java.util.Base64
import kotlin.text.Charsets

object Watermark {

    /** 水印文字长度上限。 */
    const val MAX_LENGTH = 10

    /**
     * 拼接图片水印链接。text 走 url-safe 无 padding 的 base64（`+`→`-` `/`→`_`）；
     * 平铺用 batch/1（角度 30），角标用 gravity/southeast（右下）。
     * fontSize 限 12~72、opacity 限 1~100，参数作为 query 追加到原链接。
     */
    fun url(
        url: String,
        text: String,
        fontSize: Int,
        opacity: Int,
        tile: Boolean,
    ): String {
        // Out-of-range inputs are clamped rather than rejected, so 8 becomes 12 and 0 opacity
        // becomes 1.
        val font = fontSize.coerceIn(12, 72)
        val alpha = opacity.coerceIn(1, 100)
        // fill=IzAwMDAwMA（"#000000" 的 base64）+ fontcolor=ffffff
        val base = "watermark/2/text/${urlSafeBase64(text)}/fontsize/$font/fill/IzAwMDAwMA/" +
            "fontcolor/ffffff/t/$alpha"
        // Tiled marks repeat across the image at 30 degrees. Otherwise a single mark sits at the
        // bottom-right.
        val tail = if (tile) {
            "$base/dissolve/10/gravity/center/batch/1/degree/30"
        } else {
            "$base/gravity/southeast"
        }
        return LinkFormatter.appendQuery(url, tail)
    }

    /** url-safe 无 padding base64：标准 base64 再做 `+`→`-`、`/`→`_`、去 `=` 填充。 */
    fun urlSafeBase64(text: String): String {
        // UTF-8 bytes let non-ASCII text encode. For example "ab" gives "YWI=", which is sent as
        // "YWI".
        val std = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
        return std.replace('+', '-').replace('/', '_').trimEnd('=')
    }
}
