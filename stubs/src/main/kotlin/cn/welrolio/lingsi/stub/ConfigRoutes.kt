// Stand-in replacement for the image-hosting server, for local runs and tries of the app:
// configuration, notices (read live from notices.json) and the app-update check (from app-update.json).
package cn.welrolio.lingsi.stub

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ConfigRoutes(private val state: State) {
    private val settings get() = state.settings

    /** GET /config/img-cloud-http-link → data {enabled, domain} */
    fun httpLink(call: Call): Reply = ok(buildJsonObject {
        put("enabled", settings.httpLinkDomain.isNotEmpty())
        put("domain", settings.httpLinkDomain)
    })

    /** GET /config/upload-host-options → data [{value, label}] */
    fun hostOptions(call: Call): Reply = ok(buildJsonArray {
        settings.hosts.forEachIndexed { i, host ->
            add(buildJsonObject {
                put("value", host)
                put("label", if (i == 0) "$host（默认）" else host)
            })
        }
    })

    /** GET /config/upload-host-speeds → data [{value, status, level, checkedAt}], measured by a TCP connect now. */
    fun hostSpeeds(call: Call): Reply = ok(buildJsonArray {
        settings.hosts.forEach { host ->
            val started = System.nanoTime()
            val reached = runCatching {
                val uri = URI("http://$host")
                Socket().use { it.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 80), 2000) }
            }.isSuccess
            val ms = (System.nanoTime() - started) / 1_000_000
            add(buildJsonObject {
                put("value", host)
                put("status", if (reached) "ok" else "error")
                if (reached) put("level", when {
                    ms < 50 -> "VERY_FAST"
                    ms < 200 -> "FAST"
                    ms < 1000 -> "NORMAL"
                    else -> "SLOW"
                })
                put("latencyMs", ms)
                put("checkedAt", System.currentTimeMillis())
            })
        }
    })

    /**
     * GET /api/notice/active → data [notice]. Read from [Settings.noticesFile] on every call, so
     * edits show up at once; only notices whose fromTime..toTime window holds now are listed.
     */
    fun notices(call: Call): Reply {
        val now = System.currentTimeMillis()
        val list = readJson(settings.noticesFile) as? JsonArray ?: JsonArray(emptyList())
        val active = list.mapIndexedNotNull { i, element ->
            val n = element as? JsonObject ?: return@mapIndexedNotNull null
            val from = millis(n["fromTime"])
            val to = millis(n["toTime"])
            if ((from != null && from > now) || (to != null && to < now)) return@mapIndexedNotNull null
            JsonObject(n + buildJsonObject {
                put("noticeId", n.string("noticeId") ?: n.string("id") ?: "notice-${i + 1}")
                if (from != null) put("fromTime", from)
                if (to != null) put("toTime", to)
            })
        }
        return ok(JsonArray(active))
    }

    /**
     * GET /api/app-updates/check?platform&channel&versionCode&sdkInt — compares the app's
     * versionCode with the release in [Settings.appUpdateFile].
     */
    fun appUpdate(call: Call): Reply {
        val cfg = readJson(settings.appUpdateFile) as? JsonObject ?: JsonObject(emptyMap())
        val current = call.param("versionCode")?.toLongOrNull() ?: 0L
        val sdkInt = call.param("sdkInt")?.toIntOrNull()
        val platform = call.param("platform") ?: "android"
        val minSupported = cfg.string("minSupportedVersionCode")?.toLongOrNull() ?: 1L
        val release = cfg["release"] as? JsonObject
        val releaseCode = release?.string("versionCode")?.toLongOrNull() ?: 0L
        val minSdk = release?.string("minSdk")?.toIntOrNull() ?: 26
        val reason = when {
            platform != "android" -> "unsupportedPlatform"
            release == null -> "noRelease"
            releaseCode <= current -> "upToDate"
            sdkInt != null && sdkInt < minSdk -> "sdkTooLow"
            else -> "newerVersion"
        }
        val available = reason == "newerVersion"
        return ok {
            put("updateAvailable", available)
            put("mandatory", available && current < minSupported)
            put("reason", reason)
            put("minSupportedVersionCode", minSupported)
            put("policyRevision", cfg.string("policyRevision")?.toLongOrNull() ?: 0L)
            if (available && release != null) put("release", releaseJson(release))
        }
    }

    private fun releaseJson(release: JsonObject): JsonObject {
        val apk = release.string("apkFile")?.let { File(settings.appUpdateFile.absoluteFile.parentFile, it) }
        val extra = buildJsonObject {
            if (apk != null && apk.isFile) {
                put("apkSize", apk.length())
                put("sha256", sha256(apk))
                put("downloadUrl", "${settings.publicBase}/app/${pathSegment(apk.name)}")
            }
        }
        return JsonObject(release.filterKeys { it != "apkFile" } + extra)
    }

    /** GET /app/<name> — the APK named by app-update.json, if that file exists. */
    fun apk(call: Call): Reply {
        val cfg = readJson(settings.appUpdateFile) as? JsonObject
        val name = (cfg?.get("release") as? JsonObject)?.string("apkFile")
        val apk = name?.let { File(settings.appUpdateFile.absoluteFile.parentFile, it) }
        if (apk == null || !apk.isFile || apk.name != call.tail) throw StubError(404, "common.notFound", "文件不存在")
        return Reply(200, apk.readBytes(), "application/vnd.android.package-archive")
    }

    private fun readJson(file: File) = runCatching { Json.parseToJsonElement(file.readText()) }
        .onFailure { if (file.exists()) System.err.println("[stub] cannot read ${file.path}: ${it.message}") }
        .getOrNull()

    private fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    companion object {
        private val SHANGHAI = ZoneId.of("Asia/Shanghai")

        /** Epoch ms from a number, a numeric string, ISO-8601 or "yyyy-MM-dd[ HH:mm[:ss]]" (Asia/Shanghai). */
        fun millis(value: Any?): Long? {
            val p = value as? JsonPrimitive ?: return null
            val t = p.content.trim()
            if (t.isEmpty() || t == "null") return null
            t.toLongOrNull()?.let { return it }
            runCatching { return OffsetDateTime.parse(t).toInstant().toEpochMilli() }
            for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm")) {
                runCatching {
                    return LocalDateTime.parse(t, DateTimeFormatter.ofPattern(pattern)).atZone(SHANGHAI).toInstant().toEpochMilli()
                }
            }
            runCatching { return java.time.LocalDate.parse(t).atStartOfDay(SHANGHAI).toInstant().toEpochMilli() }
            return null
        }
    }
}
