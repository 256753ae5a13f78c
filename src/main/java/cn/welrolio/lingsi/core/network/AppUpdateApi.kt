/*
 * Asks the server whether this build has an update, sending its version code and the device SDK
 * level, and maps the JSON reply into an AppUpdateCheck with a default for each absent field; a
 * missing release object leaves the release null.
 */
package cn.welrolio.lingsi.core.network

import android.os.Build
import cn.welrolio.lingsi.BuildConfig
import cn.welrolio.lingsi.core.json.long
import cn.welrolio.lingsi.core.json.obj
import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.model.AppUpdateCheck
import cn.welrolio.lingsi.core.model.AppUpdateRelease
import kotlinx.serialization.json.JsonObject

/** 检查官方发行通道发布的新版本。 */
suspend fun ApiClient.checkAppUpdate(): AppUpdateCheck {
    val endpoint = Endpoint(
        path = "/api/app-updates/check",
        query = listOf(
            "platform" to "android",
            "channel" to "official",
            "versionCode" to BuildConfig.VERSION_CODE.toString(),
            "sdkInt" to Build.VERSION.SDK_INT.toString(),
        ),
    )
    val root = obj(endpoint, "检查更新失败")
    return AppUpdateCheck(
        updateAvailable = root["updateAvailable"]?.toString()?.toBoolean() ?: false,
        mandatory = root["mandatory"]?.toString()?.toBoolean() ?: false,
        reason = root.str("reason"),
        minSupportedVersionCode = root.long("minSupportedVersionCode") ?: 1L,
        policyRevision = root.long("policyRevision") ?: 0L,
        release = root.release(),
    )
}

private fun JsonObject.release(): AppUpdateRelease? {
    val release = obj("release") ?: return null
    // Absent text fields become empty strings, except the signing hash and notes, which stay null;
    // minSdk falls back to 26.
    return AppUpdateRelease(
        id = release.long("id"),
        packageName = release.str("packageName").orEmpty(),
        versionCode = release.long("versionCode") ?: 0L,
        versionName = release.str("versionName").orEmpty(),
        minSdk = release.long("minSdk")?.toInt() ?: 26,
        apkSize = release.long("apkSize") ?: 0L,
        sha256 = release.str("sha256").orEmpty(),
        signingCertSha256 = release.str("signingCertSha256"),
        downloadUrl = release.str("downloadUrl").orEmpty(),
        title = release.str("title") ?: "新版本可用",
        releaseNotes = release.str("releaseNotes"),
    )
}
