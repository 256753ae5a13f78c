/*
 * Serializable metadata for one app update release, from version and minimum SDK to APK hashes,
 * download link and notes.
 */
package cn.welrolio.lingsi.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent fields; only id, signingCertSha256 and
 * releaseNotes may be null.
 */
@Serializable
data class AppUpdateRelease(
    val id: Long? = null,
    val packageName: String = "",
    val versionCode: Long = 0,
    val versionName: String = "",
    val minSdk: Int = 26,
    val apkSize: Long = 0,
    val sha256: String = "",
    val signingCertSha256: String? = null,
    val downloadUrl: String = "",
    val title: String = "新版本可用",
    val releaseNotes: String? = null,
)
