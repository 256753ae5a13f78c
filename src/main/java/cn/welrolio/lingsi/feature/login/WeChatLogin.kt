/*
 * Renders a WeChat mini-program login option under an "or" divider, and only once the server
 * reports the feature enabled. Pressing the button creates a login session through MiniLogin and
 * opens its URL link. If the link opens, the session is stored. Storing it starts a polling effect
 * keyed on its id, which reads the status every two seconds until an end state. On CONFIRMED the
 * session is consumed for a token, which is applied to the container's session before onLoggedIn
 * runs. Setting session back to null stops polling and brings back the button.
 */
package cn.welrolio.lingsi.feature.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.network.MiniLogin
import cn.welrolio.lingsi.core.network.MiniLoginSession
import cn.welrolio.lingsi.feature.vip.openMiniProgram
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 微信登录：创建登录会话 → 通过 urllink 拉起小程序 → 轮询会话状态。
 */
@Composable
fun WeChatLoginSection(agreed: Boolean, onLoggedIn: () -> Unit) {
    val container = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Built once with no keys, so it keeps the api of the first composition's container.
    val miniLogin = remember { MiniLogin(container.api) }

    var enabled by remember { mutableStateOf(false) }
    var session by remember { mutableStateOf<MiniLoginSession?>(null) }
    var starting by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Until this returns, enabled stays false and the early return below renders nothing.
    LaunchedEffect(Unit) { enabled = miniLogin.enabled() }

    // 等待会话转 CONFIRMED 后换取令牌
    LaunchedEffect(session?.sessionId) {
        // Because the effect is keyed on the id, clearing session or replacing it cancels this
        // loop; with no session it exits at once.
        val id = session?.sessionId ?: return@LaunchedEffect
        while (true) {
            delay(2000)
            // A failed or null read is skipped and retried after the next delay. Writing the read
            // result back keeps the same id, so the effect is not restarted. Statuses not listed
            // below keep the loop polling.
            val current = runCatching { miniLogin.read(id) }.getOrNull() ?: continue
            session = current
            when (current.status) {
                "SCANNED" -> message = "已在小程序中打开，请确认登录"
                "CONFIRMED" -> break
                "CANCELLED" -> { message = "已在小程序中取消登录"; session = null; return@LaunchedEffect }
                "EXPIRED", "CONSUMED" -> { message = "登录会话已过期，请重新发起"; session = null; return@LaunchedEffect }
            }
        }
        // Reached only through the CONFIRMED break.
        runCatching { miniLogin.consume(id) }
            .onSuccess { token ->
                container.session.applyLogin(token, token.substringBeforeLast('_'))
                container.toast.show("登录成功")
                session = null
                onLoggedIn()
            }
            .onFailure { message = it.message; session = null }
    }

    // The effects above are registered before this return, so they run even while the section is
    // hidden.
    if (!enabled) return

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HorizontalDivider(modifier = Modifier.weight(1f))
            Text(
                "  或  ",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider(modifier = Modifier.weight(1f))
        }

        // A local copy allows the smart cast and pins the click handlers to the session being
        // shown.
        val current = session
        if (current == null) {
            OutlinedButton(
                onClick = {
                    starting = true
                    message = null
                    scope.launch {
                        runCatching { miniLogin.create() }
                            .onSuccess { created ->
                                val link = created.miniProgramUrlLink
                                // The session is kept only when a link exists and opening it
                                // succeeds; otherwise the created session is cancelled on the
                                // server.
                                if (link != null && openMiniProgram(context, link)) {
                                    session = created
                                    message = "请在微信小程序中确认登录，完成后回到本 App"
                                } else {
                                    message = "无法打开微信小程序，请使用邮箱登录"
                                    miniLogin.cancel(created.sessionId)
                                }
                            }
                            .onFailure { message = it.message }
                        // Runs after both the success and the failure branch, which re-enables the
                        // button.
                        starting = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = agreed && !starting,
            ) {
                if (starting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("微信登录（跳转小程序）", color = if (agreed) Color(0xFF07C160) else Color.Unspecified)
                }
            }
            if (!agreed) {
                Text(
                    "请先勾选同意用户协议和隐私政策",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Text("等待小程序确认…", modifier = Modifier.weight(1f))
                // Opens the same link again; the session and polling are unchanged.
                TextButton(onClick = { current.miniProgramUrlLink?.let { openMiniProgram(context, it) } }) {
                    Text("重新打开小程序")
                }
                // Clearing session locally stops polling at once, while the server cancel runs in
                // the remembered scope.
                TextButton(onClick = {
                    scope.launch { miniLogin.cancel(current.sessionId) }
                    session = null
                    message = null
                }) { Text("取消") }
            }
        }

        // The message outlives the state change, so errors stay visible until a new attempt clears
        // it.
        message?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
