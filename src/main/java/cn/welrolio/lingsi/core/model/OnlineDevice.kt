/*
 * Holds one logged-in device and derives an app flag and a one-line label from its fields.
 */
package cn.welrolio.lingsi.core.model

/** 已登录设备。 */
data class OnlineDevice(
    val id: String,
    val platform: String,
    val platformLabel: String,
    val client: String?,
    val city: String?,
    val lastSeen: Long?,
    val current: Boolean,
) {
    val isApp: Boolean get() = platform == "ANDROID_APP" || platform == "IOS_APP"

    /** 一行描述：平台 · 客户端 · 城市 */
    val description: String
        get() {
            // The client is dropped when it repeats the platform label; for example, label Android
            // with client "Android 14" and city Beijing gives "Android · Beijing".
            val c = client?.takeIf { it != platformLabel && !it.startsWith("$platformLabel ") }
            return listOfNotNull(platformLabel, c, city).joinToString(" · ")
        }
}
