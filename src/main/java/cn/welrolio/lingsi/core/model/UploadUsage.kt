/*
 * Builds an UploadUsage from server JSON. statisticsAvailable falls back to true, limitApplicable
 * and unlimited to false, and totalCount to zero, while dailyLimit stays null when absent.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.int
import kotlinx.serialization.json.JsonObject

data class UploadUsage(
    val statisticsAvailable: Boolean,
    val totalCount: Int,
    val limitApplicable: Boolean,
    val dailyLimit: Int?,
    val unlimited: Boolean,
    val hourly: List<Pair<Int, Int>> // hour -> count
) {
    companion object {
        fun fromJson(o: JsonObject): UploadUsage {
            val stats = o.bool("statisticsAvailable") ?: true
            val total = o.int("totalCount") ?: 0
            val applicable = o.bool("limitApplicable") ?: false
            val limit = o.int("dailyLimit")
            val unlimited = o.bool("unlimited") ?: false
            // Each hourly object becomes an hour-to-count pair, with zero for a missing field.
            // Non-object elements are skipped, and a missing array gives an empty list.
            val hours = o.arr("hourly")
                ?.mapNotNull { el -> (el as? JsonObject)?.let {
                    runCatching { (it.int("hour") ?: 0) to (it.int("count") ?: 0) }.getOrNull()
                } }
                ?: emptyList()
            return UploadUsage(stats, total, applicable, limit, unlimited, hours)
        }
    }
}
