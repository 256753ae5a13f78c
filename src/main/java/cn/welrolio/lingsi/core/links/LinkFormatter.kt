/*
 * Turns an uploaded file's URL into code to insert for a chosen LinkFormat, and into processed
 * variants: a WebP path, a thumbnail query and links with the scheme and host swapped. Swapped
 * links go through replaceOrigin, which returns null instead of throwing when the URL is malformed
 * or has no host.
 */
package cn.welrolio.lingsi.core.links

import java.net.URI

/** 链接格式化 */
object LinkFormatter {

    /** 插入一张图片的代码 */
    fun format(format: LinkFormat, url: String, name: String): String = when (format) {
        LinkFormat.URL -> url
        LinkFormat.MARKDOWN -> "![$name]($url)"
        // HTML and BBCode ignore name; only Markdown uses it, as alt text.
        LinkFormat.HTML -> "<img src=\"$url\" />"
        LinkFormat.BBCODE -> "[img]$url[/img]"
    }

    /** 拼接 query 参数，已有 ? 则用 & */
    fun appendQuery(url: String, query: String): String =
        url + (if (url.contains('?')) "&" else "?") + query

    /** 是否为随机路径格式的图片链接 */
    fun isRandomPath(url: String): Boolean =
        Regex("/\\d{8}/[a-zA-Z0-9]{4,}/\\d+X\\d+").containsMatchIn(url)

    // ---- 图片处理参数 ----

    /** WebP 压缩（在查询参数之前插入 /webp） */
    fun webp(url: String): String {
        val i = url.indexOf('?')
        // For a/b.png?x=1 this gives a/b.png/webp?x=1, so the query stays at the end.
        return if (i < 0) "$url/webp" else url.substring(0, i) + "/webp" + url.substring(i)
    }

    /** 缩略图（imageMogr2/thumbnail/{w}x） */
    fun thumbnail(url: String, width: Int): String =
        appendQuery(url, "imageMogr2/thumbnail/${width}x")

    /** 海外优化（改用海外加速域名，https） */
    fun overseas(url: String): String? =
        replaceOrigin(url, scheme = "https", host = "cdn-overseas.example")

    /** HTTP 链接替换（改用给定域名，http） */
    fun http(url: String, domain: String): String? =
        replaceOrigin(url, scheme = "http", host = domain)

    /** 替换 url 的 scheme/host，保留 path、query 与 fragment；非法则 null */
    private fun replaceOrigin(url: String, scheme: String, host: String): String? {
        if (host.isEmpty()) return null
        // A malformed URI throws, and that becomes null here.
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        // Relative or opaque URIs have no host, so there is nothing to replace.
        uri.host ?: return null
        // Raw parts keep their percent-encoding as it is; port and user-info are dropped.
        val path = uri.rawPath.orEmpty()
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        val fragment = uri.rawFragment?.let { "#$it" }.orEmpty()
        return "$scheme://$host$path$query$fragment"
    }

    /** 缩略图宽度档位 */
    val thumbnailWidths = listOf(100, 200, 300, 600)
}
