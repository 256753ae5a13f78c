package cn.welrolio.lingsi.core.network

/** 支付会话：令牌、过期时间（毫秒）、小程序链接与二维码数据 URL。 */
data class PaySession(
    val token: String,
    val expiresAt: Long,
    val miniProgramUrlLink: String?,
    val qrCodeDataUrl: String?,
)
