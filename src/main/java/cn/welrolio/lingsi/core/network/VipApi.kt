/*
 * Extension calls on ApiClient for VIP and payment: loading packages, reading a notice flag,
 * creating a QR-code pay session, checking its status, activating a card, listing purchase links
 * and listing order history. Each call goes through obj, data or status on ApiClient and reads
 * fields with the json helper extensions. In list results, malformed entries are dropped through
 * runCatching instead of failing the whole list. payStatus takes the token that createPaySession
 * returns.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.date
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.long
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.Locale

/**
 * Whole amounts print without decimals (12.0 gives "12"). Other amounts are rounded to two
 * decimals with Locale.US so the separator is a dot, then trailing zeros and the dot are stripped
 * (12.50 gives "12.5").
 */
fun formatYuan(amount: Double): String =
    if (amount % 1.0 == 0.0) amount.toLong().toString()
    else "%.2f".format(Locale.US, amount).trimEnd('0').trimEnd('.')

/** VIP / 支付域。 */

suspend fun ApiClient.vipPackages(): List<VipPackage> {
    val o = obj(Endpoint("/pay/vip/packages"), errorMessage = "套餐加载失败")
    // Entries that are not objects, or that make VipPackage.fromJson throw, are skipped, and a
    // missing packages array gives an empty list.
    return o.arr("packages")?.mapNotNull { (it as? JsonObject)?.let { e -> runCatching { VipPackage.fromJson(e) }.getOrNull() } }.orEmpty()
}

/**
 * Any failure, including a network error, yields false, so the flag is on only when the server
 * sends true explicitly.
 */
suspend fun ApiClient.wechatPayNoticeEnabled(): Boolean = runCatching {
    val o = obj(Endpoint("/pay/vip/center-config"))
    o.bool("wechatDevelopingNoticeEnabled") == true
}.getOrDefault(false)

/** 创建 web-qrcode 支付会话。 */
suspend fun ApiClient.createPaySession(packageId: String): PaySession {
    val body = buildJsonObject { put("packageId", packageId) }
    val o = obj(Endpoint("/pay/vip/web-qrcode", method = "POST", body = Endpoint.Body.Json(body)), errorMessage = "创建支付失败")
    val status = ServerStatus.from(o)
    // A response without a readable status counts as a failure too.
    if (status == null || !status.succeeded) throw ApiException.Server(o.str("message") ?: "创建支付失败")
    val token = o.str("token") ?: throw ApiException.InvalidResponse()
    // Without expiresAt, the session expires 15 minutes from now in epoch milliseconds, and blank
    // links become null.
    return PaySession(
        token = token,
        expiresAt = o.long("expiresAt") ?: (System.currentTimeMillis() + 15 * 60_000L),
        miniProgramUrlLink = o.str("miniProgramUrlLink")?.takeIf { it.isNotBlank() },
        qrCodeDataUrl = o.str("qrCodeDataUrl")?.takeIf { it.isNotBlank() },
    )
}

suspend fun ApiClient.payStatus(token: String): PayStatus? {
    val o = obj(Endpoint("/pay/vip/web-session/$token"), errorMessage = "查询支付状态失败")
    // Missing or unsuccessful status gives null rather than an exception, and an absent status
    // field reads as PENDING.
    val status = ServerStatus.from(o) ?: return null
    if (!status.succeeded) return null
    return PayStatus(o.str("status") ?: "PENDING", o.str("vipEndTime"))
}

/** 卡密激活（POST /login/active）。 */
suspend fun ApiClient.activateCard(cardNo: String, cardPass: String): String {
    val body = buildJsonObject {
        put("cardNo", cardNo)
        put("cardPass", cardPass)
    }
    // Falls back to a fixed success text when status returns null.
    return status(Endpoint("/login/active", method = "POST", body = Endpoint.Body.Json(body)), errorMessage = "激活失败") ?: "激活成功"
}

suspend fun ApiClient.purchaseLinks(): List<PurchaseLink> {
    // Any failure or non-object data yields an empty list instead of an error.
    val d = runCatching { data(Endpoint("/api/img-cloud/purchase-links")) as? JsonObject }.getOrNull()
        ?: return emptyList()
    // Slots are read in this fixed order, so links come out grouped by duration.
    return listOf("ONE_DAY", "ONE_WEEK", "ONE_MONTH", "ONE_YEAR").flatMap { slot ->
        d.arr(slot)?.mapNotNull { e ->
            (e as? JsonObject)?.let { o ->
                runCatching {
                    val url = o.str("url")
                    // An entry with a missing or blank url, or with enabled explicitly false, is
                    // skipped, and a missing enabled field keeps the entry.
                    if (url.isNullOrBlank() || o.bool("enabled") == false) null
                    else PurchaseLink(slot, o.str("title") ?: slot, o.str("label"), url, o.bool("pcOnly") ?: false)
                }.getOrNull()
            }
        }.orEmpty()
    }.filterNot { it.pcOnly }
}

/** 订单记录。 */
suspend fun ApiClient.orderHistory(): List<VipOrder> {
    val o = obj(Endpoint("/pay/vip/order-history"), errorMessage = "订单记录加载失败")
    val status = ServerStatus.from(o)
    // A missing or unsuccessful status throws with the server message or a default text.
    if (status == null || !status.succeeded) throw ApiException.Server(o.str("message") ?: "订单记录加载失败")
    return o.arr("orders")?.mapNotNull { e ->
        (e as? JsonObject)?.let { item ->
            runCatching {
                // Only source gets a default (WECHAT); the other fields stay null when absent.
                VipOrder(
                    item.str("source") ?: "WECHAT",
                    item.str("packageDesc"),
                    item.int("days"),
                    item.long("amountCents"),
                    item.date("completedAt"),
                )
            }.getOrNull()
        }
    }.orEmpty()
}
