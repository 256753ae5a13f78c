/*
 * Holds the permanent-save quota read from a JSON object. fromJson turns each absent number into 0
 * and an absent activeVip into false, so a missing field reads as an empty quota, not an error.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.int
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
        fun fromJson(o: JsonObject) = PermanentSaveQuota(
            used = o.int("used") ?: 0,
            limit = o.int("limit") ?: 0,
            remaining = o.int("remaining") ?: 0,
            baseLimit = o.int("baseLimit") ?: 0,
            activeVip = o.bool("activeVip") ?: false,
            vipBonus = o.int("vipBonus") ?: 0,
        )
    }
}
