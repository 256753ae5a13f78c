/*
 * Builds the online-device list from a JSON object. fromJson turns each entry of the devices array
 * into an OnlineDevice and reads the limit fields from the top level.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.long
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject

/** 在线设备列表（上限 + 设备清单） */
data class OnlineDeviceList(
    val limitApplies: Boolean,
    val limit: Int?,
    val onlineCount: Int,
    val devices: List<OnlineDevice>,
) {
    companion object {
        fun fromJson(o: JsonObject): OnlineDeviceList {
            // 非对象或解析失败的条目直接跳过
            val devices = o.arr("devices")?.mapNotNull { element ->
                (element as? JsonObject)?.let { item ->
                    runCatching {
                        // A missing deviceId becomes an empty string, and platform and
                        // platformLabel fall back to fixed defaults. Empty client or city strings
                        // become null.
                        OnlineDevice(
                            item.str("deviceId") ?: "",
                            item.str("platform") ?: "UNKNOWN",
                            item.str("platformLabel") ?: "未知设备",
                            item.str("client")?.takeIf { it.isNotEmpty() },
                            item.str("city")?.takeIf { it.isNotEmpty() },
                            item.long("lastSeen"),
                            item.bool("current") ?: false,
                        )
                    }.getOrNull()
                }
            }.orEmpty()
            // If onlineCount is absent, it counts only the devices that parsed. For example, three
            // valid entries and one non-object entry give 3.
            return OnlineDeviceList(
                limitApplies = o.bool("limitApplies") ?: false,
                limit = o.int("limit"),
                onlineCount = o.int("onlineCount") ?: devices.size,
                devices = devices,
            )
        }
    }
}
