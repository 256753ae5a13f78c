/*
 * Reads the HTTP link switch and domain from JSON; a missing enabled flag means disabled, and the
 * domain is trimmed.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject

data class HttpLinkConfig(
    val enabled: Boolean,
    val domain: String,   // 无域名时为空串
) {
    companion object {
        fun fromJson(o: JsonObject) = HttpLinkConfig(
            enabled = o.bool("enabled") ?: false,
            domain = o.str("domain")?.trim() ?: "",
        )
    }
}
