/*
 * Wraps the server's feature endpoints as suspend extensions on ApiClient, covering traffic,
 * settings, tokens, feedback, directory shares, galleries, encrypted and short links,
 * permanent-save requests and text files. Each function builds an Endpoint (path, method, query,
 * and form or JSON body), sends it through one of the client's helpers (obj, data, status or raw),
 * and turns the JSON reply into a model or throws ApiException. Functions that need fields beside
 * the status, such as a message, a count or a URL, fetch the whole reply with obj and test
 * ServerStatus themselves. Calls that only need success go through status and return nothing. The
 * functions share no state beyond the client's uid, and none depends on another being called
 * first.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.AppConfig
import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.obj
import cn.welrolio.lingsi.core.json.parseJson
import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.model.AccessRecord
import cn.welrolio.lingsi.core.model.ApiTokenInfo
import cn.welrolio.lingsi.core.model.DirectoryShare
import cn.welrolio.lingsi.core.model.EncryptedLink
import cn.welrolio.lingsi.core.model.Gallery
import cn.welrolio.lingsi.core.model.PageData
import cn.welrolio.lingsi.core.model.PermanentSaveQuota
import cn.welrolio.lingsi.core.model.PermanentSaveRequest
import cn.welrolio.lingsi.core.model.ShareAccessMode
import cn.welrolio.lingsi.core.model.ShareExpiryMode
import cn.welrolio.lingsi.core.model.ShortLinkStats
import cn.welrolio.lingsi.core.model.TrafficStat
import cn.welrolio.lingsi.core.model.isoTimestamp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ==================== Traffic ====================

suspend fun ApiClient.trafficStat(days: Int = 30): TrafficStat {
    // Days goes out as a query string; callers that pass nothing get 30.
    return TrafficStat.fromJson(obj(Endpoint("/img/traffic-stat", query = listOf("days" to days.toString()))))
}

suspend fun ApiClient.recentAccesses(): List<AccessRecord> =
    AccessRecord.list(obj(Endpoint("/img/recent-accesses")))

/**
 * The hour is sent as given, with no range check here.
 */
suspend fun ApiClient.uploadSamples(hour: Int): List<AccessRecord> =
    AccessRecord.list(obj(Endpoint("/img/upload-usage/samples", query = listOf("hour" to hour.toString()))))

// ==================== Settings ====================

suspend fun ApiClient.clearAllFiles(): Int {
    // obj keeps the whole reply, so this function can read message and data.deletedCount itself.
    val response = obj(
        Endpoint(
            path = "/img/clear-all", method = "POST",
            body = Endpoint.Body.Form(mapOf("uid" to uid)),
        ),
        errorMessage = "清空失败",
    )
    // A missing status counts as failure, the same as an unsuccessful one; the server's message
    // wins over the fixed fallback text.
    val status = ServerStatus.from(response)
    if (status == null || !status.succeeded) {
        throw ApiException.Server(response.str("message") ?: "清空失败")
    }
    // A successful reply without data or deletedCount yields 0 rather than an error.
    return response.obj("data")?.int("deletedCount") ?: 0
}

suspend fun ApiClient.updateSettings(
    host: String?,
    lifecycleDays: Int?,
    enableUploadPrewarm: Boolean?,
) {
    val body = buildJsonObject {
        // lifecycleDays is always sent as a string: 7 becomes "7" and null becomes "", never a
        // JSON number.
        put("lifecycleDays", lifecycleDays?.toString() ?: "")
        // Host is left out when null or empty, so this call cannot send an empty host.
        if (!host.isNullOrEmpty()) put("host", host)
        // The flag is sent as a JSON boolean only when non-null.
        if (enableUploadPrewarm != null) put("enableUploadPrewarm", enableUploadPrewarm)
    }
    status(
        Endpoint("/admin/config/update", "POST", body = Endpoint.Body.Json(body)),
        errorMessage = "设置保存失败",
    )
}

// ==================== API Token ====================

suspend fun ApiClient.apiToken(): ApiTokenInfo =
    ApiTokenInfo.fromJson(obj(Endpoint("/login/api/token"), errorMessage = "获取 Token 失败"))

/**
 * Posts to the regenerate path and parses the reply the same way apiToken does.
 */
suspend fun ApiClient.regenerateApiToken(): ApiTokenInfo =
    ApiTokenInfo.fromJson(obj(Endpoint("/login/api/token/regenerate", "POST"), errorMessage = "生成 Token 失败"))

// ==================== API demo domain ====================

/**
 * 读取后台配置的 API 演示地址，只保留 https 的 host 与端口；取不到或非法时回退默认地址。
 */
suspend fun ApiClient.apiDemoBaseUrl(): String {
    // runCatching turns any failure of the request, the cast or the field read into null, which
    // leads to the default address below.
    val raw = runCatching { (data(Endpoint("/config/api-demo-domain")) as? JsonObject)?.str("baseUrl") }.getOrNull()
    val valid = raw?.trim()?.let { runCatching { java.net.URI(it) }.getOrNull() }
        ?.takeIf { it.scheme == "https" && it.host != null }
        ?.let { u -> "https://${u.host}" + if (u.port > 0) ":${u.port}" else "" }
    // Fallback used when the setting is missing, malformed or not https.
    return valid ?: "https://playground.demo.example"
}

// ==================== Feedback ====================

suspend fun ApiClient.submitFeedback(type: String, content: String, contact: String, userAgent: String) {
    val body = buildJsonObject {
        put("feedbackType", type)
        put("content", content)
        put("uid", uid)
        // Contact is left out when empty; type, content and uid are always sent.
        if (contact.isNotEmpty()) put("contact", contact)
        // The diagnostics hold a fixed page URL and path for the feedback screen, plus the
        // device's default time zone id and the current time.
        put(
            "diagnostics",
            buildJsonObject {
                put("pageUrl", "android-app://account/feedback")
                put("path", "/account/feedback")
                put("language", AppConfig.LANGUAGE)
                put("uid", uid)
                put("userAgent", userAgent)
                put("timezone", java.util.TimeZone.getDefault().id)
                put("timestamp", isoTimestamp(System.currentTimeMillis()))
            },
        )
    }
    // raw returns the unparsed body, so the status is read by parsing it here.
    val response = raw(
        Endpoint("/api/img-cloud/feedback", "POST", body = Endpoint.Body.Json(body)),
        errorMessage = "提交失败",
    )
    // check receives the parsed ServerStatus and the same fallback message.
    check(ServerStatus.from(parseJson(response.body)), errorMessage = "提交失败")
}

// ==================== Directory shares ====================

suspend fun ApiClient.directoryShare(path: String): DirectoryShare? {
    // Same pattern as clearAllFiles: the whole reply is fetched, then status and message are read
    // from it.
    val response = obj(
        Endpoint("/img/directory-shares", query = listOf("directoryPath" to path)),
        errorMessage = "加载目录分享失败",
    )
    val status = ServerStatus.from(response)
    if (status == null || !status.succeeded) {
        throw ApiException.Server(response.str("message") ?: "加载目录分享失败")
    }
    // Returns null when the reply succeeds but has no data object.
    return response.obj("data")?.let(DirectoryShare::fromJson)
}

suspend fun ApiClient.saveDirectoryShare(
    existingId: Int?,
    path: String,
    accessMode: ShareAccessMode,
    password: String?,
    expiryMode: ShareExpiryMode,
    expiresAt: Long?,
): DirectoryShare {
    val body = buildJsonObject {
        put("directoryPath", path)
        put("accessMode", accessMode.raw)
        put("expiryMode", expiryMode.raw)
        // An empty or null password is left out.
        if (!password.isNullOrEmpty()) put("password", password)
        // expiresAt is sent only in CUSTOM expiry mode; in other modes the given time is ignored.
        if (expiryMode == ShareExpiryMode.CUSTOM && expiresAt != null) {
            put("expiresAt", isoTimestamp(expiresAt))
        }
    }
    // A known id updates that share with PUT; a null id creates a new one with POST.
    val endpoint = if (existingId != null) {
        Endpoint("/img/directory-shares/$existingId", "PUT", body = Endpoint.Body.Json(body))
    } else {
        Endpoint("/img/directory-shares", "POST", body = Endpoint.Body.Json(body))
    }
    // Data that is not an object becomes InvalidResponse rather than a null return.
    return (data(endpoint, errorMessage = "保存目录分享失败") as? JsonObject)
        ?.let(DirectoryShare::fromJson) ?: throw ApiException.InvalidResponse()
}

suspend fun ApiClient.revokeDirectoryShare(id: Int) {
    status(
        Endpoint("/img/directory-shares/$id", "DELETE"),
        errorMessage = "撤销目录分享失败",
    )
}

// ==================== Gallery ====================

suspend fun ApiClient.galleries(): List<Gallery> =
    (data(Endpoint("/gallery/list"), errorMessage = "加载图集失败") as? JsonArray)
        ?.mapNotNull { (it as? JsonObject)?.let(Gallery::fromJson) } ?: emptyList()

/**
 * Returns the gallery together with its image URLs in reply order.
 */
suspend fun ApiClient.galleryDetail(id: String): Pair<Gallery, List<String>> {
    val data = (data(Endpoint("/gallery/detail/$id"), errorMessage = "加载图集失败") as? JsonObject)
        ?: throw ApiException.InvalidResponse()
    val gallery = data.obj("gallery")?.let(Gallery::fromJson) ?: throw ApiException.InvalidResponse()
    // Non-primitive entries in images are dropped; a missing array gives an empty list.
    val urls = data.arr("images")?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
    return gallery to urls
}

/**
 * Shared by create and update; galleryId is only written when an id is passed, which only
 * updateGallery does.
 */
private fun galleryBody(
    title: String,
    urls: List<String>,
    banner: String?,
    description: String?,
    announcement: String?,
    id: String? = null,
) = Endpoint.Body.Json(
    buildJsonObject {
        if (id != null) put("galleryId", id)
        put("title", title)
        put("imgs", buildJsonArray { urls.forEach { add(JsonPrimitive(it)) } })
        // put with a null String writes JSON null, so banner, description and announcement are
        // always present, either as a value or as null.
        put("bannerUrl", banner)
        put("description", description)
        put("announcement", announcement)
    },
)

/**
 * The reply's data must be a primitive, and its content is returned; any other shape throws
 * InvalidResponse.
 */
suspend fun ApiClient.createGallery(
    title: String, images: List<String>, bannerUrl: String?, description: String?, announcement: String?,
): String =
    ((data(
        Endpoint("/gallery/add", "POST", body = galleryBody(title, images, bannerUrl, description, announcement)),
        errorMessage = "创建图集失败",
    ) as? JsonPrimitive)?.content) ?: throw ApiException.InvalidResponse()

suspend fun ApiClient.updateGallery(
    id: String, title: String, images: List<String>, bannerUrl: String?, description: String?, announcement: String?,
) {
    status(
        Endpoint("/gallery/update", "POST", body = galleryBody(title, images, bannerUrl, description, announcement, id)),
        errorMessage = "更新图集失败",
    )
}

suspend fun ApiClient.deleteGallery(id: String) {
    status(Endpoint("/gallery/$id", "DELETE"), errorMessage = "删除图集失败")
}

// ==================== Encrypted links ====================

suspend fun ApiClient.createEncryptedLink(
    uploadId: Int, password: String, remark: String, expireAt: Long?, hideFooter: Boolean,
): String {
    // Every optional field is left out of the form when empty, null or false.
    val response = obj(
        Endpoint(
            "/e/create", "POST",
            body = Endpoint.Body.Form(buildMap {
                put("uploadId", uploadId.toString())
                if (password.isNotEmpty()) put("password", password)
                if (remark.isNotEmpty()) put("remark", remark)
                // The Long is formatted by isoTimestamp and sent under the key expireTime.
                if (expireAt != null) put("expireTime", isoTimestamp(expireAt))
                if (hideFooter) put("hideFooter", "true")
            }),
        ),
        errorMessage = "创建失败",
    )
    val url = response.str("encryptedUrl")
    val status = ServerStatus.from(response)
    // A successful status with a missing or empty encryptedUrl is still treated as failure.
    if (status == null || !status.succeeded || url.isNullOrEmpty()) {
        throw ApiException.Server(response.str("message") ?: "创建失败，请稍后重试")
    }
    return url
}

suspend fun ApiClient.encryptedLinks(page: Int, pageSize: Int = 20): PageData<EncryptedLink> {
    val response = obj(
        Endpoint(
            "/e/list",
            query = listOf("page" to page.toString(), "pageSize" to pageSize.toString()),
        ),
        errorMessage = "加载加密链接失败",
    )
    // Each item is parsed on its own, and items that are not objects or fail to parse are skipped,
    // so one bad row does not drop the page.
    val items = response.arr("data")?.mapNotNull {
        (it as? JsonObject)?.let { obj -> runCatching { EncryptedLink.fromJson(obj) }.getOrNull() }
    } ?: emptyList()
    // When total is absent it falls back to the number of parsed items, e.g. 18 usable rows gives
    // total 18.
    return PageData(total = response.int("total") ?: items.size, items = items)
}

suspend fun ApiClient.updateEncryptedLink(
    code: String,
    password: String?,
    clearPassword: Boolean,
    remark: String,
    expireAt: Long?,
    hideFooter: Boolean?,
) {
    status(
        Endpoint(
            "/e/update/$code", "PUT",
            body = Endpoint.Body.Form(buildMap {
                put("remark", remark)
                // expireTime is always sent; a null expireAt becomes an empty string.
                put("expireTime", if (expireAt != null) isoTimestamp(expireAt) else "")
                if (!password.isNullOrEmpty()) put("password", password)
                // clearPassword does not depend on password, so both can be sent in one request.
                if (clearPassword) put("clearPassword", "true")
                // hideFooter is sent as "true" or "false" only when non-null.
                if (hideFooter != null) put("hideFooter", hideFooter.toString())
            }),
        ),
        errorMessage = "更新失败",
    )
}

suspend fun ApiClient.deleteEncryptedLink(code: String) {
    status(Endpoint("/e/delete/$code", "DELETE"), errorMessage = "删除失败")
}

// ==================== Short links ====================

suspend fun ApiClient.setShortLinkStats(shortId: String, enabled: Boolean) {
    // The flag chooses between the enable and disable paths; the body is the same for both.
    status(
        Endpoint(
            if (enabled) "/u/enableStats" else "/u/disableStats", "POST",
            body = Endpoint.Body.Form(mapOf("shortId" to shortId)),
        ),
        errorMessage = "操作失败",
    )
}

suspend fun ApiClient.shortLinkStats(shortId: String): ShortLinkStats {
    val data = (data(Endpoint("/u/stats/$shortId"), errorMessage = "获取统计失败") as? JsonObject)
        ?: throw ApiException.InvalidResponse()
    return ShortLinkStats.fromJson(data)
}

// ==================== Permanent save ====================

suspend fun ApiClient.permanentSaveQuota(): PermanentSaveQuota {
    // No errorMessage is passed here, unlike the other permanent-save calls.
    val data = (data(Endpoint("/img/permanent-save-requests/quota")) as? JsonObject)
        ?: throw ApiException.InvalidResponse()
    return PermanentSaveQuota.fromJson(data)
}

suspend fun ApiClient.permanentSaveRequest(id: Int): PermanentSaveRequest =
    ((data(Endpoint("/img/permanent-save-requests/$id"), errorMessage = "请求失败，请稍后重试"))
        as? JsonObject)?.let(PermanentSaveRequest::fromJson) ?: throw ApiException.InvalidResponse()

suspend fun ApiClient.submitPermanentSave(uploadId: Int, reason: String): PermanentSaveRequest {
    val data = (data(
        Endpoint(
            "/img/permanent-save-requests", "POST",
            body = Endpoint.Body.Json(
                buildJsonObject {
                    put("uploadRecordId", uploadId)
                    put("uid", uid)
                    put("reason", reason)
                },
            ),
        ),
        errorMessage = "提交失败，请稍后重试",
    ) as? JsonObject) ?: throw ApiException.InvalidResponse()
    // fromJson can return null here, which is also reported as InvalidResponse.
    return PermanentSaveRequest.fromJson(data) ?: throw ApiException.InvalidResponse()
}

// ==================== Text content ====================

suspend fun ApiClient.textContent(id: Int): String {
    // The _t query value is the current time in milliseconds, so each request URL differs.
    val data = data(
        Endpoint(
            "/img/text-content",
            query = listOf("id" to id.toString(), "_t" to System.currentTimeMillis().toString()),
        ),
        errorMessage = "读取文件内容失败",
    )
    // Accepts data as a bare string or as an object with content; any other shape, or a missing
    // content field, gives an empty string.
    return when (data) {
        is JsonPrimitive -> data.content
        is JsonObject -> data.str("content") ?: ""
        else -> ""
    }
}

suspend fun ApiClient.saveTextContent(id: Int, content: String) {
    status(
        Endpoint(
            "/img/text-content", "POST",
            body = Endpoint.Body.Json(
                buildJsonObject {
                    // The id is sent as a JSON number, while textContent sends it as a query
                    // string.
                    put("id", id)
                    put("content", content)
                },
            ),
        ),
        errorMessage = "保存失败",
    )
}
