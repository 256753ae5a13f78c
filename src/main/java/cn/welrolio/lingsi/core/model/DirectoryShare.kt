/*
 * Models a directory share parsed from JSON and derives from it a public link, status flags and a
 * Chinese status label.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.AppConfig
import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.date
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject

/** 目录分享记录。 */
data class DirectoryShare(
    val id: Int,
    val directoryPath: String,
    val sharePath: String,
    val accessMode: ShareAccessMode,
    val expiresAt: Long?,
    val status: String,
    val passwordProtected: Boolean,
) {
    /**
     * The public link comes from passing sharePath to AppConfig.siteUrl.
     */
    val shareUrl: String get() = AppConfig.siteUrl(sharePath)
    val isActive: Boolean get() = status == "ACTIVE"
    /**
     * Expired and revoked shares need a new share. A SUSPENDED_BY_VIP share is neither active nor
     * marked for recreation.
     */
    val needsRecreate: Boolean get() = status == "EXPIRED" || status == "REVOKED"
    /**
     * Any unknown status code is shown as the raw code.
     */
    val statusLabel: String get() = when (status) {
        "ACTIVE" -> "分享中"
        "SUSPENDED_BY_VIP" -> "VIP 到期已暂停"
        "EXPIRED" -> "已过期"
        "REVOKED" -> "已撤销"
        else -> status
    }

    companion object {
        fun fromJson(n: JsonObject): DirectoryShare? {
            // A record with no id yields null. Other missing fields get defaults: empty paths,
            // PUBLIC access for an unknown mode, ACTIVE status and no password.
            val id = n.int("id") ?: return null
            return DirectoryShare(
                id = id,
                directoryPath = n.str("directoryPath").orEmpty(),
                sharePath = n.str("sharePath").orEmpty(),
                accessMode = ShareAccessMode.entries.find { it.raw == n.str("accessMode") }
                    ?: ShareAccessMode.PUBLIC,
                expiresAt = n.date("expiresAt"),
                status = n.str("status") ?: "ACTIVE",
                passwordProtected = n.bool("passwordProtected") ?: false,
            )
        }
    }
}
