/*
 * Builds an account profile from a server JSON object, reading the top level, its detail object
 * and a config inside detail. fromJson merges domains from two sources and treats each missing
 * boolean as false; vipLevelLabel turns the raw level into a display label.
 */
package cn.welrolio.lingsi.core.model

import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.obj
import cn.welrolio.lingsi.core.json.parseObject
import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.json.strings

import kotlinx.serialization.json.JsonObject

data class UserProfile(
    val email: String,
    val isActiveVip: Boolean,
    val vipLevel: String?,
    val vipEndTime: String?,
    val domains: List<String>,
    val dailyMaxUploadCount: Int?,
    val accountDeletionEnabled: Boolean,
    val enableAiUrlFetch: Boolean,
    val enableImageSearch: Boolean,
    val host: String?,
    val lifecycleDays: Int?,
    val enableUploadPrewarm: Boolean,
) {
    /**
     * Matching ignores case, so "week" gets the week-card label. An unknown non-empty level passes
     * through unchanged, and a null or empty level gives null.
     */
    val vipLevelLabel: String?
        get() = when (vipLevel?.takeIf { it.isNotEmpty() }?.uppercase()) {
            "DAY", "EXPERIENCE" -> "日卡会员"
            "WEEK" -> "周卡会员"
            "MONTH" -> "月卡会员"
            "TWO_MONTH" -> "双月卡会员"
            "YEAR" -> "年卡会员"
            else -> vipLevel?.takeIf { it.isNotEmpty() }
        }

    companion object {
        fun fromJson(o: JsonObject): UserProfile {
            // A missing detail becomes an object with no keys, so the lookups below need no
            // separate check.
            val detail = o.obj("detail") ?: JsonObject(emptyMap())

            // detail.config 可能是对象, 也可能是 JSON 字符串
            val config = detail.obj("config")
                ?: detail.str("config")?.let { parseObject(it) }
                ?: JsonObject(emptyMap())

            // detail.domains 可能是数组; config.domains 可能是逗号分隔字符串
            val domains = detail.strings("domains") +
                (config.str("domains").orEmpty().split(",").map { it.trim() })

            // If the top-level email is absent, detail.username is used, and failing that an empty
            // string.
            val email = o.str("email") ?: detail.str("username").orEmpty()

            // Domains example: detail ["a.com"] plus config "a.com, b.com," splits and trims to
            // a.com, b.com and an empty entry, which the filter and distinct reduce to [a.com,
            // b.com].
            return UserProfile(
                email = email,
                isActiveVip = detail.bool("isActiveVip") == true,
                vipLevel = detail.str("vipLevel"),
                vipEndTime = detail.str("vipEndTime"),
                domains = domains.filter { it.isNotEmpty() }.distinct(),
                dailyMaxUploadCount = o.int("dailyMaxUploadCount"),
                accountDeletionEnabled = o.bool("accountDeletionEnabled") == true,
                enableAiUrlFetch = o.bool("enableAiUrlFetch") == true,
                enableImageSearch = detail.bool("enableImageSearch") == true ||
                    config.bool("enableImageSearch") == true,
                host = config.str("host")?.takeIf { it.isNotEmpty() },
                lifecycleDays = config.int("lifecycleDays"),
                enableUploadPrewarm = config.bool("enableUploadPrewarm") == true,
            )
        }
    }
}
