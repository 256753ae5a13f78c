package cn.welrolio.lingsi.core.model

/**
 * 单次访问（ShortLinkStats.recent）。
 */
data class ShortLinkVisit(
    val ip: String,
    val location: String,
    val referer: String?,
    val time: Long?,
    val client: String,
)
