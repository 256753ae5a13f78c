/*
 * Reads success flags and message text from a server JSON object, accepting either of two field
 * names for each.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** 服务端返回的“是否成功”状态字段。 */
data class ServerStatus(
    val success: Boolean?,
    val isSuccess: Boolean?,
    val message: String?,
    val msg: String?,
    val code: String?,
) {
    val succeeded: Boolean get() = success == true || isSuccess == true
    /**
     * When neither flag is present, both succeeded and failed are false; when the two flags
     * disagree, both are true.
     */
    val failed: Boolean get() = success == false || isSuccess == false
    val text: String? get() = message ?: msg

    companion object {
        fun from(element: JsonElement?): ServerStatus? {
            // Input that is not an object, including null, yields null instead of a status.
            val obj = element as? JsonObject ?: return null
            return ServerStatus(
                success = obj.bool("success"),
                isSuccess = obj.bool("isSuccess"),
                message = obj.str("message"),
                msg = obj.str("msg"),
                code = obj.str("code"),
            )
        }
    }
}
