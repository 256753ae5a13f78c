package cn.welrolio.lingsi.feature.account

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composable
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.BuildConfig
import cn.welrolio.lingsi.core.model.AppUpdateCheck
import cn.welrolio.lingsi.core.model.AppUpdateRelease
import cn.welrolio.lingsi.core.network.checkAppUpdate
import cn.welrolio.lingsi.core.ui.openInBrowser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The legal links and the update check, as one item of the caller's list. The caller owns all
 * three states; this code only writes them through the setters.
 */
@Composable
internal fun aboutSection(
    context: Context,
    scope: CoroutineScope,
    container: AppContainer,
    checkingUpdate: Boolean,
    setChecking: (Boolean) -> Unit,
    setUpdate: (AppUpdateCheck?) -> Unit,
    setResult: (Pair<String, String>?) -> Unit,
) {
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
            trailing = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
        ) {
            // Ignore taps while a check is already running
            if (!checkingUpdate) {
                scope.launch {
                    setChecking(true)
                    // runCatching turns any thrown error into the failure branch, so a failed
                    // check shows a message instead of escaping the coroutine.
                    val checkResult = runCatching { container.api.checkAppUpdate() }
                    checkResult.onSuccess { checked ->
                        setUpdate(checked)
                        // When an update is available, only update is set and result is left
                        // as it was.
                        if (!checked.updateAvailable) {
                            setResult("已是最新版本" to "当前已经是最新版本。")
                        }
                    }.onFailure { error ->
                        setResult("检查更新失败" to (error.message ?: "请稍后重试"))
                    }
                    // Reached after both success and failure, so taps are accepted again.
                    setChecking(false)
                }
            }
        }
    }
}

/**
 * Downloads and checks [release], then hands the package to the system installer. While it runs
 * the downloading flag is set; a failed download or check shows as a result dialog.
 */
internal suspend fun downloadUpdate(
    c: AppContainer,
    release: AppUpdateRelease,
    context: Context,
    setDownloading: (Boolean) -> Unit,
    setUpdate: (AppUpdateCheck?) -> Unit,
    setResult: (Pair<String, String>?) -> Unit,
) {
    setDownloading(true)
    runCatching { c.appUpdates.download(release) }
        .onSuccess { apk ->
            c.appUpdates.install(apk)
            setUpdate(null)
        }
        .onFailure { setResult("更新失败" to (it.message ?: "请稍后重试")) }
    setDownloading(false)
}
