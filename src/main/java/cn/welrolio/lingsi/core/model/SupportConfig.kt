/*
 * Builds the support config from JSON, made of an enable flag plus quick questions parsed one item
 * at a time by SupportAction.from.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.bool

import kotlinx.serialization.json.JsonObject

/** 客服的可见性配置与快捷问题。 */
data class SupportConfig(
    val enabled: Boolean,
    val questions: List<SupportAction>,
) {
    companion object {
        fun from(o: JsonObject): SupportConfig {
            // 只有显式 enabled:true 才开启；缺键一律按 false。
            val enabled = o.bool("enabled") == true
            // Non-object, title-less or throwing items are skipped; defaults apply only when arr
            // returns null, so an empty array gives no questions.
            val questions = o.arr("quickQuestions")
                ?.mapNotNull { (it as? JsonObject)?.let { obj -> runCatching { SupportAction.from(obj) }.getOrNull() } }
                ?: SupportAction.defaults
            return SupportConfig(enabled, questions)
        }
    }
}
