package cn.welrolio.lingsi.core.model

/**
 * 已生成结果图。
 */
data class AiGeneratedImage(
    val id: String,
    val url: String?,
    val status: String,
    val errorMessage: String?
) {
    /** 状态为 pending 或 generating 时视为仍在生成中。 */
    val isPending: Boolean get() = status == "generating" || status == "pending"
}
