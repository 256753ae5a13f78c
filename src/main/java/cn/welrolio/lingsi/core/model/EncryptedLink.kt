package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.date
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject

/**
 * 加密链接。
 *
 * @property id 主键
 * @property linkCode 短链 code
 * @property remark 备注（可选）
 * @property accessCount 访问次数
 * @property lastAccessTime 最近一次访问时间（可空）
 * @property url 加密后的地址（取自 encryptedUrl）
 * @property fileName 文件名
 * @property thumbnailUrl 缩略图地址（可空）
 * @property expireTime 到期时间（可空）
 * @property expired 是否已过期
 * @property passwordProtected 是否设置了访问密码
 * @property hideFooter 是否隐藏页脚
 */
data class EncryptedLink(
    val id: Int,
    val linkCode: String,
    val remark: String?,
    val accessCount: Int,
    val lastAccessTime: Long?,
    val url: String,
    val fileName: String,
    val thumbnailUrl: String?,
    val expireTime: Long?,
    val expired: Boolean,
    val passwordProtected: Boolean,
    val hideFooter: Boolean,
) {
    companion object {
        fun fromJson(obj: JsonObject): EncryptedLink? {
            // Only id and linkCode are required. If either is missing, the whole entry is rejected
            // with null so the caller can skip it.
            val id = obj.int("id") ?: return null
            val code = obj.str("linkCode") ?: return null
            // Every other field falls back instead of failing. Empty remark and thumbnailUrl
            // become null, a missing url becomes "", fileName becomes "-", accessCount becomes 0
            // and the flags become false.
            return EncryptedLink(
                id = id,
                linkCode = code,
                remark = obj.str("remark")?.ifEmpty { null },
                accessCount = obj.int("accessCount") ?: 0,
                lastAccessTime = obj.date("lastAccessTime"),
                url = obj.str("encryptedUrl") ?: "",
                fileName = obj.str("fileName") ?: "-",
                thumbnailUrl = obj.str("thumbnailUrl")?.ifEmpty { null },
                expireTime = obj.date("expireTime"),
                expired = obj.bool("expired") ?: false,
                passwordProtected = obj.bool("passwordProtected") ?: false,
                hideFooter = obj.bool("hideFooter") ?: false,
            )
        }
    }
}
