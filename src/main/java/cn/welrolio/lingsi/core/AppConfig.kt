package cn.welrolio.lingsi.core

import android.os.Build
import cn.welrolio.lingsi.BuildConfig

/**
 * 全局常量。
 *
 * 域名说明:
 *  - API_BASE_URL  国内域名,API 与站点相对路径的根
 *  - OVERSEAS_HOST 海外域名
 *  - PRIVACY_URL / USER_SERVICE_URL 为协议正文 URL
 */
object AppConfig {

    /** 可用 JVM 系统属性 `lingsi.baseUrl` 改指本机服务（运行与测试用），不带末尾 `/`。 */
    val API_BASE_URL: String get() = System.getProperty("lingsi.baseUrl") ?: "https://site.example"

    const val OVERSEAS_HOST: String = "overseas.example"

    const val PRIVACY_URL: String =
        "https://static.site.example/autoupload/fdd/20260709/dBRx/autoupload/fdd/default/index.html"

    const val USER_SERVICE_URL: String =
        "https://static.site.example/autoupload/fdd/20260709/Mpbt/user-service-agreement.html"

    /** 文案语言。 */
    const val LANGUAGE: String = "zh"

    /** 请求头 User-Agent,由应用版本号与系统版本号(Build.VERSION.RELEASE)拼出。 */
    val USER_AGENT: String by lazy {
        // Computed once on first access, then reused for every request.
        userAgent(BuildConfig.VERSION_NAME, Build.VERSION.RELEASE)
    }

    /** 拼请求头: "LingsiApp/<versionName> (Android <release>)";系统版本为空或空白时用 "unknown"。 */
    fun userAgent(versionName: String, androidRelease: String?): String {
        // A null or blank release both fall back to "unknown", e.g. userAgent("1.0.3", " ") gives
        // "LingsiApp/1.0.3 (Android unknown)".
        val rel = androidRelease?.takeIf { it.isNotBlank() } ?: "unknown"
        return "LingsiApp/$versionName (Android $rel)"
    }

    /** 拼 API 完整 URL：endpoint("api/config/all") */
    fun endpoint(path: String): String = "$API_BASE_URL/${path.trim('/')}"

    /** 站点 URL:绝对 URL 原样返回,相对路径拼到国内域名根下。 */
    fun siteUrl(pathOrUrl: String): String {
        return when {
            pathOrUrl.startsWith("http://") -> pathOrUrl
            pathOrUrl.startsWith("https://") -> pathOrUrl
            pathOrUrl.startsWith("/") -> "$API_BASE_URL$pathOrUrl"
            else -> "$API_BASE_URL/$pathOrUrl"
        }
    }
}
