/*
 * Renders two account-screen sections as lazy-list item content: a user card and a preferences
 * block. The user card reads membership data from the passed SessionState but takes the device ID,
 * login request and copy action from container.session and container.toast. The preferences block
 * holds no state of its own: the caller owns the menu's open flag and the current setting values,
 * and each click writes straight to container.settings.
 */
package cn.welrolio.lingsi.feature.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Shuffle
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.links.LinkFormat
import cn.welrolio.lingsi.core.ui.LabeledRow
import cn.welrolio.lingsi.session.SessionState

@Composable
internal fun LazyItemScope.userCard(
    container: AppContainer,
    session: SessionState,
    navController: NavController,
) {
    Column {
        if (session.isLoggedIn) {
            LabeledRow("邮箱", session.email)
            // The order of cases matters. A VIP always gets a VIP label, falling back to a generic
            // one when the profile or its level label is null. A non-VIP whose profile is still
            // null gets a loading label, so the non-member label appears only once a profile
            // exists. Example: isVip=false with profile=null shows the loading text.
            val vipLabel = when {
                session.isVip -> session.profile?.vipLevelLabel ?: "会员"
                session.profile == null -> "加载中"
                else -> "非会员"
            }
            LabeledRow("会员", vipLabel)

            // The expiry row is shown only for members with a known end time
            session.profile?.vipEndTime
                ?.takeIf { session.isVip && it.isNotEmpty() }
                ?.let { LabeledRow("会员到期", it) }

            // Both trailing labels, renew or join, lead to the same Routes.VIP destination.
            NavRow(
                title = "会员中心",
                icon = Icons.Outlined.WorkspacePremium,
                trailing = if (session.isVip) "续费" else "开通会员",
                onClick = { navController.navigate(Routes.VIP) },
            )
        } else {
            // Logged-out users get no navigation here; tapping hands the login flow to
            // container.session.requestLogin().
            ListItem(
                headlineContent = { Text("登录 / 注册") },
                supportingContent = { Text("解锁云空间 · 图床直链 · AI 抠图 · 同步") },
                leadingContent = { Icon(Icons.Default.AccountCircle, null) },
                modifier = Modifier.clickable { container.session.requestLogin() },
            )
        }

        // The device ID row sits outside the login branch, so it shows in both states.
        ListItem(
            headlineContent = { Text("设备 ID") },
            supportingContent = {
                Text(
                    container.session.uid.take(8) + "…",
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                )
            },
            trailingContent = { Icon(Icons.Default.ContentCopy, null, Modifier.size(20.dp)) },
            modifier = Modifier.clickable {
                // The full uid is copied, not the shortened text on screen.
                container.toast.copy(container.session.uid, "设备 ID 已复制")
            },
        )
    }
}

/**
 * Displayed values come only from the parameters, never read back from settings here, so a
 * write shows once the caller's collected values change.
 */
@Composable
internal fun LazyItemScope.preferences(
    container: AppContainer,
    formatMenu: Boolean,
    setFormatMenu: (Boolean) -> Unit,
    copyFormat: String,
    autoCopy: Boolean,
    randomPath: Boolean,
) {
    Column {
        // The dropdown shares this Row with the list item so the menu opens positioned against
        // this row.
        Row {
            ListItem(
                headlineContent = { Text("融合复制格式") },
                modifier = Modifier.clickable { setFormatMenu(true) },
                leadingContent = { Icon(Icons.Outlined.Link, null) },
                trailingContent = {
                    Text(
                        LinkFormat.from(copyFormat).label,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            )
            DropdownMenu(
                expanded = formatMenu,
                onDismissRequest = { setFormatMenu(false) }
            ) {
                // Each entry stores its enum name, the same kind of string that LinkFormat.from
                // turns back into the label shown above. The menu's flag is cleared before the
                // write.
                LinkFormat.entries.forEach { f ->
                    DropdownMenuItem(
                        text = { Text(f.label) },
                        onClick = {
                            setFormatMenu(false)
                            container.settings.copyFormatName.set(f.name)
                        }
                    )
                }
            }
        }

        // The lambda receives the switch's new checked value and persists it unchanged; the same
        // pattern applies to the random-path row below.
        SwitchRow(
            "上传完成后自动复制链接",
            Icons.Outlined.ContentCopy,
            autoCopy,
        ) { container.settings.autoCopyAfterUpload.set(it) }
        SwitchRow(
            "上传使用随机路径",
            Icons.Outlined.Shuffle,
            randomPath
        ) { container.settings.randomPath.set(it) }
    }
}
