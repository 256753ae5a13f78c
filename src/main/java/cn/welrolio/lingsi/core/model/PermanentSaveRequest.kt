/*
 * Joins a permanent-save summary with the request's reason and execution error. All three are read
 * from the same JSON object.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject

/** 永久保存申请 */
data class PermanentSaveRequest(
    val summary: PermanentSaveSummary,
    val reason: String,
    val executionError: String?,
) {
    companion object {
        fun fromJson(o: JsonObject): PermanentSaveRequest? {
            // If the summary cannot be parsed, the whole request is null.
            val s = PermanentSaveSummary.fromJson(o) ?: return null
            return PermanentSaveRequest(
                summary = s,
                reason = o.str("reason") ?: "",
                executionError = o.str("executionError")?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
