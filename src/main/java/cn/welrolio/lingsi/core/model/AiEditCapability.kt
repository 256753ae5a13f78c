/*
 * Reads an image-editing capability snapshot from JSON. Flags that yield null become false and
 * counts become 0, so an empty object gives a disabled capability with no quota.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.int
import kotlinx.serialization.json.JsonObject

/**
 * AI 修图能力快照。
 */
data class AiEditCapability(
    val enabled: Boolean,
    val eligible: Boolean,
    val transparentBackgroundAvailable: Boolean,
    val dailyLimit: Int,
    val remaining: Int
) {
    companion object {
        /**
         * remaining is taken as sent and is not checked against dailyLimit.
         */
        fun fromJson(o: JsonObject): AiEditCapability = AiEditCapability(
            enabled = o.bool("enabled") ?: false,
            eligible = o.bool("eligible") ?: false,
            transparentBackgroundAvailable = o.bool("transparentBackgroundAvailable") ?: false,
            dailyLimit = o.int("dailyLimit") ?: 0,
            remaining = o.int("remaining") ?: 0
        )
    }
}
