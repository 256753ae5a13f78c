/*
 * Keeps user preferences in the private SharedPreferences file named settings. Each Pref reads its
 * stored value once, at construction, into a MutableStateFlow that screens observe. set writes
 * through the editor and then updates that flow. Because values are cached in memory, edits to the
 * file made outside set are not seen until AppSettings is recreated. Pref is an inner class so
 * every item shares this instance's prefs.
 */
package cn.welrolio.lingsi.core.storage

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import cn.welrolio.lingsi.core.links.LinkFormat
import cn.welrolio.lingsi.core.model.DirectoryName
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 应用偏好设置，保存在私有 SharedPreferences 中，跨启动保留。
 *
 * 每一项都是一个 [Pref]：`value` 为当前值，`flow` 供界面观察，`set` 写入并通知。
 */
class AppSettings(app: Application) {
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** 是否已同意用户服务协议与隐私政策；同意前不发任何网络请求。 */
    val privacyAccepted = bool("privacy_accepted", false)

    /** 上次自动检查应用更新的时间（毫秒）。 */
    val lastAppUpdateCheck = Pref(prefs.getLong("last_app_update_check", 0L)) { putLong("last_app_update_check", it) }

    /** 已弹出过的弹窗公告 id，逗号分隔。 */
    val shownModalNotices = string("shown_modal_notices", "")

    /** 上传目标目录。 */
    val uploadDirectory = string("upload_directory", DirectoryName.DEFAULT)

    /** 上传时是否使用随机路径。 */
    val randomPath = bool("random_path", false)

    /** 一批上传完成后是否自动复制链接。 */
    val autoCopyAfterUpload = bool("auto_copy_after_upload", true)

    /** 复制链接的格式，存 [LinkFormat] 的常量名。 */
    val copyFormatName = string("copy_format", LinkFormat.URL.name)

    /** 文字水印上次输入的内容。 */
    val watermarkText = string("watermark_text", "")

    /** 当前复制格式；未知名称回退为 URL。 */
    val copyFormat: LinkFormat get() = LinkFormat.from(copyFormatName.value)

    /**
     * The stored boolean is read once here. Later reads come from the Pref's state.
     */
    private fun bool(key: String, default: Boolean) =
        Pref(prefs.getBoolean(key, default)) { putBoolean(key, it) }

    /**
     * getString may return null, so the default is applied again to keep the type non-null.
     */
    private fun string(key: String, default: String) =
        Pref(prefs.getString(key, default) ?: default) { putString(key, it) }

    /** 一项偏好：读取时取内存中的值，写入时同时落盘。 */
    inner class Pref<T>(initial: T, private val write: SharedPreferences.Editor.(T) -> Unit) {
        /**
         * Holds the value loaded at construction. From then on it is the source of truth for
         * reads.
         */
        private val state = MutableStateFlow(initial)
        val flow: StateFlow<T> = state.asStateFlow()
        val value: T get() = state.value

        /**
         * apply schedules the disk write asynchronously, so flow collectors can see the new value
         * before it is persisted. Setting an equal value still writes to disk, but
         * MutableStateFlow does not re-notify collectors for an equal value.
         */
        fun set(value: T) {
            prefs.edit().apply { write(value) }.apply()
            state.value = value
        }
    }
}
