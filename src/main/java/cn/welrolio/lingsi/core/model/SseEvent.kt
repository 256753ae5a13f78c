package cn.welrolio.lingsi.core.model

/**
 * 单个 SSE 事件：事件名与数据文本。
 */
data class SseEvent(val name: String, val data: String)
