/*
 * Parses a task's status from JSON. A missing status counts as RUNNING, and an empty url becomes
 * null.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.str

import kotlinx.serialization.json.JsonObject

/**
 * 任务状态对象：
 * {"taskId":"...","status":"RUNNING|SUCCESS|FAILED","message":"...","url":"..."}
 */
data class VideoGifTask(
    val taskId: String,
    val status: String,
    val message: String?,
    val url: String?,
) {
    /**
     * Both checks ignore case. Any other status, including the RUNNING default, makes both false.
     */
    val isSuccess: Boolean get() = status.uppercase() == "SUCCESS"
    val isFailed: Boolean get() = status.uppercase() == "FAILED"

    companion object {
        fun fromJson(o: JsonObject): VideoGifTask = VideoGifTask(
            taskId = o.str("taskId").orEmpty(),
            status = o.str("status") ?: "RUNNING",
            message = o.str("message"),
            url = o.str("url")?.takeIf { it.isNotEmpty() },
        )
    }
}
