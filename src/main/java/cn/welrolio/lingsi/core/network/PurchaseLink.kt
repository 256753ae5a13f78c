/*
 * Describes one purchase option; slotLabel maps four known slot codes to display names and returns
 * any other code unchanged.
 */
package cn.welrolio.lingsi.core.network

/** 购买链接。*/
data class PurchaseLink(
    val slot: String,
    val title: String,
    val label: String?,
    val url: String,
    val pcOnly: Boolean,
) {
    val slotLabel: String
        get() = when (slot) {
            "ONE_DAY" -> "日卡"
            "ONE_WEEK" -> "周卡"
            "ONE_MONTH" -> "月卡"
            "ONE_YEAR" -> "年卡"
            else -> slot
        }
}
