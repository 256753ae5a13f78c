/*
 * Holds one support chat message as an immutable value and folds JSON events into it; applying
 * returns an updated copy, so a reply is built by applying events in arrival order.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.obj
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject
import java.util.UUID

data class SupportMessage(
    val id: String = UUID.randomUUID().toString(),
    val user: Boolean = false,
    val content: String = "",
    val question: String = "",
    val cards: List<SupportCard> = emptyList(),
    val suggestions: List<SupportAction> = emptyList(),
    val messageId: String? = null,
    val rating: Int? = null,
    val ratingPending: Boolean = false,
    val error: String? = null,
) {
    /**
     * Unrecognized or missing types return this unchanged, and a null content or messageId keeps
     * the old value. ai_response replaces content rather than appending to it. Action entries that
     * are not objects, or that make SupportAction.from throw, are dropped one by one.
     */
    fun applying(event: JsonObject): SupportMessage = when (event.str("type")) {
        "ai_response" -> copy(content = event.str("content") ?: content)
        "suggest_actions" -> copy(
            suggestions = event.arr("actions").orEmpty().mapNotNull { element ->
                runCatching { SupportAction.from(element as? JsonObject ?: return@mapNotNull null) }.getOrNull()
            },
        )
        "message_meta" -> copy(messageId = event.str("messageId") ?: messageId)
        "card" -> {
            val data = event.obj("data")
            val type = event.str("cardType")
            // A card needs both cardType and data, otherwise the event is ignored; each valid card
            // is appended, so repeated cards accumulate.
            if (data == null || type == null) this else copy(cards = cards + SupportCard(type, data))
        }
        else -> this
    }

    companion object {
        fun welcome(
            questions: List<SupportAction> = SupportAction.defaults,
        ): SupportMessage = SupportMessage(
            content = "你好，我是图床小镇客服助手。可以帮你排查上传失败、文件管理、会员权益和 API 使用问题。",
            suggestions = questions,
        )
    }
}
