/*
 * Immutable snapshot of login and account state, where login depends only on idInfo being
 * non-null.
 */
package cn.welrolio.lingsi.session

import cn.welrolio.lingsi.core.model.HttpLinkConfig
import cn.welrolio.lingsi.core.model.UserProfile

/**
 * 登录会话与账号级状态。
 */
data class SessionState(
    /** 登录凭证；null 表示未登录。 */
    val idInfo: String? = null,
    /** 当前登录邮箱。 */
    val email: String = "",
    val lastLoginEmail: String = "",
    val profile: UserProfile? = null,
    val httpLinkConfig: HttpLinkConfig? = null,
    /** 会话代际。 */
    val generation: Int = 0,
    /** 是否已请求登录。 */
    val loginRequested: Boolean = false,
) {
    /**
     * An empty email does not affect this check; isVip is false when no profile is loaded.
     */
    val isLoggedIn: Boolean
        get() = idInfo != null

    /** 当前账号资料是否处于有效会员状态。 */
    val isVip: Boolean
        get() = profile?.isActiveVip == true
}
