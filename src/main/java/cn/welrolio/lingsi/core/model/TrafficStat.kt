/*
 * Builds a TrafficStat snapshot from a server JSON object, mapping the server's longer field names
 * onto shorter properties. Each count or byte total falls back to zero when its helper yields
 * null, enabled falls back to true, and an empty peak date becomes null. Daily entries are read
 * leniently: an entry whose construction throws is dropped rather than failing the whole parse.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.long
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject

data class TrafficStat(
    val enabled: Boolean,
    val totalBytes: Long,
    val totalRequests: Int,
    val todayBytes: Long,
    val todayRequests: Int,
    val peakBytes: Long,
    val peakDate: String?,
    val days: List<TrafficDay>
) {
    companion object {
        fun fromJson(o: JsonObject): TrafficStat {
            val enabled = o.bool("enabled") ?: true
            val totalBytes = o.long("totalTrafficBytes") ?: 0L
            val totalRequests = o.int("totalRequestCount") ?: 0
            val todayBytes = o.long("todayTrafficBytes") ?: 0L
            val todayRequests = o.int("todayRequestCount") ?: 0
            val peakBytes = o.long("peakDailyTrafficBytes") ?: 0L
            val peakDate = o.str("peakDailyDate")?.takeIf { it.isNotEmpty() }
            // The safe cast skips array elements that are not objects, and a missing array yields
            // an empty list, so days is never null.
            val days = o.arr("dailyStats")
                ?.mapNotNull { el -> (el as? JsonObject)?.let { d ->
                    runCatching {
                        TrafficDay(
                            d.str("date") ?: "",
                            d.long("trafficBytes") ?: 0L,
                            d.int("requestCount") ?: 0
                        )
                    }.getOrNull()
                } }
                ?: emptyList()
            return TrafficStat(enabled, totalBytes, totalRequests, todayBytes, todayRequests, peakBytes, peakDate, days)
        }
    }
}
