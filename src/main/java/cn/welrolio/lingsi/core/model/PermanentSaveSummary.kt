/*
 * Holds the review and execution states of a permanent-save request, read from JSON by fromJson.
 * It turns the two states into one Chinese status label and a problem flag.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PermanentSaveSummary(
    val id: Int,
    val reviewStatus: String,
    val executionStatus: String,
    val reviewReason: String? = null
) {
    val statusLabel: String
        get() {
            // Once review is APPROVED, the execution state picks the label, so APPROVED with
            // PROCESSING shows the saving text.
            val status = if (reviewStatus == "APPROVED") executionStatus else reviewStatus
            // Unknown states fall back to the raw reviewStatus, even when executionStatus was the
            // one matched.
            return when (status) {
                "PENDING" -> "永久保存申请待审核"
                "REJECTED" -> "永久保存申请已驳回"
                "NOT_STARTED" -> "审核已通过，等待保存处理"
                "PROCESSING" -> "审核已通过，正在保存"
                "SUCCESS" -> "已永久保存"
                "FAILED" -> "处理失败"
                "CANCELLED" -> "永久保存申请已失效"
                else -> reviewStatus
            }
        }

    val isProblem: Boolean
        get() = reviewStatus == "REJECTED" || executionStatus == "FAILED"

    companion object {
        fun fromJson(o: JsonObject): PermanentSaveSummary? {
            // An object without an int id gives null, and missing statuses default to PENDING and
            // NOT_STARTED.
            val id = o.int("id") ?: return null
            return PermanentSaveSummary(
                id = id,
                reviewStatus = o.str("reviewStatus") ?: "PENDING",
                executionStatus = o.str("executionStatus") ?: "NOT_STARTED",
                reviewReason = o.str("reviewReason")
            )
        }
    }
}
