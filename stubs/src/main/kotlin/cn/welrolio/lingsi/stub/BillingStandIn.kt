// STAND-IN for the billing service (/pay/vip/*, /api/img-cloud/purchase-links, /login/active): nothing is
// sold and nobody is paid. Part of the stand-in replacement for the image-hosting server, for local runs
// and tries of the app. Packages, the VIP center's notice flag and the purchase links come from
// billing.json (setting stub.billing, re-read on every request). A web-qrcode call creates an order with a
// payment code (a QR of a page on this stub); the order is never paid: its session stays PENDING until it
// times out (EXPIRED), and an order left for a newer one is CANCELLED. Card keys are always refused.
package cn.welrolio.lingsi.stub

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class BillingStandIn(private val state: State) {
    private class Order(
        val token: String, val orderNo: String, val email: String, val pkg: JsonObject,
        val createdAt: Long, val expiresAt: Long,
    ) {
        var cancelled = false
        val status get() = if (cancelled) "CANCELLED" else if (System.currentTimeMillis() > expiresAt) "EXPIRED" else "PENDING"
    }

    private val orders = ConcurrentHashMap<String, Order>()

    private fun data(): JsonObject = runCatching { Json.parseToJsonElement(state.settings.billingFile.readText()) as JsonObject }
        .onFailure { System.err.println("[stub] cannot read ${state.settings.billingFile.path}: ${it.message}") }
        .getOrDefault(JsonObject(emptyMap()))

    private fun packages() = (data()["packages"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

    /** GET /pay/vip/packages → {packages:[{id, desc, amount, originalAmount?, discounted, discountPercent?, dailyUploadLimit?}]} */
    fun packages(call: Call): Reply = ok { put("packages", JsonArray(packages())) }

    /** GET /pay/vip/center-config → {wechatDevelopingNoticeEnabled} */
    fun centerConfig(call: Call): Reply = ok {
        put("wechatDevelopingNoticeEnabled", data()["wechatDevelopingNoticeEnabled"]?.jsonPrimitive?.content == "true")
    }

    /** GET /api/img-cloud/purchase-links → data {ONE_DAY|ONE_WEEK|ONE_MONTH|ONE_YEAR: [{title, label?, url, enabled?, pcOnly?}]}; a url starting with "/" is on this stub. */
    fun purchaseLinks(call: Call): Reply {
        val slots = data()["purchaseLinks"] as? JsonObject ?: JsonObject(emptyMap())
        return ok(JsonObject(slots.mapValues { (_, links) ->
            JsonArray((links as? JsonArray).orEmpty().filterIsInstance<JsonObject>().map { link ->
                val url = link.string("url").orEmpty()
                if (url.startsWith("/")) JsonObject(link + buildJsonObject { put("url", state.settings.publicBase + url) }) else link
            })
        }))
    }

    /** POST /pay/vip/web-qrcode {packageId} → a new unpaid order: {token, expiresAt, qrCodeDataUrl}; the account's pending orders are cancelled. */
    fun createOrder(call: Call): Reply {
        val email = call.requireUser().email
        val id = call.param("packageId") ?: throw badRequest("缺少套餐")
        val pkg = packages().firstOrNull { it.string("id") == id } ?: throw badRequest("套餐不存在：$id", "vip.package.notFound")
        val minutes = data().string("sessionMinutes")?.toLongOrNull() ?: 15
        val now = System.currentTimeMillis()
        synchronized(orders) {
            orders.values.filter { it.email == email && it.status == "PENDING" }.forEach { it.cancelled = true }
            val order = Order(state.randomToken(32), "SI" + now + state.randomDigits(4), email, pkg, now, now + minutes * 60_000)
            orders[order.token] = order
            println("[stub] billing (stand-in): order ${order.orderNo} for $email, ${pkg.string("desc")}; it is never paid")
            return ok {
                put("token", order.token)
                put("orderNo", order.orderNo)
                put("expiresAt", order.expiresAt)
                put("qrCodeDataUrl", "data:image/png;base64," + qrPng("${state.settings.publicBase}/__stand-in/billing/pay/${order.token}"))
            }
        }
    }

    /** GET /pay/vip/web-session/{token} → {status: PENDING | EXPIRED | CANCELLED}; never PAID. */
    fun session(call: Call): Reply {
        val order = orders[call.tail.trim('/')]?.takeIf { it.email == call.requireUser().email }
            ?: throw StubError(404, "vip.order.notFound", "订单不存在")
        return ok {
            put("token", order.token)
            put("status", order.status)
            put("expiresAt", order.expiresAt)
        }
    }

    /** GET /pay/vip/order-history → {orders:[{orderNo, source, packageDesc, days, amountCents, status, createdAt}]}, newest first. */
    fun orderHistory(call: Call): Reply {
        val email = call.requireUser().email
        return ok {
            put("orders", buildJsonArray {
                orders.values.filter { it.email == email }.sortedByDescending { it.createdAt }.forEach { o ->
                    add(buildJsonObject {
                        put("orderNo", o.orderNo)
                        put("source", "WECHAT")
                        put("packageDesc", o.pkg.string("desc"))
                        o.pkg.string("days")?.toIntOrNull()?.let { put("days", it) }
                        put("amountCents", Math.round((o.pkg["amount"]?.jsonPrimitive?.double ?: 0.0) * 100))
                        put("status", o.status)
                        put("createdAt", o.createdAt)
                    })
                }
            })
        }
    }

    /** POST /login/active {cardNo, cardPass} — always refused: the stand-in knows no card keys. */
    fun activate(call: Call): Reply {
        call.requireUser()
        if (call.param("cardNo").isNullOrBlank() || call.param("cardPass").isNullOrBlank()) throw badRequest("请输入卡号和卡密")
        throw StubError(400, "vip.card.invalid", "卡密无效或已使用")
    }

    /** GET /__stand-in/billing/... — what the payment code and the purchase links open. */
    fun page(call: Call): Reply {
        val order = orders[call.tail.removePrefix("pay/").trim('/')]
        val text = if (order != null) "替身支付服务：订单 ${order.orderNo}（${order.pkg.string("desc")}）状态为 ${order.status}，不会被支付。"
        else "替身支付服务：这里不出售会员，也不收款。"
        val html = "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'>" +
            "<title>替身支付</title><p style='font:18px sans-serif;margin:2em'>$text</p>"
        return Reply(200, html.toByteArray(), "text/html; charset=utf-8")
    }

    private fun qrPng(text: String): String {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }
}
