/*
 * Wraps OkHttp for the image host API. request turns an Endpoint into a Request with query, body
 * and cookies, and execute sends it through Call.await. Parsing is layered: raw returns text, obj
 * requires a top-level JSON object, and data and status also require a successful business status.
 * HTTP failures in execute and business failures in check both pass through fail, which signals
 * loginRequired when relogin is needed. idInfo is mutable and read on every request call, so a new
 * value applies only to requests built after it is set.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.AppConfig
import cn.welrolio.lingsi.core.json.parseJson
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 图床 API 客户端。
 *
 * 身份走 Cookie `id_info`（登录后由 [idInfo] 设置），设备标识 [uid] 由各接口自行放进参数；
 * 每个请求都带 `AppConfig.USER_AGENT`。
 *
 * 响应约定：HTTP 非 2xx 一律抛 [ApiException]；[obj] 只要求 JSON 对象，[data]/[status]/[check]
 * 还要求 `success`/`isSuccess` 为真。经 [fail] 抛出的 [ApiException.LoginRequired] 同时发出 [loginRequired]。
 */
class ApiClient(val uid: String, var idInfo: String?) {

    /**
     * One buffered slot with DROP_OLDEST makes tryEmit always succeed without suspending. A burst
     * of login failures collapses into one pending signal, and with no collector the signal is
     * dropped.
     */
    private val _loginRequired = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** 服务端要求重新登录时发出一次。 */
    val loginRequired: Flow<Unit> = _loginRequired.asSharedFlow()

    /** 共享 OkHttp 客户端；派生客户端（上传、SSE）沿用其 User-Agent。 */
    val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("User-Agent", AppConfig.USER_AGENT).build())
        }
        .build()

    /** 开通会员页（浏览器打开）。 */
    val memberUrl: String get() = AppConfig.siteUrl("/member")

    /** 图片地址：相对路径拼到站点根下，空值原样。 */
    fun mediaUrl(url: String?): String? = url?.let(AppConfig::siteUrl)

    /**
     * request parses this result with toHttpUrl, which throws IllegalArgumentException if the
     * string is not a valid http or https URL.
     */
    fun url(path: String): String = AppConfig.endpoint(path)

    /** 登录态 Cookie：`id_info`（已登录时）与文案语言。 */
    fun cookieHeader(): String =
        listOfNotNull(idInfo?.let { "id_info=$it" }, "i18nextLng=${AppConfig.LANGUAGE}").joinToString("; ")

    /** 按端点拼出请求：查询参数（值为 null 的省略）、方法与正文、Cookie。 */
    fun request(endpoint: Endpoint): Request {
        // Null-valued pairs are skipped and the others are appended in list order. For example,
        // [("page","1"),("q",null)] yields ?page=1, and a repeated key adds the parameter twice.
        val url = url(endpoint.path).toHttpUrl().newBuilder()
            .apply { endpoint.query.forEach { (k, v) -> if (v != null) addQueryParameter(k, v) } }
            .build()
        // Form fields are added in map iteration order. Json bodies are serialized with toString
        // and sent as UTF-8 application/json.
        val body = when (val b = endpoint.body) {
            // POST/PUT without a body still need an empty one.
            Endpoint.Body.None -> if (endpoint.method in BODYLESS) null else ByteArray(0).toRequestBody()
            is Endpoint.Body.Form -> FormBody.Builder().apply { b.fields.forEach { (k, v) -> add(k, v) } }.build()
            is Endpoint.Body.Json -> b.value.toString().toRequestBody(JSON)
        }
        // The Cookie header is rebuilt for each request. For example, idInfo "abc" gives
        // "id_info=abc; i18nextLng=" followed by the language, and a null idInfo sends only the
        // language part.
        return Request.Builder().url(url).method(endpoint.method, body)
            .header("Accept", "application/json")
            .header("Cookie", cookieHeader())
            .build()
    }

    /** 发出请求；状态码不在 2xx 与 [extraSuccessCodes] 内时按响应体解出 [ApiException] 抛出。 */
    suspend fun execute(
        request: Request,
        errorMessage: String,
        extraSuccessCodes: Set<Int> = emptySet(),
        client: OkHttpClient = http,
    ): RawResponse {
        // The whole body is read into a string and use closes the response. A missing body becomes
        // an empty string, so error parsing below still gets a String.
        val raw = client.newCall(request).await().use { RawResponse(it.code, it.body?.string().orEmpty(), it.headers) }
        // extraSuccessCodes lets a caller accept specific non-2xx codes. For example, passing
        // setOf(302) returns the 302 response instead of throwing.
        if (raw.code !in 200..299 && raw.code !in extraSuccessCodes) {
            // The error is built from whatever status the body carries, plus the HTTP code, so
            // server messages on error pages can surface.
            throw fail(ApiException.from(ServerStatus.from(parseJson(raw.body)), raw.code, errorMessage))
        }
        return raw
    }

    /**
     * Uses the shared http client and no extra success codes.
     */
    suspend fun raw(endpoint: Endpoint, errorMessage: String = DEFAULT_ERROR): RawResponse =
        execute(request(endpoint), errorMessage)

    /** 整个顶层 JSON 对象；业务状态由调用方判断。 */
    suspend fun obj(endpoint: Endpoint, errorMessage: String = DEFAULT_ERROR): JsonObject =
        parseJson(raw(endpoint, errorMessage).body) as? JsonObject ?: throw ApiException.InvalidResponse()

    /** 校验业务状态后返回 `data`（缺失或 null 时为 null）。 */
    suspend fun data(endpoint: Endpoint, errorMessage: String = DEFAULT_ERROR): JsonElement? {
        // Throws InvalidResponse before any status check when the top level is not an object.
        val root = obj(endpoint, errorMessage)
        check(ServerStatus.from(root), errorMessage)
        // An explicit JSON null and a missing key both return null, so callers cannot tell them
        // apart.
        return root["data"]?.takeUnless { it is JsonNull }
    }

    /** 校验业务状态，返回服务端提示文字（可能为 null）。 */
    suspend fun status(endpoint: Endpoint, errorMessage: String = DEFAULT_ERROR): String? {
        val status = ServerStatus.from(obj(endpoint, errorMessage))
        // The status text is returned only after check passes, so a failure message arrives as an
        // exception, not a return value.
        check(status, errorMessage)
        return status?.text
    }

    /** 状态缺失或未成功即抛出。 */
    fun check(status: ServerStatus?, errorMessage: String) {
        // A missing status counts as failure. The code 200 is passed because the HTTP layer
        // already succeeded.
        if (status?.succeeded != true) throw fail(ApiException.from(status, 200, errorMessage))
    }

    /** 抛出前经过这里：需要登录时通知会话。 */
    fun fail(e: ApiException): ApiException {
        // Exceptions thrown without passing through fail, such as ApiException.Server in the
        // feature extensions, do not emit this signal.
        if (e is ApiException.LoginRequired) _loginRequired.tryEmit(Unit)
        return e
    }

    private companion object {
        const val DEFAULT_ERROR = "请求失败"
        /**
         * For these methods an Endpoint.Body.None maps to a null OkHttp body; other methods get an
         * empty body.
         */
        val BODYLESS = setOf("GET", "HEAD", "DELETE")
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}

/**
 * 挂起等待 OkHttp 调用，协程取消即取消调用。正文先在 OkHttp 线程读入缓冲，
 * 之后在主线程读取正文也不会再触网。
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

        override fun onResponse(call: Call, response: Response) {
            try {
                // If buffering fails, the response is closed before resuming, so the connection is
                // not left open.
                response.body?.source()?.request(Long.MAX_VALUE)
            } catch (e: IOException) {
                response.close()
                return cont.resumeWithException(e)
            }
            // If the coroutine was cancelled after the response arrived, the onCancellation
            // handler closes the unused response.
            cont.resume(response) { response.close() }
        }
    })
}
