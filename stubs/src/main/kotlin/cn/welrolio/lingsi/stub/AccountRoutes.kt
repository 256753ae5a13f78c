// Stand-in replacement for the image-hosting server, for local runs and tries of the app:
// the account's storage, upload usage, traffic, recent accesses and online devices, clearing all
// files, the deletion request, upload settings and the personal API token (members only).
package cn.welrolio.lingsi.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AccountRoutes(private val state: State) {
    private val settings get() = state.settings

    private fun owner(call: Call) = "acct:${call.requireUser().email}"

    // ── GET /img/stat ──

    fun storageStat(call: Call): Reply {
        val records = state.recordsOf(owner(call))
        val used = records.sumOf { it.sizeBytes }
        val quota = settings.storageQuotaBytes
        return ok {
            put("totalSize", used)
            put("maxStorageSize", quota)
            put("remainingSize", (quota - used).coerceAtLeast(0))
            put("usagePercent", Math.round(used * 10000.0 / quota) / 100.0)
            put("overQuota", used > quota)
            put("count", records.size)
        }
    }

    // ── GET /img/upload-usage — today's uploads per hour ──

    fun uploadUsage(call: Call): Reply {
        val today = state.uploadsOf(owner(call), startOfToday())
        val perHour = today.groupingBy { hourOf(it.createdAt) }.eachCount()
        return ok {
            put("statisticsAvailable", true)
            put("totalCount", today.size)
            put("limitApplicable", true)
            put("dailyLimit", settings.dailyMaxUploadCount)
            put("unlimited", false)
            put("hourly", buildJsonArray {
                (0..23).forEach { h -> add(buildJsonObject { put("hour", h); put("count", perHour[h] ?: 0) }) }
            })
        }
    }

    // ── GET /img/upload-usage/samples?hour — which files today's given hour brought ──

    fun uploadSamples(call: Call): Reply {
        val hour = call.param("hour")?.toIntOrNull()?.takeIf { it in 0..23 } ?: throw badRequest("hour 需为 0–23")
        val records = state.uploadsOf(owner(call), startOfToday()).filter { hourOf(it.createdAt) == hour }
            .sortedByDescending { it.createdAt }
        return ok {
            put("records", JsonArray(records.map { r ->
                buildJsonObject { put("fileName", r.fileName); put("clientIp", r.clientIp); put("uploadedAt", r.createdAt) }
            }))
        }
    }

    // ── GET /img/traffic-stat?days — bytes and requests served per day ──

    fun trafficStat(call: Call): Reply {
        val days = (call.param("days")?.toIntOrNull() ?: 30).coerceIn(1, 90)
        val first = LocalDate.now(ZONE).minusDays(days - 1L)
        val accesses = state.accessesOf(owner(call), first.atStartOfDay(ZONE).toInstant().toEpochMilli())
        val byDay = accesses.groupBy { Instant.ofEpochMilli(it.time).atZone(ZONE).toLocalDate() }
        val daily = (0 until days).map { first.plusDays(it.toLong()) }.map { d ->
            Triple(d, byDay[d].orEmpty().sumOf { it.bytes }, byDay[d].orEmpty().size)
        }
        val today = daily.last()
        val peak = daily.maxByOrNull { it.second }?.takeIf { it.second > 0 }
        return ok {
            put("enabled", true)
            put("totalTrafficBytes", daily.sumOf { it.second })
            put("totalRequestCount", daily.sumOf { it.third })
            put("todayTrafficBytes", today.second)
            put("todayRequestCount", today.third)
            put("peakDailyTrafficBytes", peak?.second ?: 0L)
            put("peakDailyDate", peak?.first?.toString() ?: "")
            put("dailyStats", JsonArray(daily.map { (d, bytes, count) ->
                buildJsonObject { put("date", d.toString()); put("trafficBytes", bytes); put("requestCount", count) }
            }))
        }
    }

    // ── GET /img/recent-accesses — the latest GETs of the account's files ──

    fun recentAccesses(call: Call): Reply {
        val latest = state.accessesOf(owner(call)).takeLast(RECENT_ACCESSES).reversed()
        return ok {
            put("records", JsonArray(latest.map { a ->
                buildJsonObject { put("fileName", a.fileName); put("clientIp", a.clientIp); put("accessTime", a.time) }
            }))
        }
    }

    // ── GET /img/online-devices?uid — the account's devices that beat recently ──

    fun onlineDevices(call: Call): Reply {
        val uid = call.param("uid")
        val devices = state.onlineDevices(owner(call))
        return ok(buildJsonObject {
            put("limitApplies", settings.deviceLimit > 0)
            if (settings.deviceLimit > 0) put("limit", settings.deviceLimit)
            put("onlineCount", devices.size)
            put("devices", JsonArray(devices.map { d -> deviceJson(d, d.uid == uid) }))
        })
    }

    private fun deviceJson(d: Device, current: Boolean): JsonObject = buildJsonObject {
        val ua = d.userAgent.orEmpty()
        val (platform, label) = when {
            ua.contains("Android", ignoreCase = true) -> "ANDROID_APP" to "Android 客户端"
            ua.contains("iPhone") || ua.contains("iOS") -> "IOS_APP" to "iOS 客户端"
            else -> "WEB" to "网页"
        }
        put("deviceId", d.uid)
        put("platform", platform)
        put("platformLabel", label)
        if (ua.isNotEmpty()) put("client", ua)
        put("lastSeen", d.lastSeen)
        put("current", current)
    }

    // ── POST /img/clear-all (form uid) — deletes every file of the account ──

    fun clearAll(call: Call): Reply {
        val deleted = state.clearRecords(owner(call))
        println("[stub] cleared all files of ${call.requireUser().email}: $deleted")
        return ok(buildJsonObject { put("deletedCount", deleted) }, message = "已清空 $deleted 个文件")
    }

    // ── POST /api/img-cloud/account-deletion-requests ──

    fun requestDeletion(call: Call): Reply {
        val account = call.requireUser()
        synchronized(account) {
            if (account.deletionRequestedAt != null) return ok(message = "注销申请已在处理中，无需重复提交")
            account.deletionRequestedAt = System.currentTimeMillis()
        }
        println("[stub] account deletion requested: ${account.email}")
        return ok(message = "账号删除申请已提交，后续将由管理员处理")
    }

    // ── POST /admin/config/update {lifecycleDays:"<int>"|"", host?, enableUploadPrewarm?} ──

    fun updateSettings(call: Call): Reply {
        val account = call.requireUser()
        val days = call.param("lifecycleDays")?.trim().orEmpty()
        val lifecycle = if (days.isEmpty()) Account.DEFAULT_LIFECYCLE_DAYS
        else days.toIntOrNull()?.takeIf { it in 1..3650 } ?: throw badRequest("保存天数需为 1–3650 的整数")
        val host = call.param("host")?.trim()?.takeIf { it.isNotEmpty() }
        if (host != null && host !in settings.hosts) throw badRequest("不支持的上传域名：$host")
        val prewarm = call.param("enableUploadPrewarm")?.toBooleanStrictOrNull()
        synchronized(account) {
            account.lifecycleDays = lifecycle
            if (host != null) account.host = host
            if (prewarm != null) account.enableUploadPrewarm = prewarm
        }
        return ok(message = "设置已保存")
    }

    // ── GET /login/api/token, POST /login/api/token/regenerate — members only ──

    fun apiToken(call: Call): Reply = tokenReply(call.requireUser())

    fun regenerateApiToken(call: Call): Reply {
        val account = call.requireUser()
        if (!account.isVip()) throw StubError(403, "api.token.vipRequired", "API Token 仅对会员开放")
        account.apiToken = "lsk_" + state.randomToken(32)
        return tokenReply(account)
    }

    private fun tokenReply(account: Account): Reply {
        val vip = account.isVip()
        val token = account.apiToken
        return ok {
            put("token", token.orEmpty())
            put("canGenerateToken", vip && token == null)
            put("canRegenerateToken", vip && token != null)
            account.vipUntil?.takeIf { vip }?.let {
                put("remainingVipDays", ((it - System.currentTimeMillis() + DAY_MS - 1) / DAY_MS).toInt())
                put("vipEndTime", dateTime(it))
            }
        }
    }

    // ── GET /config/api-demo-domain ──

    fun apiDemoDomain(call: Call): Reply = ok(buildJsonObject { put("baseUrl", settings.apiDemoBaseUrl) })

    private fun startOfToday() = LocalDate.now(ZONE).atStartOfDay(ZONE).toInstant().toEpochMilli()

    private fun hourOf(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZONE).hour

    companion object {
        private val ZONE: ZoneId = ZoneId.systemDefault()
        private const val DAY_MS = 24 * 3600_000L
        private const val RECENT_ACCESSES = 50

        /** "yyyy-MM-dd HH:mm:ss", as the app shows such times unchanged. */
        fun dateTime(millis: Long): String =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochMilli(millis).atZone(ZONE))
    }
}
