// Stand-in replacement for the image-hosting server, for local runs and tries of the app:
// galleries, directory add/delete, directory shares, encrypted links and short links (with their
// visit log), plus the public pages their URLs open (gallery page, shared directory listing,
// password-asking encrypted link, short-link redirect).
package cn.welrolio.lingsi.stub

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private const val DAY = 24 * 3600_000L
private val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

class Gallery(
    val id: String, val owner: String, var title: String, var images: List<String>,
    var bannerUrl: String?, var description: String?, var announcement: String?, val createdAt: Long,
)

class DirShare(
    val id: Int, val owner: String, val path: String, val token: String,
    var accessMode: String, var passwordHash: String?, var expiresAt: Long?, var revoked: Boolean = false,
) {
    fun status(now: Long = System.currentTimeMillis()) = when {
        revoked -> "REVOKED"
        expiresAt != null && expiresAt!! <= now -> "EXPIRED"
        else -> "ACTIVE"
    }
}

class EncLink(
    val id: Int, val code: String, val owner: String, val record: Record, var passwordHash: String?,
    var remark: String, var expireTime: Long?, var hideFooter: Boolean,
    var accessCount: Int = 0, var lastAccessTime: Long? = null,
) {
    fun expired(now: Long = System.currentTimeMillis()) = expireTime != null && expireTime!! <= now
}

class ShortLink(val id: String, val owner: String?, val url: String, val visits: MutableList<Visit> = mutableListOf()) {
    /** Visits are logged only while tracking is on (POST /u/enableStats, /u/disableStats). */
    var statsEnabled = false
}

class Visit(val time: Long, val ip: String, val userAgent: String, val referer: String?)

class ShareRoutes(private val state: State) {
    private val base get() = state.settings.publicBase
    private val galleries = LinkedHashMap<String, Gallery>()
    private val dirShares = ArrayList<DirShare>()
    private val links = ArrayList<EncLink>()
    private val shortLinks = LinkedHashMap<String, ShortLink>()

    private fun owner(call: Call) = "acct:${call.requireUser().email}"

    // ── galleries ──

    private fun galleryUrl(g: Gallery) = "$base/g/${g.id}"

    private fun galleryJson(g: Gallery) = buildJsonObject {
        put("galleryId", g.id)
        put("title", g.title)
        put("bannerUrl", g.bannerUrl)
        put("description", g.description)
        put("announcement", g.announcement)
        put("images", JsonArray(g.images.map(::JsonPrimitive)))
        put("imageCount", g.images.size)
        put("createTime", g.createdAt)
        put("galleryUrl", galleryUrl(g))
    }

    /** The fields of /gallery/add and /gallery/update, checked. */
    private fun readGallery(call: Call, into: Gallery) {
        val body = call.json ?: throw badRequest("请求体不是有效的 JSON 对象")
        val title = body.string("title")?.trim().orEmpty()
        if (title.isEmpty()) throw badRequest("请输入图集标题")
        val images = (body["imgs"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.trim()?.takeIf(String::isNotEmpty) }.orEmpty()
        if (images.isEmpty()) throw badRequest("图集至少需要一张图片")
        val banner = body.string("bannerUrl")?.trim()?.takeIf { it.isNotEmpty() }
        if (banner != null && !banner.startsWith("http")) throw badRequest("封面链接格式不正确")
        into.title = title
        into.images = images.distinct()
        into.bannerUrl = banner
        into.description = body.string("description")?.trim()?.takeIf { it.isNotEmpty() }
        into.announcement = body.string("announcement")?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** POST /gallery/add → data: the public URL of the new gallery (galleryId at the root). */
    fun addGallery(call: Call): Reply = synchronized(this) {
        val g = Gallery(state.randomToken(8), owner(call), "", emptyList(), null, null, null, System.currentTimeMillis())
        readGallery(call, g)
        galleries[g.id] = g
        ok(JsonPrimitive(galleryUrl(g)), "图集已创建") { put("galleryId", g.id) }
    }

    fun listGalleries(call: Call): Reply = synchronized(this) {
        val me = owner(call)
        ok(JsonArray(galleries.values.filter { it.owner == me }.sortedByDescending { it.createdAt }.map(::galleryJson)))
    }

    private fun myGallery(call: Call, id: String): Gallery =
        galleries[id]?.takeIf { it.owner == owner(call) } ?: throw StubError(404, "gallery.notFound", "图集不存在")

    /** GET /gallery/detail/{id} → data {gallery, images} */
    fun galleryDetail(call: Call): Reply = synchronized(this) {
        val g = myGallery(call, call.tail)
        ok(buildJsonObject {
            put("gallery", galleryJson(g))
            put("images", JsonArray(g.images.map(::JsonPrimitive)))
        })
    }

    fun updateGallery(call: Call): Reply = synchronized(this) {
        readGallery(call, myGallery(call, call.param("galleryId").orEmpty()))
        ok(message = "已保存")
    }

    /** DELETE /gallery/{id}: the gallery only; its images stay. */
    fun deleteGallery(call: Call): Reply = synchronized(this) {
        galleries.remove(myGallery(call, call.tail).id)
        ok(message = "已删除")
    }

    /** GET /g/{id} — the public gallery page. */
    fun galleryPage(call: Call): Reply = synchronized(this) {
        val g = galleries[call.tail] ?: return page(404, "图集不存在", "<p>这个图集不存在或已被删除。</p>")
        page(200, g.title, buildString {
            g.bannerUrl?.let { append("<img class=banner src=\"${esc(it)}\">") }
            g.announcement?.let { append("<p class=note>${esc(it)}</p>") }
            g.description?.let { append("<p>${esc(it)}</p>") }
            g.images.forEach { append("<img src=\"${esc(it)}\">") }
        })
    }

    // ── directories ──

    /** POST /img-dir/add {dirName}: "a / b" becomes "a/b"; system names are refused. */
    fun addDirectory(call: Call): Reply {
        val raw = call.param("dirName").orEmpty()
        val name = FileRoutes.normalizeDir(raw)
        if (name.isEmpty()) throw badRequest(if (raw.isBlank()) "请输入目录名称" else "不能使用系统保留的目录名")
        if (!state.addDirectory(owner(call), name)) throw badRequest("目录已存在", "dir.exists")
        return ok(message = "目录已添加")
    }

    /** POST /img-dir/delete {dirName}: only an empty, non-system directory. */
    fun deleteDirectory(call: Call): Reply {
        val me = owner(call)
        val name = FileRoutes.normalizeDir(call.param("dirName"))
        if (name.isEmpty()) throw badRequest("系统目录不能删除")
        if (state.recordsOf(me).any { it.dir == name }) throw badRequest("目录中还有文件，请先移走或删除", "dir.notEmpty")
        if (!state.removeDirectory(me, name)) throw StubError(404, "dir.notFound", "目录不存在")
        return ok(message = "目录已删除")
    }

    // ── directory shares ──

    private fun shareJson(s: DirShare) = buildJsonObject {
        put("id", s.id)
        put("directoryPath", s.path.ifEmpty { "默认目录" })
        put("sharePath", "/ds/${s.token}")
        put("accessMode", s.accessMode)
        s.expiresAt?.let { put("expiresAt", it) }
        put("status", s.status())
        put("passwordProtected", s.accessMode == "PASSWORD")
    }

    /** GET /img/directory-shares?directoryPath= → data: the newest share of the directory (any status), or none. */
    fun directoryShare(call: Call): Reply = synchronized(this) {
        val me = owner(call)
        val path = FileRoutes.normalizeDir(call.param("directoryPath"))
        ok(dirShares.lastOrNull { it.owner == me && it.path == path }?.let(::shareJson) ?: JsonNull)
    }

    /** Access mode, password and expiry of a POST/PUT body, applied to [s]. */
    private fun applyShare(call: Call, s: DirShare) {
        val mode = call.param("accessMode") ?: "PUBLIC"
        if (mode !in setOf("PUBLIC", "PASSWORD")) throw badRequest("访问方式不正确")
        val password = call.param("password")?.trim()?.takeIf { it.isNotEmpty() }
        if (mode == "PASSWORD" && password == null && s.passwordHash == null) throw badRequest("请设置访问密码")
        val now = System.currentTimeMillis()
        s.expiresAt = when (call.param("expiryMode")) {
            "ONE_DAY" -> now + DAY
            "SEVEN_DAYS" -> now + 7 * DAY
            "THIRTY_DAYS" -> now + 30 * DAY
            "PERMANENT" -> null
            "CUSTOM" -> (parseTime(call.param("expiresAt")) ?: throw badRequest("请选择过期时间"))
                .also { if (it <= now) throw badRequest("过期时间必须晚于当前时间") }
            else -> throw badRequest("有效期不正确")
        }
        s.accessMode = mode
        s.passwordHash = if (mode == "PASSWORD") password?.let(::hash) ?: s.passwordHash else null
    }

    /** POST /img/directory-shares → data: the new share. */
    fun createDirectoryShare(call: Call): Reply = synchronized(this) {
        val s = DirShare(state.newId(), owner(call), FileRoutes.normalizeDir(call.param("directoryPath")), state.randomToken(10), "PUBLIC", null, null)
        applyShare(call, s)
        dirShares += s
        ok(shareJson(s))
    }

    private fun myShare(call: Call): DirShare =
        dirShares.firstOrNull { it.id == call.tail.toIntOrNull() && it.owner == owner(call) }
            ?: throw StubError(404, "share.notFound", "分享不存在")

    /** PUT /img/directory-shares/{id}: an expired or revoked share is not changed (the app creates a new one). */
    fun updateDirectoryShare(call: Call): Reply = synchronized(this) {
        val s = myShare(call)
        if (s.status() != "ACTIVE") throw badRequest("分享已失效，请重新创建", "share.inactive")
        applyShare(call, s)
        ok(shareJson(s))
    }

    fun revokeDirectoryShare(call: Call): Reply = synchronized(this) {
        myShare(call).revoked = true
        ok(message = "分享已撤销")
    }

    /** GET /ds/{token}[?pwd=] — the shared directory's file list; asks for the password when set. */
    fun directorySharePage(call: Call): Reply {
        val s = synchronized(this) { dirShares.firstOrNull { it.token == call.tail } }
            ?: return page(404, "分享不存在", "<p>这个分享不存在。</p>")
        if (s.status() != "ACTIVE") return page(410, "分享已失效", "<p>这个目录分享已过期或已被撤销。</p>")
        val title = "目录分享：" + s.path.ifEmpty { "默认目录" }
        askPassword(call, s.passwordHash, title)?.let { return it }
        val files = state.recordsOf(s.owner).filter { it.dir == s.path }
        return page(200, title, buildString {
            append("<p>共 ${files.size} 个文件</p><ul>")
            files.forEach { append("<li><a href=\"${esc(fileUrl(it))}\">${esc(it.fileName)}</a></li>") }
            append("</ul>")
        })
    }

    // ── encrypted links ──

    private fun fileUrl(r: Record) = base + r.urlPath.split('/').joinToString("/") { pathSegment(it) }
    private fun linkUrl(l: EncLink) = "$base/v/${l.code}"

    private fun linkJson(l: EncLink) = buildJsonObject {
        put("id", l.id)
        put("linkCode", l.code)
        put("remark", l.remark)
        put("accessCount", l.accessCount)
        l.lastAccessTime?.let { put("lastAccessTime", it) }
        put("encryptedUrl", linkUrl(l))
        put("fileName", l.record.fileName)
        if (l.record.contentType.startsWith("image/")) put("thumbnailUrl", fileUrl(l.record) + "?imageMogr2/thumbnail/200x")
        l.expireTime?.let { put("expireTime", it) }
        put("expired", l.expired())
        put("passwordProtected", l.passwordHash != null)
        put("hideFooter", l.hideFooter)
    }

    private fun checkPassword(p: String?): String? {
        val password = p?.takeIf { it.isNotEmpty() } ?: return null
        if (password.length < 4) throw badRequest("密码长度不能少于 4 位")
        return hash(password)
    }

    /** Hiding the page footer is for members; the stand-in's accounts never are. */
    private fun checkFooter(call: Call): Boolean {
        if (call.param("hideFooter") == "true") throw StubError(403, "vip.required", "隐藏页脚仅对会员开放")
        return false
    }

    /** POST /e/create (form: uploadId, password?, remark?, expireTime?, hideFooter?) → root encryptedUrl. */
    fun createLink(call: Call): Reply = synchronized(this) {
        val me = owner(call)
        val record = state.recordsOf(me).firstOrNull { it.id == call.param("uploadId")?.toIntOrNull() }
            ?: throw StubError(404, "file.notFound", "文件不存在或已过期")
        if (!record.contentType.startsWith("image/") && !record.contentType.startsWith("video/")) {
            throw badRequest("只有图片和视频可以创建加密链接")
        }
        val expire = call.param("expireTime")?.takeIf { it.isNotEmpty() }?.let { parseTime(it) ?: throw badRequest("过期时间格式不正确") }
        if (expire != null && expire <= System.currentTimeMillis()) throw badRequest("过期时间必须晚于当前时间")
        var code: String
        do code = state.randomToken(8) while (links.any { it.code == code })
        val link = EncLink(state.newId(), code, me, record, checkPassword(call.param("password")),
            call.param("remark")?.trim().orEmpty(), expire, checkFooter(call))
        links += link
        ok(buildJsonObject { put("id", link.id); put("linkCode", code); put("encryptedUrl", linkUrl(link)) }, "加密链接已创建") {
            put("encryptedUrl", linkUrl(link))
        }
    }

    /** GET /e/list?page&pageSize → root {data:[link], total}, newest first. */
    fun listLinks(call: Call): Reply = synchronized(this) {
        val me = owner(call)
        val mine = links.filter { it.owner == me }.sortedByDescending { it.id }
        val page = (call.param("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (call.param("pageSize")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        ok(JsonArray(mine.drop((page - 1) * size).take(size).map(::linkJson))) { put("total", mine.size) }
    }

    /** The caller's link by code (or numeric id). */
    private fun myLink(call: Call): EncLink = links.firstOrNull {
        it.owner == owner(call) && (it.code == call.tail || it.id.toString() == call.tail)
    } ?: throw StubError(404, "link.notFound", "加密链接不存在")

    /** PUT /e/update/{code} (form: remark, expireTime ("" = never), password?, clearPassword?, hideFooter?). */
    fun updateLink(call: Call): Reply = synchronized(this) {
        val l = myLink(call)
        val expire = call.param("expireTime")?.takeIf { it.isNotEmpty() }?.let { parseTime(it) ?: throw badRequest("过期时间格式不正确") }
        val password = checkPassword(call.param("password"))
        l.hideFooter = checkFooter(call)
        l.remark = call.param("remark")?.trim().orEmpty()
        l.expireTime = expire
        if (call.param("clearPassword") == "true") l.passwordHash = null
        if (password != null) l.passwordHash = password
        ok(message = "已保存")
    }

    fun deleteLink(call: Call): Reply = synchronized(this) {
        links.remove(myLink(call))
        ok(message = "已删除")
    }

    /** GET /v/{code}[?pwd=] — asks the password when set, then shows the file and counts the visit. */
    fun linkPage(call: Call): Reply {
        val l = synchronized(this) { links.firstOrNull { it.code == call.tail } }
            ?: return page(404, "链接不存在", "<p>这个加密链接不存在或已被删除。</p>")
        if (l.expired()) return page(410, "链接已过期", "<p>这个加密链接已过期。</p>")
        askPassword(call, l.passwordHash, "加密文件")?.let { return it }
        synchronized(this) { l.accessCount++; l.lastAccessTime = System.currentTimeMillis() }
        val url = esc(fileUrl(l.record))
        val media = if (l.record.contentType.startsWith("video/")) "<video controls src=\"$url\"></video>" else "<img src=\"$url\">"
        return page(200, l.record.fileName, media + if (l.hideFooter) "" else "<footer>由图床提供</footer>")
    }

    // ── short links ──

    /** POST /u/save?url= → root {shortId, fullShortUrl, enableStats}; the same URL keeps its short link. */
    fun saveShortLink(call: Call): Reply = synchronized(this) {
        val url = call.param("url")?.trim()?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            ?: throw badRequest("链接格式不正确")
        val me = call.user?.let { "acct:${it.email}" }
        val link = shortLinks.values.firstOrNull { it.owner == me && it.url == url }
            ?: ShortLink(state.randomToken(6), me, url).also { shortLinks[it.id] = it }
        ok(message = "短链接已生成") {
            put("shortId", link.id)
            put("fullShortUrl", "$base/s/${link.id}")
            put("enableStats", link.statsEnabled)
        }
    }

    /** POST /u/enableStats or /u/disableStats (form: shortId) — the owner (a member) turns visit tracking on or off. */
    fun setShortStats(call: Call): Reply = synchronized(this) {
        if (!call.requireUser().isVip()) throw StubError(403, "vip.required", "访问统计仅对会员开放")
        val link = shortLinks[call.param("shortId")]?.takeIf { it.owner == owner(call) }
            ?: throw StubError(404, "shortLink.notFound", "短链接不存在")
        link.statsEnabled = call.path.endsWith("/enableStats")
        ok(message = if (link.statsEnabled) "已开启访问统计" else "已关闭访问统计")
    }

    /** GET /s/{id} — records the visit and redirects to the long URL. */
    fun shortRedirect(call: Call): Reply {
        val link = synchronized(this) { shortLinks[call.tail] } ?: return page(404, "短链接不存在", "<p>这个短链接不存在。</p>")
        if (link.statsEnabled) synchronized(this) { link.visits += Visit(System.currentTimeMillis(), call.remoteIp, call.userAgent.orEmpty(), call.header("Referer")) }
        return Reply(302, ByteArray(0), "text/plain").withHeader("Location", link.url)
    }

    /** GET /u/stats/{id} → data: totals, per-place/browser/system/device counts and the 20 latest visits. */
    fun shortStats(call: Call): Reply = synchronized(this) {
        val link = shortLinks[call.tail]?.takeIf { it.owner == owner(call) }
            ?: throw StubError(404, "shortLink.notFound", "短链接不存在")
        val today = LocalDate.now(ZONE)
        val visits = link.visits.map { it to client(it.userAgent) }
        fun counts(key: (Pair<Visit, Client>) -> String) =
            JsonObject(visits.groupingBy(key).eachCount().mapValues { JsonPrimitive(it.value) })
        ok(buildJsonObject {
            put("totalPv", visits.size)
            put("uniqueIpCount", visits.map { it.first.ip }.distinct().size)
            put("todayPv", visits.count { Instant.ofEpochMilli(it.first.time).atZone(ZONE).toLocalDate() == today })
            put("provinceStats", counts { place(it.first.ip) })
            put("browserStats", counts { it.second.browser })
            put("osStats", counts { it.second.os })
            put("deviceTypeStats", counts { it.second.device })
            put("recentLogs", JsonArray(visits.takeLast(20).reversed().map { (v, c) ->
                buildJsonObject {
                    put("accessTime", v.time)
                    put("ip", v.ip)
                    put("province", place(v.ip))
                    put("city", "")
                    put("referer", v.referer.orEmpty())
                    put("browserName", c.browser)
                    put("browserVersion", c.version)
                    put("osName", c.os)
                    put("deviceType", c.device)
                }
            }))
        })
    }

    private class Client(val browser: String, val version: String, val os: String, val device: String)

    /** A rough reading of a User-Agent header. */
    private fun client(ua: String): Client {
        val browser = listOf("Edg/" to "Edge", "Firefox/" to "Firefox", "Chrome/" to "Chrome", "Safari/" to "Safari", "okhttp/" to "OkHttp", "curl/" to "curl")
            .firstOrNull { ua.contains(it.first) }
        val version = browser?.let { ua.substringAfter(it.first).takeWhile { c -> c.isDigit() } }.orEmpty()
        val os = when {
            ua.contains("Android") -> "Android"
            ua.contains("iPhone") || ua.contains("iPad") -> "iOS"
            ua.contains("Windows") -> "Windows"
            ua.contains("Mac OS") -> "macOS"
            ua.contains("Linux") -> "Linux"
            else -> "其他"
        }
        val mobile = ua.contains("Mobile") || os == "Android" || os == "iOS"
        return Client(browser?.second ?: "其他", version, os, if (mobile) "手机" else "电脑")
    }

    /** No address lookup here: loopback and private addresses read as the local network. */
    private fun place(ip: String) =
        if (ip.startsWith("127.") || ip == "0:0:0:0:0:0:0:1" || ip.startsWith("192.168.") || ip.startsWith("10.")) "本地网络" else "未知"

    // ── helpers ──

    /** Null when no password is set or `pwd` matches; else the page asking for it. */
    private fun askPassword(call: Call, passwordHash: String?, title: String): Reply? {
        if (passwordHash == null) return null
        val given = call.query["pwd"]?.firstOrNull()
        if (given != null && hash(given) == passwordHash) return null
        return page(if (given == null) 200 else 403, title, buildString {
            if (given != null) append("<p class=note>密码不正确</p>")
            append("<form method=get><p>请输入访问密码</p><input type=password name=pwd autofocus> <button>查看</button></form>")
        })
    }

    private fun page(status: Int, title: String, body: String): Reply = Reply(
        status,
        ("<!doctype html><html lang=zh><meta charset=utf-8><meta name=viewport content=\"width=device-width\"><title>${esc(title)}</title>" +
            "<style>body{font-family:sans-serif;margin:16px}img,video{max-width:100%;display:block;margin:8px 0}.note{color:#b50}</style>" +
            "<h1>${esc(title)}</h1>$body</html>").toByteArray(),
        "text/html; charset=utf-8",
    )

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** ISO-8601 time (with offset or Z), epoch ms, or "yyyy-MM-dd HH:mm:ss" in Asia/Shanghai. */
    private fun parseTime(text: String?): Long? {
        val t = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return t.toLongOrNull()
            ?: runCatching { OffsetDateTime.parse(t).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { Instant.parse(t).toEpochMilli() }.getOrNull()
            ?: runCatching { java.time.LocalDateTime.parse(t, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atZone(ZONE).toInstant().toEpochMilli() }.getOrNull()
    }
}
