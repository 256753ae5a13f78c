/*
 * Keeps the image-host login session: on construction it restores id_info, email and last login
 * email from SecureStore, builds one ApiClient with a per-install uid, and publishes everything as
 * a StateFlow. Login writes the new id_info to the client and storage before updating state and
 * refreshing the profile. Logout and server-forced re-login both end in clearSession, which drops
 * id_info, email and profile but keeps the uid and last login email. A coroutine started in init
 * on the supplied scope forwards api.loginRequired events to handleLoginRequired.
 */
package cn.welrolio.lingsi.session

import cn.welrolio.lingsi.core.network.ApiClient
import cn.welrolio.lingsi.core.network.ApiException
import cn.welrolio.lingsi.core.network.heartbeat
import cn.welrolio.lingsi.core.network.httpLinkConfig
import cn.welrolio.lingsi.core.network.logout
import cn.welrolio.lingsi.core.network.profile
import cn.welrolio.lingsi.core.network.sendCode
import cn.welrolio.lingsi.core.network.verifyCode
import cn.welrolio.lingsi.core.storage.SecureStore
import cn.welrolio.lingsi.core.ui.ToastCenter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 会话存储。
 *
 * 持久保存图床登录态 `id_info`/邮箱/生成 uid。`ApiClient` 的 `idInfo` 保持可变，方便登录后无需重建整个客户端即可复用。
 *
 * 注销路径：
 *   1. 尽力而为地清空 presence，再调用 `/logout`；
 *   2. 清除本地会话。
 */
class SessionStore internal constructor(
    private val secure: SecureStore,
    private val toast: ToastCenter,
    private val scope: CoroutineScope,
) {
    private val _state: MutableStateFlow<SessionState>
    val state: StateFlow<SessionState>

    /** 共享的 API 客户端。 */
    val api: ApiClient

    init {
        // A null result here means the client starts without id_info.
        val persistedId = secure.get(KEY_ID_INFO)
        val restoredEmail = secure.get(KEY_EMAIL).orEmpty()
        val restoredLastEmail = secure.get(KEY_LAST_EMAIL).orEmpty()
        _state = MutableStateFlow(
            SessionState(
                idInfo = persistedId,
                email = restoredEmail,
                lastLoginEmail = restoredLastEmail,
            ),
        )
        state = _state.asStateFlow()
        // api must exist before the collector below launches, since that lambda reads it.
        api = ApiClient(uid = installUid(), idInfo = persistedId)

        // The collector runs until the scope is cancelled; handleLoginRequired returns early when
        // not logged in.
        scope.launch { api.loginRequired.collect { handleLoginRequired() } }
    }

    val current: SessionState get() = _state.value
    val uid: String get() = api.uid

    /** 每台设备/安装首次使用生成的稳定 img-uid。登录/登出都不会轮换它。 */
    private fun installUid(): String {
        val existing = secure.get(KEY_UID)
        // A null and an empty stored value both lead to a new uid.
        if (!existing.isNullOrEmpty()) return existing
        // The result is "android_" followed by a lowercase 36-character UUID string.
        val generated = "android_${UUID.randomUUID().toString().lowercase()}"
        secure.set(KEY_UID, generated)
        return generated
    }

    /** 发送验证码。失败由调用方展示。 */
    suspend fun sendCode(email: String) {
        api.sendCode(email)
    }

    /**
     * 校验验证码并采纳返回的 `id_info`。
     * 成功返回，失败抛 [cn.welrolio.lingsi.core.network.ApiException]。
     */
    @Throws(ApiException::class)
    suspend fun login(email: String, code: String) {
        val result = api.verifyCode(email, code)
        // If verifyCode throws, neither this nor rememberLoginEmail runs; the remembered email is
        // the one typed in, not result.email.
        applyLogin(idInfo = result.idInfo, email = result.email)
        // 失败绝不记住；只在登录成功后记录。
        rememberLoginEmail(email)
    }

    /** 直接采纳已知 id_info，并刷新最新资料。 */
    suspend fun applyLogin(idInfo: String, email: String) {
        // The client is updated first so that refreshProfile at the end sends the new id_info.
        api.idInfo = idInfo
        secure.set(KEY_ID_INFO, idInfo)
        secure.set(KEY_EMAIL, email)
        // Resetting loginRequested closes any pending login prompt; generation goes up by one per
        // login.
        _state.update { it.copy(idInfo = idInfo, email = email, generation = it.generation + 1, loginRequested = false) }
        refreshProfile()
    }

    /** 唯一规范注销：先通知服务端再清本地。 */
    suspend fun logout() {
        // 尽力而为地清空本机 presence 占用，并设 3s 硬超时，绝不阻塞真正的 /logout。
        runCatching {
            // withTimeoutOrNull gives up after 3000 ms, and runCatching swallows heartbeat errors.
            withTimeoutOrNull(3000) { api.heartbeat(true) }
        }
        // This call is not wrapped, so if it throws, clearSession is skipped and the local session
        // stays.
        api.logout()
        clearSession()
    }

    fun requestLogin() {
        _state.update { it.copy(loginRequested = true) }
    }

    fun dismissLoginRequest() {
        _state.update { it.copy(loginRequested = false) }
    }

    /** 返回是否已登录；否则弹出登录 sheet。 */
    fun requireLogin(): Boolean {
        if (!current.isLoggedIn) requestLogin()
        // requestLogin does not change login status, so this returns the same value checked above.
        return current.isLoggedIn
    }

    private fun rememberLoginEmail(email: String) {
        val value = email.trim()
        // A blank or whitespace-only email leaves the previous remembered value untouched.
        if (value.isEmpty()) return
        secure.set(KEY_LAST_EMAIL, value)
        _state.update { it.copy(lastLoginEmail = value) }
    }

    /** 抹掉会话但保留生成的 uid。 */
    private fun clearSession() {
        api.idInfo = null
        secure.remove(KEY_ID_INFO)
        secure.remove(KEY_EMAIL)
        // httpLinkConfig, lastLoginEmail and loginRequested are carried over unchanged.
        _state.update { it.copy(idInfo = null, email = "", profile = null, generation = it.generation + 1) }
        // 上次登录邮箱刻意保留，让登录 sheet 预填上次使用。
    }

    /** 服务端要求重新登录时处理。 */
    internal fun handleLoginRequired() {
        if (!current.isLoggedIn) return
        clearSession()
        toast.show("登录已失效，请重新登录")
        requestLogin()
    }

    // 资料刷新

    /** 拉取最新账户资料。登出状态置空。 */
    suspend fun refreshProfile() {
        if (!current.isLoggedIn) {
            _state.update { it.copy(profile = null) }
            return
        }
        // 刷新失败静默——资料只是叠加信息。
        val value = runCatching { api.profile() }.getOrNull() ?: return
        // 资料带有不同的邮箱时同步持久化。
        if (value.email.isNotEmpty() && value.email != current.email) {
            // Storage is written only when the profile email is non-empty and differs from the
            // email in state.
            secure.set(KEY_EMAIL, value.email)
        }
        _state.update { it.copy(email = value.email.ifEmpty { it.email }, profile = value) }
    }

    /** 刷新链接配置，失败静默。 */
    suspend fun loadConfig() {
        val value = runCatching { api.httpLinkConfig() }.getOrNull()
        // A failed or null result leaves the previous config in state.
        if (value != null) {
            _state.update { it.copy(httpLinkConfig = value) }
        }
    }

    private companion object {
        const val KEY_ID_INFO = "login_id_info"
        const val KEY_EMAIL = "login_user_email"
        // 仅用于登录表单预填的上次登录邮箱（≠ KEY_EMAIL）。
        const val KEY_LAST_EMAIL = "last_login_email"
        const val KEY_UID = "img_uid"
    }
}
