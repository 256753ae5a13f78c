/*
 * Turns a conversation JSON object into a summary, or into null when it has no id.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.date
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject

/**
 * AI 对话摘要。
 */
data class AiConversation(
    val id: String,
    val title: String,
    val updatedAt: Long?
) {
    companion object {
        fun fromJson(o: JsonObject): AiConversation? {
            val id = o.str("id") ?: return null
            // An empty or absent title becomes 新对话, and updatedAt falls back to createdAt when it
            // is null.
            return AiConversation(
                id = id,
                title = o.str("title")?.takeIf { it.isNotEmpty() } ?: "新对话",
                updatedAt = o.date("updatedAt") ?: o.date("createdAt")
            )
        }
    }
}
