package cn.welrolio.lingsi.core.network

/** 支付状态及会员到期时间。 */
data class PayStatus(
    val status: String,
    val vipEndTime: String?,
)
