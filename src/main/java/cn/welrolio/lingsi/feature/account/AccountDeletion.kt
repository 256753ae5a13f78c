/*
 * Submits an account-deletion request through the container's API and reports the outcome to the
 * caller as a title/detail pair.
 */
package cn.welrolio.lingsi.feature.account

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.network.requestAccountDeletion

internal suspend fun deleteAccount(
    c: AppContainer,
    setResult: (Pair<String, String>?) -> Unit,
) {
    // Every thrown exception is caught and reported; a null exception message gets a default
    // detail.
    runCatching { c.api.requestAccountDeletion() }.onSuccess { setResult("申请已提交" to it) }
        .onFailure { setResult("提交失败" to (it.message ?: "请稍后重试")) }
}
