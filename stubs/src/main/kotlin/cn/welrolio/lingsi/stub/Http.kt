// Stand-in replacement for the image-hosting server, for local runs and tries of the app:
// request wrapper, response envelope, errors and the path → handler router.
package cn.welrolio.lingsi.stub

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Who may call a route. GUEST_OK: no cookie is fine, but a stale id_info cookie is refused (the app then signs in again). */
enum class Access { PUBLIC, GUEST_OK, LOGIN }

/** A refusal; answered as `{success:false, isSuccess:false, code, message}` with [status]. */
class StubError(val status: Int, val code: String, message: String) : Exception(message)

const val LOGIN_REQUIRED_CODE = "common.login.required"
const val DEVICE_LIMIT_CODE = "upload.onlineDevice.limitExceeded"

/** [stale]: a credential was sent but is unknown or revoked. */
fun loginRequired(stale: Boolean = false) =
    StubError(401, LOGIN_REQUIRED_CODE, if (stale) "登录已失效，请重新登录" else "请先登录")
fun badRequest(message: String, code: String = "common.badRequest") = StubError(400, code, message)

class Reply(
    val status: Int,
    val body: ByteArray,
    val contentType: String,
    val headers: List<Pair<String, String>> = emptyList(),
) {
    fun withHeader(name: String, value: String) = Reply(status, body, contentType, headers + (name to value))

    companion object {
        fun json(obj: JsonElement, status: Int = 200) =
            Reply(status, obj.toString().toByteArray(), "application/json; charset=utf-8")
    }
}

/** Success envelope: both flags, code "ok", optional shown [message], root fields from [root], then `data`. */
fun ok(data: JsonElement? = null, message: String? = null, root: JsonObjectBuilder.() -> Unit = {}): Reply =
    Reply.json(buildJsonObject {
        put("success", true)
        put("isSuccess", true)
        put("code", "ok")
        if (message != null) put("message", message)
        root()
        if (data != null) put("data", data)
    })

fun errorReply(status: Int, code: String, message: String): Reply =
    Reply.json(buildJsonObject {
        put("success", false)
        put("isSuccess", false)
        put("code", code)
        put("message", message)
        put("msg", message)
    }, status)

class Call(val exchange: HttpExchange, val state: State) {
    val method: String = exchange.requestMethod.uppercase()
    /** Decoded path, e.g. "/img/history". */
    val path: String = exchange.requestURI.path ?: "/"
    /** The part of [path] after a prefix route's prefix. */
    var tail: String = ""
    val rawQuery: String? = exchange.requestURI.rawQuery
    val query: Map<String, List<String>> = parseUrlEncoded(rawQuery)
    val contentType: String = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
    val userAgent: String? = exchange.requestHeaders.getFirst("User-Agent")
    val remoteIp: String = exchange.remoteAddress?.address?.hostAddress ?: "unknown"
    /** The signed-in account, set by the router from the id_info cookie. */
    var user: Account? = null

    private var cachedBody: ByteArray? = null

    /** Reads the whole body, refusing more than [limit] bytes with 413. */
    fun body(limit: Long = Settings.MB): ByteArray {
        cachedBody?.let { return it }
        val declared = exchange.requestHeaders.getFirst("Content-Length")?.toLongOrNull()
        if (declared != null && declared > limit) throw tooLarge(limit)
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        exchange.requestBody.use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                if (out.size() > limit) throw tooLarge(limit)
            }
        }
        return out.toByteArray().also { cachedBody = it }
    }

    val json: JsonObject? by lazy {
        if (!contentType.contains("json", ignoreCase = true) && !looksLikeJson()) return@lazy null
        val text = body().toString(Charsets.UTF_8).trim()
        if (text.isEmpty()) return@lazy null
        runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject
            ?: throw badRequest("请求体不是有效的 JSON 对象")
    }

    val form: Map<String, List<String>> by lazy {
        if (contentType.startsWith("application/x-www-form-urlencoded", ignoreCase = true)) {
            parseUrlEncoded(body().toString(Charsets.UTF_8))
        } else emptyMap()
    }

    private fun looksLikeJson(): Boolean =
        method != "GET" && !contentType.startsWith("multipart/") && !contentType.contains("urlencoded") &&
            body().firstOrNull { !it.toInt().toChar().isWhitespace() }?.let { it == '{'.code.toByte() } == true

    /** A field from the query, the JSON body or the form body, in that order. */
    fun param(name: String): String? =
        query[name]?.firstOrNull()
            ?: (json?.get(name) as? JsonPrimitive)?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.content
            ?: form[name]?.firstOrNull()

    fun cookie(name: String): String? {
        val prefix = "$name="
        return exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith(prefix) }
            ?.removePrefix(prefix)
            ?.let { if (it.contains('%')) URLDecoder.decode(it, Charsets.UTF_8) else it }
            ?.takeIf { it.isNotEmpty() }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun requireUser(): Account = user ?: throw loginRequired()
}

private fun tooLarge(limit: Long) =
    StubError(413, "upload.file.tooLarge", "文件过大，超出上传限制（${limit / Settings.MB} MB）")

fun parseUrlEncoded(text: String?): Map<String, List<String>> {
    if (text.isNullOrEmpty()) return emptyMap()
    val out = LinkedHashMap<String, MutableList<String>>()
    for (pair in text.split('&')) {
        if (pair.isEmpty()) continue
        val i = pair.indexOf('=')
        val key = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), Charsets.UTF_8)
        val value = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), Charsets.UTF_8)
        out.getOrPut(key) { mutableListOf() } += value
    }
    return out
}

/** Exact "METHOD /path" routes plus prefix routes for paths with ids or file names in them. */
class Router {
    private class Route(val access: Access, val handler: (Call) -> Reply)

    private val exact = HashMap<String, Route>()
    private val prefixes = mutableListOf<Triple<String, String, Route>>() // method, prefix, route

    fun get(path: String, access: Access, handler: (Call) -> Reply) { exact["GET $path"] = Route(access, handler) }
    fun post(path: String, access: Access, handler: (Call) -> Reply) { exact["POST $path"] = Route(access, handler) }
    fun delete(path: String, access: Access, handler: (Call) -> Reply) { exact["DELETE $path"] = Route(access, handler) }
    fun getPrefix(prefix: String, access: Access, handler: (Call) -> Reply) { prefixes += Triple("GET", prefix, Route(access, handler)) }
    fun postPrefix(prefix: String, access: Access, handler: (Call) -> Reply) { prefixes += Triple("POST", prefix, Route(access, handler)) }
    fun putPrefix(prefix: String, access: Access, handler: (Call) -> Reply) { prefixes += Triple("PUT", prefix, Route(access, handler)) }
    fun deletePrefix(prefix: String, access: Access, handler: (Call) -> Reply) { prefixes += Triple("DELETE", prefix, Route(access, handler)) }

    fun dispatch(exchange: HttpExchange, state: State) {
        val call = Call(exchange, state)
        val method = if (call.method == "HEAD") "GET" else call.method
        val path = call.path.trimEnd('/').ifEmpty { "/" }
        val reply = try {
            val route = exact["$method $path"]
                ?: prefixes.firstOrNull { (m, p, _) -> m == method && call.path.startsWith(p) && call.path.length > p.length }
                    ?.also { (_, p, _) -> call.tail = call.path.removePrefix(p) }?.third
            if (route == null) {
                val known = exact.keys.any { it.substringAfter(' ') == path } ||
                    prefixes.any { (_, p, _) -> call.path.startsWith(p) }
                if (known) errorReply(405, "common.methodNotAllowed", "不支持的请求方法 ${call.method}")
                else errorReply(404, "common.notFound", "接口不存在：${call.path}")
            } else {
                authenticate(call, route.access)
                route.handler(call)
            }
        } catch (e: StubError) {
            errorReply(e.status, e.code, e.message ?: "请求失败")
        } catch (e: Exception) {
            e.printStackTrace()
            errorReply(500, "common.serverError", "服务器内部错误：${e.javaClass.simpleName}")
        }
        send(exchange, call, reply)
    }

    private fun authenticate(call: Call, access: Access) {
        if (access == Access.PUBLIC) {
            call.user = call.cookie("id_info")?.let(call.state::accountFor)
            return
        }
        val credential = call.cookie("id_info")
        if (credential != null) call.user = call.state.accountFor(credential) ?: throw loginRequired(stale = true)
        if (access == Access.LOGIN && call.user == null) throw loginRequired()
    }

    private fun send(exchange: HttpExchange, call: Call, reply: Reply) {
        try {
            // Closing the request body drains what the handler did not read, so the client sees the answer.
            runCatching { exchange.requestBody.close() }
            val headers = exchange.responseHeaders
            headers.set("Content-Type", reply.contentType)
            reply.headers.forEach { (k, v) -> headers.add(k, v) }
            if (call.method == "HEAD") {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
            }
        } catch (e: Exception) {
            System.err.println("[stub] could not answer ${call.method} ${call.path}: $e")
        } finally {
            exchange.close()
            println("[stub] ${call.method} ${call.path} -> ${reply.status}${call.user?.let { " (${it.email})" } ?: ""}")
        }
    }
}

fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.content
