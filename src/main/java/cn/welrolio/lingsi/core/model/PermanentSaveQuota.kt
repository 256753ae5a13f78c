package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.int_
import kotlinx.serialization.json.JsonObject

/** 永久保存配额。 */
data class PermanentSaveQuota(
    val used: Int,
    val limit: Int,
    val remaining: Int,
    val baseLimit: Int,
    val activeVip: Boolean,
    val vipBonus: Int,
) {
    companion object {
        /**
         * Missing fields read as 0 or false, so an absent limit equals a zero one. Remaining is
         * read as sent, not computed.
         */
        fun fromJson(o: JsonObject) = PermanentSaveQuota(
            used = int_(o, "used") ?: 0,
            limit = int_(o, "limit") ?: 0,
            remaining = int_(o, "remaining") ?: 0,
            baseLimit = int_(o, "baseLimit") ?: 0,
            activeVip = bool(o, "activeVip") ?: false,
            vipBonus = int_(o, "vipBonus") ?: 0,
        )
    }
}
