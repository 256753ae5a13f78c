/*
 * Models one chat message and builds it from a JSON object. fromJson reads the message fields and
 * parses each generated-image entry into an AiGeneratedImage. isPending then combines the message
 * status with those images' own pending flags.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.json.strings
import kotlinx.serialization.json.JsonObject

/**
 * 单条 AI 对话消息。
 */
data class AiMessage(
    val id: String,
    val isUser: Boolean,
    val content: String,
    val images: List<String>,
    val generated: List<AiGeneratedImage>,
    /** 服务端的 message.status，可空。pending / generating 表示还在生成。 */
    val status: String?
) {
    /**
     * True while the message is pending or generating, or while any generated image is pending.
     * fromJson lowercases status, so a server value such as "Generating" still matches.
     */
    val isPending: Boolean
        get() = status == "pending" || status == "generating" ||
            generated.any { it.isPending }

    companion object {
        fun fromJson(o: JsonObject): AiMessage {
            val roleLower = o.str("role")?.lowercase()
            val content = o.str("content") ?: ""
            val images = o.strings("images")
            // 解析失败或不是对象的条目直接跳过
            val generated = o.arr("generatedImages")
                ?.mapNotNull { elem ->
                    (elem as? JsonObject)?.let { item ->
                        runCatching {
                            // A missing id falls back to the entry's hashCode, so identical
                            // entries share an id. An empty url becomes null, and a missing status
                            // defaults to "pending", which keeps isPending true.
                            AiGeneratedImage(
                                id = item.str("id") ?: item.hashCode().toString(),
                                url = item.str("url")?.takeIf { it.isNotEmpty() },
                                status = item.str("status")?.lowercase() ?: "pending",
                                errorMessage = item.str("errorMessage")
                            )
                        }.getOrNull()
                    }
                }
                ?: emptyList()
            // Only a "user" role, in any case, marks a user message; any other or missing role
            // counts as non-user.
            return AiMessage(
                id = o.str("id") ?: o.hashCode().toString(),
                isUser = roleLower == "user",
                content = content,
                images = images,
                generated = generated,
                status = o.str("status")?.lowercase()
            )
        }
    }
}
