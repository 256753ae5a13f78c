/*
 * Wraps the server's HTTP endpoints as suspend extension functions on ApiClient, grouped into
 * login, account, directories, notices and config, files, sale links and reupload. Each function
 * builds an Endpoint from a path, an optional method, a query list and a JSON or form body. It
 * hands the Endpoint to one of the client's request helpers (status, raw, obj or data), usually
 * with a failure message, and maps the reply into a model type. Many file calls add the client's
 * uid to the request. List replies are parsed item by item, and items that are not objects or fail
 * to parse are dropped rather than failing the call.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.json.arr
import cn.welrolio.lingsi.core.json.bool
import cn.welrolio.lingsi.core.json.int
import cn.welrolio.lingsi.core.json.obj
import cn.welrolio.lingsi.core.json.parseJson
import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.model.DirectoryList
import cn.welrolio.lingsi.core.model.DirectoryName
import cn.welrolio.lingsi.core.model.HostOption
import cn.welrolio.lingsi.core.model.HostSpeed
import cn.welrolio.lingsi.core.model.HttpLinkConfig
import cn.welrolio.lingsi.core.model.Notice
import cn.welrolio.lingsi.core.model.PageData
import cn.welrolio.lingsi.core.model.ReuploadPolicy
import cn.welrolio.lingsi.core.model.ShortLink
import cn.welrolio.lingsi.core.model.StorageStat
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.model.UploadUsage
import cn.welrolio.lingsi.core.model.UserProfile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Headers

// ─── Auth ─────────────────────────────────────────────────────────────

/** Step 1: ask the server to mail a login code. */
suspend fun ApiClient.sendCode(email: String) {
    // The host field is a fixed value sent with every code request, whatever the email.
    val body = buildJsonObject {
        put("email", email)
        put("host", "photos.example")
    }
    status(Endpoint("/login/send-code", "POST", body = Endpoint.Body.Json(body)), "验证码发送失败")
}

/** Step 2: submit the code and retrieve the id_info credential. */
suspend fun ApiClient.verifyCode(email: String, code: String): LoginResult {
    val body = buildJsonObject {
        put("email", email)
        put("code", code)
    }
    val response = raw(Endpoint("/login/verify-code", "POST", body = Endpoint.Body.Json(body)), "登录失败")
    // A body that is not a JSON object is rejected before any status check.
    val root = parseJson(response.body) as? JsonObject ?: throw ApiException.InvalidResponse()
    val status = ServerStatus.from(root)
    // A missing status (from returns null) is treated like a failed one, and 200 is passed to
    // ApiException.from as the status code.
    if (status == null || !status.succeeded) {
        throw ApiException.from(status, 200, "登录失败")
    }

    val credential = root.str("idInfo")
        ?: root.obj("data")?.str("idInfo")
        ?: cookieValue("id_info", response.headers)
        ?: root.str("token")?.takeIf { it.isNotEmpty() }?.let { "${email}_$it" }
    if (credential.isNullOrEmpty()) {
        throw ApiException.MissingCredential()
    }

    // The email echoed by the server takes precedence over the one typed in.
    return LoginResult(credential, root.str("email") ?: email)
}

/**
 * Takes the part of each Set-Cookie header before the first ';' and ignores attributes such as
 * Path. It returns the first non-empty value for the named cookie, or null. "id_info=abc; Path=/"
 * gives "abc", and "id_info=; Max-Age=0" is skipped.
 */
fun cookieValue(name: String, headers: Headers): String? {
    val prefix = "$name="
    return headers.values("Set-Cookie")
        .mapNotNull { header ->
            header.split(';').firstOrNull()?.trim()?.takeIf { it.startsWith(prefix) }
        }
        .map { it.removePrefix(prefix) }
        .firstOrNull { it.isNotEmpty() }
}

/** Best-effort logout; failures are ignored. */
suspend fun ApiClient.logout() {
    // The result and any thrown exception are discarded.
    runCatching { raw(Endpoint("/login/logout", "POST")) }
}

// ─── Account ──────────────────────────────────────────────────────────

suspend fun ApiClient.profile(): UserProfile {
    val response = raw(Endpoint("/login/info"), "获取账号信息失败")
    val root = parseJson(response.body) as? JsonObject ?: throw ApiException.InvalidResponse()
    val status = ServerStatus.from(root)
    // Any missing or unsuccessful status is reported as LoginRequired, carrying the server's
    // message if present.
    if (status == null || !status.succeeded) {
        throw fail(ApiException.LoginRequired(root.str("message")))
    }
    return UserProfile.fromJson(root)
}

suspend fun ApiClient.requestAccountDeletion(): String {
    val message = status(
        Endpoint("/api/img-cloud/account-deletion-requests", "POST"),
        "账号注销申请提交失败",
    )
    // The server's message is shown when present; otherwise a fixed confirmation text is returned.
    return message ?: "账号删除申请已提交，后续将由管理员处理"
}

// ─── Directories ──────────────────────────────────────────────────────

suspend fun ApiClient.directories(): DirectoryList =
    DirectoryList.fromJson(obj(Endpoint("/img-dir/list"), "获取目录失败"))

suspend fun ApiClient.addDirectory(name: String) {
    // The directory is identified only by its name, under dirName.
    val body = buildJsonObject { put("dirName", name) }
    status(Endpoint("/img-dir/add", "POST", body = Endpoint.Body.Json(body)), "目录添加失败")
}

suspend fun ApiClient.deleteDirectory(name: String) {
    val body = buildJsonObject { put("dirName", name) }
    status(Endpoint("/img-dir/delete", "POST", body = Endpoint.Body.Json(body)), "目录删除失败")
}

// ─── Notices and config ───────────────────────────────────────────────

suspend fun ApiClient.notices(): List<Notice> {
    // No failure message is given, and a reply without a data array yields an empty list.
    val array = obj(Endpoint("/api/notice/active")).arr("data") ?: return emptyList()
    return array.mapNotNull { it as? JsonObject }
        .mapNotNull { runCatching { Notice.fromJson(it) }.getOrNull() }
}

/**
 * The data part must be a JSON object, otherwise InvalidResponse is thrown.
 */
suspend fun ApiClient.httpLinkConfig(): HttpLinkConfig =
    HttpLinkConfig.fromJson(
        data(Endpoint("/config/img-cloud-http-link")) as? JsonObject
            ?: throw ApiException.InvalidResponse(),
    )

suspend fun ApiClient.uploadHostOptions(): List<HostOption> {
    val parsed = parseJson(raw(Endpoint("/config/upload-host-options")).body)
    // Accepts either an object with a data array or a bare array; any other shape gives an empty
    // list, and entries HostOption.parse rejects with null are dropped.
    val array = (parsed as? JsonObject)?.arr("data") ?: (parsed as? JsonArray) ?: return emptyList()
    return array.mapNotNull { HostOption.parse(it) }
}

/**
 * The whole parsed body goes to HostSpeed.parseMap, which decides how the shape is read.
 */
suspend fun ApiClient.uploadHostSpeeds(): Map<String, HostSpeed> =
    HostSpeed.parseMap(parseJson(raw(Endpoint("/config/upload-host-speeds")).body))

// ─── Files ────────────────────────────────────────────────────────────

suspend fun ApiClient.storageStat(): StorageStat =
    StorageStat.fromJson(obj(Endpoint("/img/stat")))

suspend fun ApiClient.uploadUsage(): UploadUsage =
    UploadUsage.fromJson(obj(Endpoint("/img/upload-usage")))

suspend fun ApiClient.history(
    page: Int,
    pageSize: Int,
    directory: String?,
    keyword: String,
): PageData<UploadRecord> {
    // directory may be null and is put into the query as is.
    val query = mutableListOf(
        "uid" to uid,
        "page" to page.toString(),
        "pageSize" to pageSize.toString(),
        "dir" to directory,
    )
    // The keyword is trimmed and left out when blank, so " cat " is sent as "cat" and "  " adds
    // nothing.
    keyword.trim().takeIf { it.isNotEmpty() }?.let { query += "keyword" to it }
    val root = obj(Endpoint("/img/history", query = query), "获取文件列表失败")
    val items = root.arr("data")
        ?.mapNotNull { it as? JsonObject }
        ?.mapNotNull { runCatching { UploadRecord.fromJson(it) }.getOrNull() }
        ?: emptyList()
    // Without a total field, the count of items parsed on this page stands in, so 20 parsed items
    // give total 20.
    return PageData(total = root.int("total") ?: items.size, items = items)
}

suspend fun ApiClient.delete(id: Int) {
    val endpoint = Endpoint(
        "/img/delete",
        "DELETE",
        query = listOf("hard" to "true", "id" to id.toString(), "uid" to uid),
    )
    // Three reply shapes are accepted: a primitive whose content is "false" is an error; an object
    // goes through the status check; anything else counts as success.
    val body = parseJson(raw(endpoint, "删除失败").body)
    when (body) {
        is JsonPrimitive -> if (body.content == "false") throw ApiException.Server("删除失败")
        is JsonObject -> check(ServerStatus.from(body), "删除失败")
        else -> Unit
    }
}

/** Returns the server message, if any. */
suspend fun ApiClient.batchDelete(ids: List<Int>): String? {
    // Ids are sent as JSON numbers and hard as a JSON boolean, unlike delete, which sends them as
    // query strings.
    val body = buildJsonObject {
        put("uid", uid)
        put("ids", buildJsonArray { ids.forEach { add(JsonPrimitive(it)) } })
        put("hard", true)
    }
    val root = obj(Endpoint("/img/batchDelete", "POST", body = Endpoint.Body.Json(body)), "批量删除失败")
    // The status text is returned for display, or null when the reply has no status.
    return ServerStatus.from(root)?.text
}

suspend fun ApiClient.batchMove(ids: List<Int>, target: String): String? {
    val body = buildJsonObject {
        put("uid", uid)
        put("ids", buildJsonArray { ids.forEach { add(JsonPrimitive(it)) } })
        put("targetDir", target)
    }
    // The reply is returned only for its status text, as in batchDelete.
    val root = obj(Endpoint("/img/batchMoveDirectory", "POST", body = Endpoint.Body.Json(body)), "移动失败")
    return ServerStatus.from(root)?.text
}

suspend fun ApiClient.updateRemark(id: Int, remark: String) {
    val body = buildJsonObject {
        // Unlike switchDomain, the record id is sent together with the uid.
        put("id", id)
        put("uid", uid)
        put("remark", remark)
    }
    status(Endpoint("/img/remark", "POST", body = Endpoint.Body.Json(body)), "备注保存失败")
}

/** Switches the record's domain and returns the new URL, if any. */
suspend fun ApiClient.switchDomain(id: Int, domain: String): String? {
    val body = buildJsonObject {
        put("id", id)
        put("domain", domain)
    }
    val root = obj(Endpoint("/img/switch-domain", "POST", body = Endpoint.Body.Json(body)), "切换域名失败")
    // The new URL is read from data.url; null means the reply held none.
    return root.obj("data")?.str("url")
}

suspend fun ApiClient.updateExpireTime(id: Int, millis: Long) {
    // The values are sent as form fields, with the expiry as decimal milliseconds, so 1000 becomes
    // "1000".
    val form = Endpoint.Body.Form(
        mapOf("id" to id.toString(), "uid" to uid, "expireTime" to millis.toString()),
    )
    status(Endpoint("/img/update-expire-time", "POST", body = form), "设置过期时间失败")
}

suspend fun ApiClient.shortLink(url: String): ShortLink {
    // The long URL goes in the query string, not in a body.
    val root = obj(
        Endpoint("/u/save", "POST", query = listOf("url" to url)),
        "短链接生成失败",
    )
    val shortId = root.str("shortId")
    val fullUrl = root.str("fullShortUrl")?.trim()
    // Both the id and the trimmed full URL must be non-empty, and enableStats defaults to false
    // when absent.
    if (shortId.isNullOrEmpty() || fullUrl.isNullOrEmpty()) {
        throw ApiException.Server("短链接生成失败")
    }
    return ShortLink(shortId, fullUrl, root.bool("enableStats") ?: false)
}

// ─── Sale links ───────────────────────────────────────────────────────

suspend fun ApiClient.saleLinksAffected(uploadId: Int): Int {
    val data = data(
        Endpoint("/img/sale-links/affected", query = listOf("uploadId" to uploadId.toString())),
    )
    // Accepts a number or a numeric string; anything else, including "3.5" or an object, gives 0,
    // while "3" gives 3.
    return (data as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
}

// ─── Reupload ─────────────────────────────────────────────────────────

suspend fun ApiClient.reuploadPolicy(): ReuploadPolicy =
    ReuploadPolicy.fromJson(
        data(Endpoint("/img/reupload/policy")) as? JsonObject
            ?: throw ApiException.InvalidResponse(),
    )

/**
 * The DirectoryName.ALL entry is placed first, ahead of the server's directories, without checking
 * for duplicates.
 */
fun DirectoryList.withAll(): List<String> = listOf(DirectoryName.ALL) + directories
