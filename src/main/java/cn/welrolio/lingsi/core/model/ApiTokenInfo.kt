/*
 * Summarises an API token and its VIP state, read from JSON.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject

/** API Token 概览。 */
data class ApiTokenInfo(
    val token: String,
    val canGenerate: Boolean,
    val canRegenerate: Boolean,
    val remainingVipDays: Int?,
    val vipEndTime: String?
) {
    companion object {
        /**
         * Missing permission flags default to false, so generating or regenerating is allowed only
         * when the server sends true. A missing token becomes an empty string, while the VIP days
         * and end time stay null.
         */
        fun fromJson(o: JsonObject): ApiTokenInfo = ApiTokenInfo(
            token = o.str("token") ?: "",
            canGenerate = o.bool("canGenerateToken") ?: false,
            canRegenerate = o.bool("canRegenerateToken") ?: false,
            remainingVipDays = o.int("remainingVipDays"),
            vipEndTime = o.str("vipEndTime")
        )
    }
}
