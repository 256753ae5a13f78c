package cn.welrolio.lingsi.feature.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.ui.LabeledRow
import cn.welrolio.lingsi.session.SessionState

@Composable
private fun LazyItemScope.AccountItemContent(
    navController: NavController,
    container: AppContainer,
    session: State<SessionState>,
) {
    Column {
        // Reading session.value here makes this item recompose whenever the session state changes.
        val login = session.value
        if (login.isLoggedIn) {
            LabeledRow("邮箱", login.email)
            // Order matters: a member always gets a label, falling back to "会员" without a level. A
            // non-member with no profile yet shows "加载中" rather than "非会员" too early.
            val vipLabel = when {
                login.isVip -> login.profile?.vipLevelLabel ?: "会员"
                login.profile == null -> "加载中"
                else -> "非会员"
            }
            LabeledRow("会员", vipLabel)

            // The expiry row is shown only for members with a known end time
            login.profile?.vipEndTime
                ?.takeIf { login.isVip && it.isNotEmpty() }
                ?.let { LabeledRow("会员到期", it) }

            NavRow(
                title = "会员中心",
                icon = Icons.Outlined.WorkspacePremium,
                value = if (login.isVip) "续费" else "开通会员",
                onClick = { navController.navigate("vip") },
            )
        } else {
            ListItem(
                headlineContent = { Text("登录 / 注册") },
                supportingContent = { Text("解锁云空间 · 图床直链 · AI 抠图 · 同步") },
                leadingContent = { Icon(Icons.Default.AccountCircle, null) },
                modifier = Modifier.clickable { container.session.requestLogin() },
            )
        }

        // Shown whether or not the user is logged in.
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
                // Copies the full uid, not the shortened text on screen.
                container.toast.copy(container.session.uid, "设备 ID 已复制")
            },
        )
    }
}
