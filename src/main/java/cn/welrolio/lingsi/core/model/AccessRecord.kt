/*
 * Holds one file-access entry read from a JSON records array; missing text fields become "-".
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.date
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject

data class AccessRecord(
    val fileName: String,
    val clientIp: String,
    val time: Long?
) {
    companion object {
        /** 解析 records 数组，跳过无法解析的项 */
        fun list(o: JsonObject): List<AccessRecord> {
            val arr = o.arr("records") ?: return emptyList()
            // Non-object items and items that throw while being read are dropped, so the rest of
            // the list is kept.
            return arr.mapNotNull { (it as? JsonObject)?.runCatching {
                AccessRecord(str("fileName") ?: "-",
                    str("clientIp") ?: "-",
                    date("uploadedAt") ?: date("accessTime"))
            }?.getOrNull() }
        }
    }
}
