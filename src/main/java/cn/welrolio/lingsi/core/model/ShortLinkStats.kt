/*
 * Turns one decoded JSON object into a ShortLinkStats snapshot through fromJson. The three
 * counters fall back to 0 when absent. Each distribution object becomes a name/count list. Each
 * recent-log entry becomes a ShortLinkVisit whose location and client texts are joined from
 * optional fields. A missing recentLogs array yields an empty list.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.date
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.obj
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 短链分析的概览。读取的字段：
 *   { totalPv, uniqueIpCount, todayPv, provinceStats, browserStats, osStats,
 *     deviceTypeStats, recentLogs:[{accessTime,ip,province,city,referer,
 *     browserName,browserVersion,osName,deviceType}] }
 * 分布 map 统一按数量降序排序；无法解析的访问记录被跳过。
 */
data class ShortLinkStats(
    val totalPv: Int,
    val uniqueIpCount: Int,
    val todayPv: Int,
    val provinces: List<Pair<String, Int>>,
    val browsers: List<Pair<String, Int>>,
    val systems: List<Pair<String, Int>>,
    val devices: List<Pair<String, Int>>,
    val recent: List<ShortLinkVisit>,
) {
    companion object {
        /**
         * Each value's primitive content is parsed as a double and truncated, so "12.7" becomes
         * 12. Non-primitive or non-numeric values count as 0. A null object gives an empty list.
         * The sort is stable, so equal counts keep their iteration order.
         */
        private fun JsonObject?.breakdown(): List<Pair<String, Int>> =
            this?.entries?.map { (k, v) ->
                k to (((v as? JsonPrimitive)?.content?.toDoubleOrNull())?.toInt() ?: 0)
            }?.sortedByDescending { it.second } ?: emptyList()

        fun fromJson(o: JsonObject): ShortLinkStats = ShortLinkStats(
            totalPv = o.int("totalPv") ?: 0,
            uniqueIpCount = o.int("uniqueIpCount") ?: 0,
            todayPv = o.int("todayPv") ?: 0,
            provinces = o.obj("provinceStats").breakdown(),
            browsers = o.obj("browserStats").breakdown(),
            systems = o.obj("osStats").breakdown(),
            devices = o.obj("deviceTypeStats").breakdown(),
            recent = o.arr("recentLogs")?.mapNotNull { e ->
                (e as? JsonObject)?.runCatching {
                    // Empty parts are filtered out before joining, so no stray separators remain.
                    // For example, province "广东" with city "" gives location "广东", and Chrome,
                    // 120, Windows with no device type gives client "Chrome 120 · Windows". A
                    // non-object element, or any exception thrown while building the visit,
                    // becomes null via runCatching and getOrNull, and mapNotNull then drops it.
                    ShortLinkVisit(
                        ip = str("ip") ?: "-",
                        location = listOfNotNull(str("province"), str("city"))
                            .filter { it.isNotEmpty() }.joinToString(" "),
                        referer = str("referer")?.takeIf { it.isNotEmpty() },
                        time = date("accessTime"),
                        // 浏览器 版本 + 系统 + 设备，拼成一行 client 指纹
                        client = listOf(
                            listOfNotNull(str("browserName"), str("browserVersion"))
                                .filter { it.isNotEmpty() }.joinToString(" "),
                            str("osName") ?: "",
                            str("deviceType") ?: "",
                        ).filter { it.isNotEmpty() }.joinToString(" · "),
                    )
                }?.getOrNull()
            } ?: emptyList(),
        )
    }
}
