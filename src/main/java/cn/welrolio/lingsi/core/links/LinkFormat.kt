/*
 * Lists the output formats for image links, each with a display label; a name lookup falls back to
 * URL.
 */
package cn.welrolio.lingsi.core.links

/** 图片链接的输出格式 */
enum class LinkFormat(val label: String) {
    URL("链接"),
    MARKDOWN("Markdown"),
    HTML("HTML"),
    BBCODE("BBCode");

    companion object {
        /** 按名称查找格式，找不到时回退为 URL */
        fun from(name: String?): LinkFormat = entries.firstOrNull { it.name == name } ?: URL
    }
}
