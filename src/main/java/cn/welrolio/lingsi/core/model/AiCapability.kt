/*
 * Builds an image-generation capability snapshot from a JSON object, with a default for every
 * field the JSON helpers return as null or empty. The snapshot counts as usable only when both
 * enabled and eligible are true. The companion also maps size and quality values to display
 * labels.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.json.strings
import kotlinx.serialization.json.JsonObject
import kotlin.ranges.coerceAtLeast

/**
 * AI 能力快照。
 */
data class AiCapability(
    /** 能力总开关。 */
    val enabled: Boolean,
    /** 当前用户是否有资格使用。 */
    val eligible: Boolean,
    /** 模型名（缺省为 gpt-image-2）。 */
    val model: String,
    /** 每日可生成上限。 */
    val dailyLimit: Int,
    /** 本日剩余可生成数。 */
    val remaining: Int,
    /** 单次参考图上限。 */
    val maxInputImages: Int,
    /** 单任务最多输出图数（至少为 1）。 */
    val maxOutputsPerTask: Int,
    /** 可选尺寸列表。 */
    val sizes: List<String>,
    /** 可选质量档位列表。 */
    val qualities: List<String>,
) {
    /** 是否真的可以用了（两项都真才可用）。 */
    val usable: Boolean get() = enabled && eligible

    /**
     * sizeLabel and qualityLabel return any value they do not recognise unchanged. For example,
     * "2048x2048" is shown as it is, so options added on the server side still get a label.
     */
    companion object {
        /**
         * When a key yields null, the flags become false, the counts become 0, the model becomes
         * gpt-image-2, and the image limits become 4. maxOutputsPerTask is then raised to at least
         * 1, so 0 or -3 becomes 1 while 6 stays 6. An empty sizes or qualities list is replaced by
         * three default values.
         */
        fun fromJson(o: JsonObject): AiCapability = AiCapability(
            enabled = o.bool("enabled") ?: false,
            eligible = o.bool("eligible") ?: false,
            model = o.str("model") ?: "gpt-image-2",
            dailyLimit = o.int("dailyLimit") ?: 0,
            remaining = o.int("remaining") ?: 0,
            maxInputImages = o.int("maxInputImages") ?: 4,
            maxOutputsPerTask = (o.int("maxOutputsPerTask") ?: 4).coerceAtLeast(1),
            sizes = o.strings("sizes").ifEmpty { listOf("1024x1024", "1536x1024", "1024x1536") },
            qualities = o.strings("qualities").ifEmpty { listOf("low", "medium", "high") }
        )

        /** 尺寸档位的展示标签。 */
        fun sizeLabel(value: String): String = when (value) {
            "1024x1024" -> "方形 1:1"
            "1536x1024" -> "横版 3:2"
            "1024x1536" -> "竖版 2:3"
            else -> value
        }

        /** 质量档位的展示标签。low=快速 / medium=标准 / high=高清。 */
        fun qualityLabel(value: String): String = when (value) {
            "low" -> "快速"
            "medium" -> "标准"
            "high" -> "高清"
            else -> value
        }
    }
}
