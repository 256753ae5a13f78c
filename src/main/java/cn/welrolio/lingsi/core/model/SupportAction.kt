/*
 * Models a support quick question and parses one from JSON, with a fixed local list used when none
 * are provided.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.str

import kotlinx.serialization.json.JsonObject

/** 客服“快捷问题”：展示标题 [title]、发送的语句 [action]，及 [emoji]。 */
data class SupportAction(
    val title: String,
    val action: String = title,
    val emoji: String = "",
) {
    companion object {
        /** 未下发快捷问题时的本地兜底。 */
        val defaults: List<SupportAction> = listOf(
            "上传失败怎么办？",
            "Trace ID 有什么用？",
            "VIP 有哪些权益？",
            "API Token 怎么用？",
        ).map { SupportAction(it) }

        /** 解析一项快捷问题；无 [title] 则丢弃。 */
        fun from(o: JsonObject): SupportAction? {
            // Surrounding whitespace is trimmed and whitespace-only titles count as missing, so "
            // Hi " becomes "Hi".
            val title = o.str("title")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // A blank or absent action falls back to the trimmed title; a present action is kept
            // untrimmed.
            val action = o.str("action")?.takeIf { it.isNotBlank() } ?: title
            val emoji = o.str("emoji") ?: ""
            return SupportAction(title, action, emoji)
        }
    }
}
