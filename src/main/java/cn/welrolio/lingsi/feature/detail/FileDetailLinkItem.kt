/*
 * Renders the short-link group of the detail list: an existing link shows its URL and, for VIP
 * sessions, a stats switch and a stats entry; otherwise an action requests a new link. The caller
 * holds all state: network results come back only through the setShortLink, setError, setLinking
 * and setUpdatingStats callbacks, so the caller must store them and recompose. Requests run in the
 * given scope, and each busy flag is raised before launch and cleared after the request succeeds
 * or fails.
 */
package cn.welrolio.lingsi.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddLink
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.model.ShortLink
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.setShortLinkStats
import cn.welrolio.lingsi.session.SessionState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.welrolio.lingsi.core.network.shortLink

/**
 * 详情页“短链接”分组：展示或生成短链接；VIP 可查看访问统计。
 */
@Composable
internal fun LazyItemScope.fileDetailLinkItem(
    record: UploadRecord?,
    shortLink: ShortLink?,
    session: SessionState,
    linking: Boolean,
    updatingStats: Boolean,
    nav: NavController,
    scope: CoroutineScope,
    container: AppContainer,
    setShortLink: (ShortLink?) -> Unit,
    setError: (String?) -> Unit,
    setLinking: (Boolean) -> Unit,
    setUpdatingStats: (Boolean) -> Unit,
) {
    if (shortLink != null) {
        LinkRow("短链接", shortLink.url)
        // Non-VIP sessions see only the URL row, with no switch and no stats entry.
        if (session.isVip) {
            ListItem(
                headlineContent = { Text("访问统计") },
                leadingContent = { Text("跟踪预览、外链与 UV") },
                trailingContent = {
                    FileDetailLinkTrailing(
                        shortLink = shortLink,
                        scope = scope,
                        container = container,
                        updatingStats = updatingStats,
                        setUpdatingStats = setUpdatingStats,
                        setShortLink = setShortLink,
                        setError = setError
                    )
                }
            )
            // The stats entry follows statsEnabled, so it appears or disappears once a successful
            // toggle passes the updated copy to setShortLink.
            if (shortLink.statsEnabled) {
                ActionRow("查看访问统计", Icons.Outlined.Insights, onClick = { nav.navigate(Routes.shortStats(shortLink.shortId)) })
            }
        }
    } else {
        ActionRow(
            title = "生成短链接",
            icon = Icons.Outlined.AddLink,
            onClick = {
                setLinking(true)
                scope.launch {
                    // A null record makes requireNotNull throw inside runCatching, so it is
                    // reported through setError rather than crashing.
                    runCatching { container.api.shortLink(requireNotNull(record).url) }
                        .onSuccess { setShortLink(it) }
                        .onFailure { throwable -> setError(throwable.message ?: "生成失败") }
                    // This runs after either branch, so the loading state on the action clears
                    // even when generation fails.
                    setLinking(false)
                }
            },
            loading = linking,
        )
    }
}

/** 访问统计开关：切换后写回短链接；失败时保持原状并交出错误。 */
@Composable
private fun FileDetailLinkTrailing(
    shortLink: ShortLink,
    scope: CoroutineScope,
    container: AppContainer,
    updatingStats: Boolean,
    setUpdatingStats: (Boolean) -> Unit,
    setShortLink: (ShortLink?) -> Unit,
    setError: (String?) -> Unit,
) {
    // The switch reflects statsEnabled, which changes only on success, so a failed request leaves
    // it in its old position. It is disabled while a request is in flight, which blocks a second
    // toggle.
    Switch(
        checked = shortLink.statsEnabled,
        enabled = !updatingStats,
        onCheckedChange = { enabled ->
            setUpdatingStats(true)
            scope.launch {
                runCatching { container.api.setShortLinkStats(shortLink.shortId, enabled) }
                    .onSuccess { setShortLink(shortLink.copy(statsEnabled = enabled)) }
                    .onFailure { setError(it.message) }
                setUpdatingStats(false)
            }
        },
    )
}
