package cn.welrolio.lingsi.core.network

/** 登录成功的结果。 */
data class LoginResult(
    val idInfo: String,
    val email: String,
)
