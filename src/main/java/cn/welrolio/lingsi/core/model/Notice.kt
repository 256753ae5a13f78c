/*
 * Parses an announcement from a JSON object. It keeps the raw HTML body next to a tag-stripped
 * plain copy, and it turns missing level, display type and action fields into defaults rather than
 * nulls.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.AppConfig
import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.json.date
import cn.welrolio.lingsi.core.json.bool
import kotlinx.serialization.json.JsonObject

/**
 * 公告。接口字段：
 *   noticeId / title / content（富文本 HTML）/ fromTime / toTime / level / displayType / actionText / actionUrl / dismissible。
 */
data class Notice(
    val id: String,
    val title: String,
    val content: String,          // 正文（已去标签）
    val html: String,             // 原始 HTML 正文
    val from: String,
    val to: String,
    val level: String = "info",
    /** 是否弹窗公告（displayType == MODAL） */
    val isModal: Boolean = false,
    val actionText: String? = null,
    val actionUrl: String? = null,
    val dismissible: Boolean = true,
) {
    companion object {
        fun fromJson(o: JsonObject): Notice {
            val html = o.str("content").orEmpty()
            // Without noticeId or id, the hash of the HTML body becomes the id, so notices with
            // identical bodies share one id.
            val id = o.str("noticeId") ?: o.str("id") ?: html.hashCode().toString()
            return Notice(
                id = id,
                title = o.str("title") ?: "公告",
                content = HtmlText.plain(html),
                html = html,
                from = o.date("fromTime")?.let { DisplayFormat.dateTime(it) } ?: o.str("fromTime").orEmpty(),
                to = o.date("toTime")?.let { DisplayFormat.dateTime(it) } ?: o.str("toTime").orEmpty(),
                level = (o.str("level")?.lowercase()).let { if (it in setOf("info", "warning", "error", "success")) it ?: "info" else "info" },
                isModal = (o.str("displayType")?.uppercase()) == "MODAL",
                actionText = o.str("actionText")?.takeIf { it.isNotEmpty() },
                actionUrl = o.str("actionUrl")?.takeIf { it.isNotEmpty() }?.let { AppConfig.siteUrl(it) },
                dismissible = o.bool("dismissible") ?: true,
            )
        }
    }
}
