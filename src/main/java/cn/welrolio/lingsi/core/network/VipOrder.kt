package cn.welrolio.lingsi.core.network

/** 会员订单记录：金额单位为分，完成时间为毫秒。 */
data class VipOrder(
    val source: String,
    val packageDesc: String?,
    val days: Int?,
    val amountCents: Long?,
    val completedAt: Long?,
)
