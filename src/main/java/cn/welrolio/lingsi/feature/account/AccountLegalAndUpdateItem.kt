package cn.welrolio.lingsi.feature.account

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.AppUpdateCheck
import cn.welrolio.lingsi.core.network.checkAppUpdate
import cn.welrolio.lingsi.core.ui.openInBrowser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a LazyListScope extension so the caller can add this row group to its list. The caller
 * owns all three states; this code only writes them.
 */
@Composable
@Suppress("FunctionName")
fun AccountLegalAndUpdateItem(
    context: Context,
    scope: CoroutineScope,
    container: AppContainer,
    checkingUpdate: MutableState<Boolean>,
    update: MutableState<AppUpdateCheck?>,
    result: MutableState<Pair<String, String>?>,
): LazyListScope.() -> Unit = {
    item {
        Column {
            NavRow(
                "用户服务协议",
                Icons.Outlined.Policy,
            ) { openInBrowser(context, "https://docs.example/user-service-agreement.html") }
            NavRow(
                "隐私政策",
                Icons.Outlined.Policy,
            ) { openInBrowser(context, "https://docs.example/privacy-policy/index.html") }
            NavRow(
                "检查更新",
                Icons.Outlined.SystemUpdate,
                meta = "1.0.3 (4)",
            ) {
                // Ignore taps while a check is already running
                if (!checkingUpdate.value) {
                    scope.launch {
                        checkingUpdate.value = true
                        // runCatching turns any thrown error into the failure branch, so a failed
                        // check shows a message instead of escaping the coroutine.
                        val checkResult = runCatching { checkAppUpdate(container.api) }
                        checkResult.onSuccess { checked ->
                            update.value = checked
                            // When an update is available, only update is set and result is left
                            // as it was.
                            if (!checked.updateAvailable) {
                                result.value = "已是最新版本" to "当前已经是最新版本。"
                            }
                        }.onFailure { error ->
                            result.value = "检查更新失败" to (error.message ?: "请稍后重试")
                        }
                        // Reached after both success and failure, so taps are accepted again.
                        checkingUpdate.value = false
                    }
                }
            }
        }
    }
}
