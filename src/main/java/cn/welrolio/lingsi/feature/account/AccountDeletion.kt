package cn.welrolio.lingsi.feature.account

import androidx.compose.runtime.MutableState

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.network.requestAccountDeletion

internal suspend fun submitAccountDeletion(
    c: AppContainer,
    state: MutableState<Pair<String, String>?>,
) {
    // Both outcomes set a status/detail pair; failures without a message get a fixed fallback
    // detail.
    runCatching { requestAccountDeletion(c.api) }.onSuccess { state.value = "申请已提交" to it }
        .onFailure { state.value = "提交失败" to (it.message ?: "请稍后重试") }
}
