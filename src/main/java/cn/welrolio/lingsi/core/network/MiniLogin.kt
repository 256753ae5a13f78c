/*
 * Drives a session-based login over the /login/wx/web endpoints: create opens a session, read
 * polls it, consume exchanges it for the id_info cookie value, and cancel abandons it. All
 * requests pass through call, which maps errors, and the binding cookie captured by create is
 * resent with every later request.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.AppConfig
import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.long
import cn.welrolio.lingsi.core.json.parseJson
import cn.welrolio.lingsi.core.json.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 微信小程序登录客户端。 */
class MiniLogin(private val api: ApiClient) {
    /**
     * Captured by create and resent in every request's Cookie header.
     */
    private var bindingCookie: String? = null

    private fun request(path: String, body: JsonObject?): Request {
        // Before create, only the language cookie is sent.
        val cookie = listOfNotNull(bindingCookie, "i18nextLng=${AppConfig.LANGUAGE}").joinToString("; ")
        val builder = Request.Builder()
            .url(api.url("/login/wx/web$path"))
            .header("Accept", "application/json")
            .header("Cookie", cookie)
            .header("X-Web-Login-Origin", "https://service.example")
        // A null body means GET, while any object, even an empty one, means a JSON POST.
        return if (body == null) {
            builder.get().build()
        } else {
            builder.post(body.toString().toRequestBody("application/json".toMediaType())).build()
        }
    }

    private suspend fun call(path: String, body: JsonObject?): Pair<JsonObject, Headers> {
        val response = api.http.newCall(request(path, body)).await()
        // A missing body becomes empty text, which then fails the JsonObject check below.
        val text = response.use { it.body?.string() ?: "" }
        val obj = parseJson(text) as? JsonObject ?: throw ApiException.InvalidResponse()
        // Both the HTTP status and isSuccess must pass, and the server's code field only selects
        // the message.
        if (response.code !in 200..299 || obj.bool("isSuccess") != true) {
            throw ApiException.Server(messageFor(obj.str("code")))
        }
        return obj to response.headers
    }

    /**
     * A missing sessionId is fatal, a missing expiresAt defaults to now plus 300,000 ms (5
     * minutes), and a blank link becomes null.
     */
    private fun session(o: JsonObject) = MiniLoginSession(
        sessionId = o.str("sessionId") ?: throw ApiException.InvalidResponse(),
        expiresAt = o.long("expiresAt") ?: (System.currentTimeMillis() + 5 * 60_000),
        status = o.str("status") ?: "PENDING",
        miniProgramUrlLink = o.str("miniProgramUrlLink")?.ifBlank { null },
    )

    /** 登录是否启用：请求失败按未启用处理。 */
    suspend fun enabled(): Boolean =
        runCatching { call("/config", null) }.mapCatching { it.first.bool("enabled") == true }.getOrDefault(false)

    suspend fun create(): MiniLoginSession {
        val (o, headers) = call("/session", buildJsonObject {
            put("mode", "link")
            put("agreementAccepted", true)
        })
        val result = session(o)
        // 解析绑定 Cookie 下次请求回带（Set-Cookie 的 name=value）
        val cookies = headers.values("Set-Cookie").mapNotNull { it.split(';').firstOrNull()?.trim() }
        // Only the first cookie whose name has the __Host-wl_ prefix is kept, and if none is found
        // the stored value is cleared.
        bindingCookie = cookies.firstOrNull { it.startsWith("__Host-wl_") }
        return result
    }

    suspend fun read(id: String) = session(call("/session/$id", null).first)

    /** 兑换 id_info（Set-Cookie 取值）。 */
    suspend fun consume(id: String): String {
        val (_, headers) = call("/session/$id/consume", buildJsonObject { })
        // The body is ignored and only the id_info Set-Cookie value is returned.
        return cookieValue("id_info", headers) ?: throw ApiException.MissingCredential()
    }

    /** 尽力取消（失败不抛）。 */
    suspend fun cancel(id: String) {
        runCatching { call("/session/$id/cancel", buildJsonObject { }) }
    }

    /**
     * Unknown or missing codes get the generic failure text.
     */
    private fun messageFor(code: String?): String = when (code) {
        "unavailable", "disabled" -> "微信登录暂不可用"
        "rateLimited" -> "操作太频繁，请稍后再试"
        "expired", "invalidSession" -> "登录会话已过期，请重新发起"
        else -> "微信登录失败，请稍后重试"
    }
}
