/*
 * Turns one host entry, given either as an object with value and label or as a bare string, into a
 * HostOption with both fields trimmed.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.asStringOrNull
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * 域名选项。
 *
 * 每一项可能是字符串，也可能是 `{value, label}` 对象。统一归一到 [value] + [label]：
 * - [value]：真正使用的域名字符串
 * - [label]：展示给用户看的文字，缺省等于 [value]
 */
data class HostOption(
    val value: String,
    val label: String = value,
) {
    companion object {
        /** 把 JsonElement 解析成 [HostOption]；不可识别返回 null。 */
        fun parse(element: JsonElement): HostOption? {
            val obj = element as? JsonObject
            // An object with a blank or missing value returns null here and never reaches the
            // string path; {"value":" a.com ","label":""} gives value and label "a.com".
            if (obj != null) {
                val value = obj.str("value")?.trim().orEmpty()
                if (value.isEmpty()) return null
                val label = obj.str("label")?.trim()?.takeIf { it.isNotEmpty() } ?: value
                return HostOption(value = value, label = label)
            }
            // 非对象：按字符串取值
            val raw = element.asStringOrNull()?.trim().orEmpty()
            // A string that is empty after trimming yields null.
            return if (raw.isEmpty()) null else HostOption(value = raw)
        }
    }
}
