/*
 * Wraps one suspending API call so callers get the usage value or null instead of an exception.
 */
package cn.welrolio.lingsi.feature.account

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.UploadUsage
import cn.welrolio.lingsi.core.network.uploadUsage

/**
 * 加载用量数据。
 * 用 api.uploadUsage() 拿到 [UploadUsage]，请求失败时返回 null。
 */
suspend fun loadUsage(container: AppContainer): UploadUsage? = runCatching {
    // runCatching turns any Throwable from this call, not just request errors, into null.
    container.api.uploadUsage()
}.getOrNull()
