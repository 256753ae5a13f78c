// Stand-in replacement for the image-hosting server, for local runs and tries of the app:
// the file detail page's calls on one stored file — remark, expiry, domain switch, text content read
// and save, overwrite re-upload under the same link (and its policy), permanent-save requests and
// their quota, and the count of sale links a delete would break.
package cn.welrolio.lingsi.stub

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A permanent-save request; nobody reviews it here, so it stays pending. */
class SaveRequest(val id: Int, val reason: String, val createdAt: Long) {
    val reviewStatus = "PENDING"
    val executionStatus = "NOT_STARTED"

    fun json() = buildJsonObject {
        put("id", id)
        put("reviewStatus", reviewStatus)
        put("executionStatus", executionStatus)
        put("reason", reason)
        put("createTime", createdAt)
    }
}

class DetailRoutes(private val state: State, private val files: FileRoutes) {
    private val settings get() = state.settings
    private val requestIds = AtomicInteger(1)
    /** owner → permanent-save requests filed (deleted files still count against the quota). */
    private val filed = ConcurrentHashMap<String, AtomicInteger>()

    /** The caller's live record with this id (query, JSON or form field [key]). */
    private fun myRecord(call: Call, key: String = "id"): Record {
        val owner = files.owner(call, files.uidOf(call)) ?: throw badRequest("缺少 uid")
        val id = call.param(key)?.toIntOrNull() ?: throw badRequest("缺少 $key")
        return state.recordsOf(owner).firstOrNull { it.id == id } ?: throw StubError(404, "file.notFound", "文件不存在或已过期")
    }

    // ── POST /img/remark {id, uid, remark} ──

    fun remark(call: Call): Reply {
        val record = myRecord(call)
        record.remark = call.param("remark")?.trim().orEmpty()
        return ok(message = "备注已保存")
    }

    // ── POST /img/update-expire-time (form: id, uid, expireTime ms) ──

    fun expireTime(call: Call): Reply {
        val record = myRecord(call)
        val at = call.param("expireTime")?.toLongOrNull() ?: throw badRequest("过期时间格式不正确")
        if (at <= System.currentTimeMillis()) throw badRequest("过期时间必须晚于当前时间")
        record.expireTime = at
        return ok(message = "过期时间已更新")
    }

    // ── POST /img/switch-domain {id, domain} → data.url ──

    fun switchDomain(call: Call): Reply {
        val record = myRecord(call)
        val domain = call.param("domain")?.trim().orEmpty()
        if (domain !in settings.hosts) throw badRequest("不支持的域名：$domain")
        record.customDomain = domain
        return ok(buildJsonObject { put("url", files.fileUrl(record)) }, "域名已切换")
    }

    // ── GET /img/text-content?id → data: text; POST /img/text-content {id, content} ──

    fun readText(call: Call): Reply {
        val record = myRecord(call)
        if (record.fileName.substringAfterLast('.', "").lowercase() !in TEXT_EXTENSIONS) throw badRequest("该文件不支持在线编辑")
        return ok(JsonPrimitive(record.file.readText(Charsets.UTF_8)))
    }

    fun saveText(call: Call): Reply {
        call.body(8L * TEXT_LIMIT) // read with room for JSON escapes before the body is parsed
        val record = myRecord(call)
        if (record.fileName.substringAfterLast('.', "").lowercase() !in TEXT_EXTENSIONS) throw badRequest("该文件不支持在线编辑")
        val bytes = (call.param("content") ?: throw badRequest("缺少 content")).toByteArray(Charsets.UTF_8)
        if (bytes.size > TEXT_LIMIT) throw StubError(413, "text.tooLarge", "内容超过 2 MB，无法保存")
        record.file.writeBytes(bytes)
        record.sizeBytes = bytes.size.toLong()
        return ok(message = "已保存")
    }

    // ── GET /img/reupload/policy; POST /img/reupload (multipart: id, file) → data.url ──

    fun reuploadPolicy(call: Call): Reply = ok(buildJsonObject {
        put("allowedExtensions", buildJsonArray { REUPLOAD_EXTENSIONS.forEach { add(JsonPrimitive(it)) } })
        put("sameExtensionRequired", true)
        put("temporaryAllowed", false)
    })

    fun reupload(call: Call): Reply {
        val boundary = Multipart.boundary(call.contentType) ?: throw badRequest("上传请求必须是 multipart/form-data")
        val parts = Multipart.parse(call.body(settings.maxUploadBytes + Settings.MB), boundary)
        val id = parts.firstOrNull { it.name == "id" && it.fileName == null }?.text()?.trim()?.toIntOrNull() ?: throw badRequest("缺少 id")
        val owner = files.owner(call, null) ?: throw badRequest("缺少 uid")
        val record = state.recordsOf(owner).firstOrNull { it.id == id } ?: throw StubError(404, "file.notFound", "文件不存在或已过期")
        val part = parts.firstOrNull { it.name == "file" } ?: throw badRequest("缺少上传内容（file）")
        if (record.storageType == "TEMPORARY") throw badRequest("临时文件不支持覆盖上传")
        val ext = part.fileName.orEmpty().substringAfterLast('.', "").lowercase()
        val own = record.fileName.substringAfterLast('.', "").lowercase()
        if (ext !in REUPLOAD_EXTENSIONS || ext != own) throw badRequest("不支持覆盖上传 .$ext 文件（需要：.$own）", "reupload.extension")
        if (part.bytes.isEmpty()) throw badRequest("文件为空", "upload.file.empty")
        if (part.bytes.size > settings.maxUploadBytes) throw StubError(413, "upload.file.tooLarge", "文件过大，超出上传限制（${settings.maxUploadBytes / Settings.MB} MB）")
        synchronized(state) {
            record.file.writeBytes(part.bytes)
            record.sizeBytes = part.bytes.size.toLong()
            record.contentType = FileRoutes.detectType(part.contentType, record.fileName, part.bytes)
            files.dropThumbnails(record.id)
        }
        return ok(buildJsonObject { put("url", files.fileUrl(record)) }, "覆盖上传成功")
    }

    // ── permanent save: GET quota, GET /{id}, POST {uploadRecordId, uid, reason} ──

    private fun limit(call: Call) = settings.permanentSaveLimit + if (call.requireUser().isVip()) VIP_BONUS else 0
    private fun used(call: Call) = filed[owner(call)]?.get() ?: 0

    private fun quota(call: Call) = buildJsonObject {
        val vip = call.requireUser().isVip()
        put("used", used(call))
        put("limit", limit(call))
        put("remaining", maxOf(0, limit(call) - used(call)))
        put("baseLimit", settings.permanentSaveLimit)
        put("activeVip", vip)
        put("vipBonus", if (vip) VIP_BONUS else 0)
    }

    private fun owner(call: Call) = "acct:${call.requireUser().email}"

    fun permanentQuota(call: Call): Reply = ok(quota(call))

    fun permanentRequest(call: Call): Reply {
        val id = call.tail.toIntOrNull() ?: throw badRequest("缺少申请 id")
        val request = state.recordsOf(owner(call)).mapNotNull { it.permanentSave }.firstOrNull { it.id == id }
            ?: throw StubError(404, "permanentSave.notFound", "申请不存在")
        return ok(request.json())
    }

    fun submitPermanent(call: Call): Reply = synchronized(this) {
        val record = myRecord(call, "uploadRecordId")
        if (record.storageType != "TEMPORARY" && record.storageType != "NORMAL") throw badRequest("该文件已是长期保存，无需申请")
        if (record.permanentSave != null) throw badRequest("该文件已提交过永久保存申请")
        val reason = call.param("reason")?.trim().orEmpty()
        if (reason.isEmpty() || reason.length > 500) throw badRequest("请填写申请理由（最多 500 字）")
        if (used(call) >= limit(call)) throw StubError(403, "permanentSave.quotaExceeded", "永久保存申请次数已用完")
        filed.getOrPut(owner(call)) { AtomicInteger() }.incrementAndGet()
        val request = SaveRequest(requestIds.getAndIncrement(), reason, System.currentTimeMillis())
        record.permanentSave = request
        println("[stub] permanent-save request ${request.id} for ${record.fileName}: $reason")
        ok(request.json(), "申请已提交")
    }

    // ── GET /img/sale-links/affected?uploadId → data: count ──

    /** This stand-in sells nothing, so no sale link ever points at a file: the count is 0 for the caller's own file. */
    fun saleLinksAffected(call: Call): Reply {
        myRecord(call, "uploadId")
        return ok(JsonPrimitive(0))
    }

    companion object {
        const val TEXT_LIMIT = 2 * 1024 * 1024
        const val VIP_BONUS = 2
        val TEXT_EXTENSIONS = setOf("html", "htm", "txt", "json", "js", "css", "md", "xml", "csv", "yml", "yaml")
        val REUPLOAD_EXTENSIONS = listOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "mp4", "mov", "webm", "mp3", "m4a") + TEXT_EXTENSIONS
    }
}
