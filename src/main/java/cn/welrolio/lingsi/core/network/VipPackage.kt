/*
 * Converts one package object from server JSON into a VipPackage. id and amount are required, and
 * every other field is defaulted or left null.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.double
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject

/** VIP 套餐：金额单位为元。 */
data class VipPackage(
    val id: String,
    val desc: String,
    val amount: Double,
    val originalAmount: Double?,
    val discounted: Boolean,
    val discountPercent: Int?,
    val dailyUploadLimit: Int?,
) {
    companion object {
        /** 缺 `id` 或 `amount` 时抛出，由调用方跳过该项。 */
        fun fromJson(o: JsonObject): VipPackage {
            // A blank-free check is not applied, so any string id, including an empty one, is
            // accepted.
            val id = o.str("id") ?: throw ApiException.InvalidResponse()
            // Example: {"id":"m1","amount":9.9} gives desc "m1", discounted false, and null for
            // originalAmount, discountPercent and dailyUploadLimit.
            return VipPackage(
                id = id,
                desc = o.str("desc") ?: id,
                amount = o.double("amount") ?: throw ApiException.InvalidResponse(),
                originalAmount = o.double("originalAmount"),
                discounted = o.bool("discounted") ?: false,
                discountPercent = o.int("discountPercent"),
                dailyUploadLimit = o.int("dailyUploadLimit"),
            )
        }
    }
}
