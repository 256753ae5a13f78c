// Stand-in replacement for the image-hosting server, for local runs and tries of the app:
// online-device heartbeat, upload (multipart file or server-side fetch of fromUrl), history,
// directory list, and GET of the uploaded files (with simple width thumbnails).
package cn.welrolio.lingsi.stub

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.URLConnection
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.text.DecimalFormat
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val DAY_MS = 24 * 3600_000L
private val ALL_DIRS = setOf("__all__", "全部目录", "", "null")
private val DEFAULT_DIRS = setOf("默认目录", "__default__", "default")
private const val DEFAULT_DIR_LABEL = "默认目录"

/** Percent-encodes one URL path segment. */
fun pathSegment(s: String): String = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

class FileRoutes(private val state: State) {
    private val settings get() = state.settings
    private val fetcher: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(10))
        .build()
    private val thumbnails = ConcurrentHashMap<String, Pair<ByteArray, String>>()

    // ── identity helpers ──

    /** Files belong to the account when signed in, else to the device uid. */
    fun owner(call: Call, uid: String?): String? =
        call.user?.let { "acct:${it.email}" } ?: uid?.let { "uid:$it" }

    fun uidOf(call: Call): String? =
        (call.param("uid") ?: call.cookie("img_uid") ?: call.cookie("uid"))?.trim()?.takeIf { it.isNotEmpty() }

    /** Device pool the online limit counts in: the account, or all guests from one address. */
    private fun pool(call: Call): String = call.user?.let { "acct:${it.email}" } ?: "guest:${call.remoteIp}"

    // ── POST /img/monitor {uid, offline?} ──

    fun monitor(call: Call): Reply {
        val uid = uidOf(call) ?: throw badRequest("缺少 uid")
        val pool = pool(call)
        if (call.param("offline") == "true") {
            state.goOffline(pool, uid)
        } else {
            state.beat(pool, uid, call.userAgent)
        }
        return ok(buildJsonObject {
            put("online", call.param("offline") != "true")
            put("limitApplies", settings.deviceLimit > 0)
            if (settings.deviceLimit > 0) put("limit", settings.deviceLimit)
            put("onlineCount", state.onlineCount(pool))
        })
    }

    // ── POST /img/upload (multipart) ──

    fun upload(call: Call): Reply {
        val user = call.user
        val limit = if (user != null) settings.maxUploadBytes else Settings.GUEST_MAX_BYTES
        val boundary = Multipart.boundary(call.contentType) ?: throw badRequest("上传请求必须是 multipart/form-data")
        val parts = Multipart.parse(call.body(limit + Settings.MB), boundary)
        fun field(name: String) = parts.firstOrNull { it.name == name && it.fileName == null }?.text()?.trim()

        val uid = field("uid")?.takeIf { it.isNotEmpty() } ?: throw badRequest("缺少 uid")
        state.beat(pool(call), uid, call.userAgent) // an upload counts as presence; refused over the device limit

        val filePart = parts.firstOrNull { it.name == "file" }
        val fromUrl = field("fromUrl")?.takeIf { it.isNotEmpty() }
        val fetched = when {
            filePart != null -> Fetched(filePart.bytes, filePart.contentType, filePart.fileName)
            fromUrl != null -> fetch(fromUrl, limit)
            else -> throw badRequest("缺少上传内容（file 或 fromUrl）")
        }
        if (fetched.bytes.isEmpty()) throw badRequest("文件为空", "upload.file.empty")
        if (fetched.bytes.size > limit) throw StubError(413, "upload.file.tooLarge", "文件过大，超出上传限制（${limit / Settings.MB} MB）")

        val fileName = cleanName(field("fileName")?.takeIf { it.isNotEmpty() } ?: fetched.name ?: "file")
        val contentType = detectType(fetched.type, fileName, fetched.bytes)
        if (user == null && contentType.startsWith("video/")) {
            throw StubError(403, "upload.video.loginRequired", "视频需登录后上传")
        }
        val dir = normalizeDir(field("dir"))
        val size = imageSize(contentType, fetched.bytes)
        val now = System.currentTimeMillis()
        val id = state.newId()
        val urlPath = synchronized(state) {
            val path = if (field("randomPath") == "true") randomPath(now, size, fileName) else plainPath(dir, fileName)
            val file = settings.filesDir.resolve("$id-" + fileName.replace(Regex("[^A-Za-z0-9._-]"), "_"))
            file.writeBytes(fetched.bytes)
            val record = Record(
                id = id,
                owner = owner(call, uid)!!,
                fileName = fileName,
                urlPath = path,
                file = file,
                contentType = contentType,
                sizeBytes = fetched.bytes.size.toLong(),
                dir = dir,
                storageType = if (user == null) "TEMPORARY" else if (user.isVip()) "LONG_TERM" else "NORMAL",
                createdAt = now,
                expireTime = now + (if (user == null) 1 else user.lifecycleDays) * DAY_MS,
                clientIp = call.remoteIp,
            )
            state.addRecord(record)
            path
        }
        val record = state.recordAt(urlPath)!!
        val json = recordJson(record)
        // The record sits at the root (the app reads it there when it has id + url) and in data.
        return ok(json, message = "上传成功") { json.forEach { (k, v) -> put(k, v) } }
    }

    class Fetched(val bytes: ByteArray, val type: String?, val name: String?)

    /** Fetches [url] for a `fromUrl` upload, at most [limit] bytes. */
    fun fetch(url: String, limit: Long): Fetched {
        val uri = runCatching { URI(url) }.getOrNull()
        if (uri == null || uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrEmpty()) {
            throw badRequest("不是有效链接：$url", "upload.fromUrl.invalid")
        }
        val request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60))
            .header("User-Agent", "lingsi-stub/0.1").GET().build()
        val response = try {
            fetcher.send(request, HttpResponse.BodyHandlers.ofInputStream())
        } catch (e: IOException) {
            throw badRequest("抓取失败：无法连接 ${uri.host}（${e.javaClass.simpleName}）", "upload.fromUrl.failed")
        }
        response.body().use { input ->
            if (response.statusCode() !in 200..299) {
                throw badRequest("抓取失败：远程返回 HTTP ${response.statusCode()}", "upload.fromUrl.failed")
            }
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                if (out.size() > limit) throw StubError(413, "upload.file.tooLarge", "文件过大，超出上传限制（${limit / Settings.MB} MB）")
            }
            val name = response.uri().path?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
            return Fetched(out.toByteArray(), response.headers().firstValue("Content-Type").orElse(null), name)
        }
    }

    private fun randomPath(now: Long, size: Pair<Int, Int>?, fileName: String): String {
        val day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
        val (w, h) = size ?: (0 to 0)
        while (true) {
            val path = "/f/$day/${state.randomToken(6)}/${w}X${h}/$fileName"
            if (!state.pathTaken(path)) return path
        }
    }

    private fun plainPath(dir: String, fileName: String): String {
        val base = "/f/" + (dir.ifEmpty { "default" })
        val stem = fileName.substringBeforeLast('.')
        val ext = fileName.substringAfterLast('.', "").let { if (it.isEmpty() || it == fileName) "" else ".$it" }
        var candidate = "$base/$fileName"
        var n = 1
        while (state.pathTaken(candidate)) candidate = "$base/$stem-${n++}$ext"
        return candidate
    }

    // ── GET /img/history?uid&page&pageSize&dir&keyword ──

    fun history(call: Call): Reply {
        val owner = owner(call, uidOf(call)) ?: throw badRequest("缺少 uid")
        val page = (call.param("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val pageSize = (call.param("pageSize")?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val dirParam = call.query["dir"]?.firstOrNull()?.trim()
        val keyword = call.query["keyword"]?.firstOrNull()?.trim().orEmpty()
        val matching = state.recordsOf(owner).filter { r ->
            (dirParam == null || dirParam in ALL_DIRS || r.dir == normalizeDir(dirParam)) &&
                (keyword.isEmpty() || r.fileName.contains(keyword, ignoreCase = true) || r.remark.contains(keyword, ignoreCase = true))
        }
        val items = matching.drop((page - 1) * pageSize).take(pageSize).map(::recordJson)
        return ok(JsonArray(items)) {
            put("total", matching.size)
            put("page", page)
            put("pageSize", pageSize)
        }
    }

    // ── GET /img-dir/list ──

    fun directories(call: Call): Reply {
        val owner = owner(call, uidOf(call))
        val records = owner?.let(state::recordsOf).orEmpty()
        val names = listOf(DEFAULT_DIR_LABEL) + (owner?.let(state::directoriesOf).orEmpty())
        return ok(JsonArray(names.map(::JsonPrimitive))) {
            put("sharedDirectoryPaths", JsonArray(emptyList()))
            put("counts", buildJsonObject {
                names.forEach { name ->
                    val dir = if (name == DEFAULT_DIR_LABEL) "" else name
                    put(name, buildJsonObject { put("total", records.count { it.dir == dir }) })
                }
            })
        }
    }

    // ── DELETE /img/delete?hard&id&uid, POST /img/batchDelete {uid, ids, hard}, POST /img/batchMoveDirectory {uid, ids, targetDir} ──

    fun delete(call: Call): Reply {
        val owner = owner(call, uidOf(call)) ?: throw badRequest("缺少 uid")
        val id = call.param("id")?.toIntOrNull() ?: throw badRequest("缺少 id")
        if (state.removeRecords(owner, listOf(id)) == 0) throw StubError(404, "file.notFound", "文件不存在或已删除")
        return ok(message = "已删除")
    }

    fun batchDelete(call: Call): Reply {
        val owner = owner(call, uidOf(call)) ?: throw badRequest("缺少 uid")
        val count = state.removeRecords(owner, ids(call))
        if (count == 0) throw StubError(404, "file.notFound", "文件不存在或已删除")
        return ok(message = "已删除 $count 个文件")
    }

    fun batchMove(call: Call): Reply {
        val owner = owner(call, uidOf(call)) ?: throw badRequest("缺少 uid")
        val target = call.param("targetDir") ?: throw badRequest("缺少目标目录")
        val dir = normalizeDir(target)
        val count = state.moveRecords(owner, ids(call), dir)
        if (count == 0) throw StubError(404, "file.notFound", "文件不存在或已删除")
        return ok(message = "已移动 $count 个文件到「${dir.ifEmpty { DEFAULT_DIR_LABEL }}」")
    }

    private fun ids(call: Call): List<Int> =
        (call.json?.get("ids") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }
            ?.takeIf { it.isNotEmpty() } ?: throw badRequest("缺少 ids")

    // ── GET /f/... — the uploaded files themselves ──

    fun serve(call: Call): Reply {
        val path = call.path.removeSuffix("/webp") // WebP re-encoding is not done here; the original is served
        val record = state.recordAt(path) ?: throw StubError(404, "file.notFound", "文件不存在或已过期")
        val width = call.rawQuery?.let { Regex("imageMogr2/thumbnail/(\\d+)x").find(it) }?.groupValues?.get(1)?.toIntOrNull()
        if (width != null && width in 1..4096) {
            thumbnail(record, width)?.let { (bytes, type) -> state.recordAccess(record, call.remoteIp, bytes.size.toLong()); return Reply(200, bytes, type) }
        }
        state.recordAccess(record, call.remoteIp, record.sizeBytes)
        val type = if (record.contentType.startsWith("text/") && !record.contentType.contains("charset")) {
            "${record.contentType}; charset=utf-8"
        } else record.contentType
        return Reply(200, record.file.readBytes(), type)
    }

    /** A copy [width] pixels wide (aspect kept) for PNG/JPEG/GIF/BMP wider than that; null serves the original. */
    private fun thumbnail(record: Record, width: Int): Pair<ByteArray, String>? {
        val format = when (record.contentType) {
            "image/png", "image/gif", "image/bmp" -> "png"
            "image/jpeg" -> "jpg"
            else -> return null
        }
        thumbnails["${record.id}:$width"]?.let { return it }
        val image = runCatching { ImageIO.read(record.file) }.getOrNull() ?: return null
        if (image.width <= width) return null
        val height = maxOf(1, (image.height.toLong() * width / image.width).toInt())
        val scaled = BufferedImage(width, height, if (format == "jpg") BufferedImage.TYPE_INT_RGB else BufferedImage.TYPE_INT_ARGB)
        val g = scaled.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(image, 0, 0, width, height, null)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(scaled, format, out)
        val result = out.toByteArray() to (if (format == "jpg") "image/jpeg" else "image/png")
        thumbnails["${record.id}:$width"] = result
        return result
    }

    // ── JSON of a record (UploadRecord as the app parses it) ──

    fun recordJson(r: Record): JsonObject = buildJsonObject {
        put("id", r.id)
        put("url", fileUrl(r))
        put("fileName", r.fileName)
        put("remark", r.remark)
        put("time", r.createdAt)
        put("contentType", r.contentType)
        put("size", humanSize(r.sizeBytes))
        put("sizeBytes", r.sizeBytes)
        put("dir", r.dir)
        put("storageType", r.storageType)
        r.expireTime?.let { put("expireTime", it) }
        put("illicit", 0)
        r.permanentSave?.let { put("permanentSaveRequest", it.json()) }
    }

    /** The record's link: the public base, or its switched domain with the base's scheme. */
    fun fileUrl(r: Record): String =
        (r.customDomain?.let { URI(settings.publicBase).scheme + "://" + it } ?: settings.publicBase) +
            r.urlPath.split('/').joinToString("/") { pathSegment(it) }

    /** Forgets the cached thumbnails of a record whose bytes were replaced. */
    fun dropThumbnails(id: Int) = thumbnails.keys.removeIf { it.startsWith("$id:") }

    companion object {
        /** "" for the default directory; sentinels and blank parts removed; "a/b" kept as multi-level. */
        fun normalizeDir(raw: String?): String {
            val t = raw?.trim().orEmpty()
            if (t in ALL_DIRS || t in DEFAULT_DIRS) return ""
            val segments = t.split('/').map { it.trim() }.filter { it.isNotEmpty() }
            if (segments.any { it == "." || it == ".." }) throw badRequest("目录名不合法：$raw")
            return segments.joinToString("/").takeUnless { it in DEFAULT_DIRS } ?: ""
        }

        fun cleanName(raw: String): String =
            raw.substringAfterLast('/').substringAfterLast('\\')
                .filter { it >= ' ' && it != '\u007f' }.trim().take(120).ifEmpty { "file" }

        fun detectType(sent: String?, fileName: String, bytes: ByteArray): String {
            val declared = sent?.substringBefore(';')?.trim()?.lowercase()
            if (!declared.isNullOrEmpty() && declared != "application/octet-stream") return declared
            URLConnection.guessContentTypeFromName(fileName)?.let { return it }
            when (fileName.substringAfterLast('.', "").lowercase()) {
                "mp4" -> return "video/mp4"
                "mov" -> return "video/quicktime"
                "webm" -> return "video/webm"
                "m4a" -> return "audio/mp4"
                "mp3" -> return "audio/mpeg"
                "heic" -> return "image/heic"
                "webp" -> return "image/webp"
                "md" -> return "text/markdown"
                "json" -> return "application/json"
            }
            return runCatching { URLConnection.guessContentTypeFromStream(ByteArrayInputStream(bytes)) }.getOrNull()
                ?: "application/octet-stream"
        }

        fun imageSize(contentType: String, bytes: ByteArray): Pair<Int, Int>? {
            if (!contentType.startsWith("image/")) return null
            return runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()?.let { it.width to it.height }
        }

        fun humanSize(bytes: Long): String {
            if (bytes < 1024) return "$bytes B"
            val units = listOf("KB", "MB", "GB", "TB")
            var v = bytes / 1024.0
            var i = 0
            while (v >= 1024 && i < units.lastIndex) { v /= 1024.0; i++ }
            return "${DecimalFormat("#.##").format(v)} ${units[i]}"
        }
    }
}
