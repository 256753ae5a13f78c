package cn.welrolio.lingsi.core.storage

import android.app.Application
import android.content.Context

/** 登录凭据等敏感键值，保存在应用私有存储中（其他应用不可读）。 */
class SecureStore(app: Application) {
    private val prefs = app.getSharedPreferences("secure", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun set(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
