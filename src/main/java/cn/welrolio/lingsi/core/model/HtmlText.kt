package cn.welrolio.lingsi.core.model

object HtmlText {
    /** 把可能含 HTML 的文本转成干净纯文本。 */
    fun plain(html: String): String {
        var s = html
        // 先把块级换行标签转换成换行（大小写不敏感）
        for (tag in listOf("<br>", "<br/>", "<br />", "</p>", "</div>", "</li>")) {
            // Only these exact spellings become newlines; tags with attributes are stripped
            // without one.
            s = s.replace(tag, "\n", ignoreCase = true)
        }
        // 去掉剩余标签
        s = s.replace(Regex("<[^>]+>"), "")
        // 反实体
        for ((entity, value) in listOf("&nbsp;" to " ", "&lt;" to "<", "&gt;" to ">", "&quot;" to "\"", "&#39;" to "'", "&amp;" to "&")) {
            // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;", not "<".
            s = s.replace(entity, value)
        }
        // 折叠 3+ 连续换行为 \n\n，并 trim
        s = s.replace(Regex("\n{3,}"), "\n\n")
        return s.trim()
    }
}
