/*
 * Models a host speed-check result and turns check records into a map keyed by trimmed value.
 * Status strings map to Status, a level is kept only for OK records, and text gives the display
 * label.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.long
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class HostSpeed(
    val status: Status,
    val level: HostSpeedLevel? = null,
    val checkedAt: Long? = null,
) {
    enum class Status { OK, ERROR, UNKNOWN }

    val text: String
        get() = when {
            // An OK result with a missing or unknown level shows the unchecked label.
            status == Status.OK && level != null -> level.text
            status == Status.ERROR -> "异常"
            else -> "未检测"
        }

    companion object {
        /** 解析测速数据（对象的 data 数组或直接数组），按 value 建表；无法解析的条目跳过。 */
        fun parseMap(element: JsonElement?): Map<String, HostSpeed> {
            // An object with a data array or a bare array is accepted; anything else yields an
            // empty map.
            val arr = (element as? JsonObject)?.arr("data") ?: (element as? JsonArray)
            val list = arr?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                runCatching {
                    val value = o.str("value")?.trim()?.takeIf { it.isNotEmpty() } ?: return@runCatching null
                    val status = when (o.str("status")) {
                        "ok" -> Status.OK
                        "error" -> Status.ERROR
                        else -> Status.UNKNOWN
                    }
                    // Example: status "error" with level "FAST" gets a null level.
                    val level = if (status == Status.OK) {
                        HostSpeedLevel.entries.firstOrNull { it.name == o.str("level") }
                    } else null
                    value to HostSpeed(status, level, o.long("checkedAt"))
                }.getOrNull()
            } ?: emptyList()
            // For duplicate values the last record wins.
            return list.toMap()
        }
    }
}
