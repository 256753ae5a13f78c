package cn.welrolio.lingsi.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.model.ApiTokenInfo
import cn.welrolio.lingsi.core.network.apiDemoBaseUrl
import cn.welrolio.lingsi.core.network.apiToken
import cn.welrolio.lingsi.core.network.regenerateApiToken
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.SubScreen
import kotlinx.coroutines.launch

/**
 * 个人 API Token：查看、复制、生成或重新生成（会员专享），并显示会员剩余天数与接口演示地址。
 * 能否生成由服务端的 canGenerate / canRegenerate 决定。
 */
@Composable
fun ApiTokenScreen(nav: NavController) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<ApiTokenInfo?>(null) }
    var demoBaseUrl by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        runCatching { c.api.apiToken() }
            .onSuccess { info = it }
            .onFailure { error = it.message ?: "获取 Token 失败" }
        demoBaseUrl = c.api.apiDemoBaseUrl()
    }

    SubScreen("API Token", onBack = { nav.popBackStack() }) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val t = info
            if (t == null) {
                Text("加载中…")
            } else {
                if (t.token.isNotEmpty()) {
                    SelectionContainer { Text(t.token, fontFamily = FontFamily.Monospace) }
                } else {
                    Text("尚未生成 Token", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                t.remainingVipDays?.let { days ->
                    Text("会员剩余 $days 天" + (t.vipEndTime?.let { "（$it 到期）" } ?: ""))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (t.token.isNotEmpty()) {
                        OutlinedButton(onClick = { c.toast.copy(t.token, "Token 已复制") }) { Text("复制") }
                    }
                    val canMake = if (t.token.isEmpty()) t.canGenerate else t.canRegenerate
                    if (canMake) {
                        Button(
                            onClick = {
                                scope.launch {
                                    working = true
                                    runCatching { c.api.regenerateApiToken() }
                                        .onSuccess { info = it; c.toast.show("Token 已生成") }
                                        .onFailure { error = it.message ?: "生成 Token 失败" }
                                    working = false
                                }
                            },
                            enabled = !working,
                        ) { Text(if (t.token.isEmpty()) "生成 Token" else "重新生成") }
                    }
                }
                if (!t.canGenerate && !t.canRegenerate) {
                    Text(
                        "API Token 为会员专享功能，开通会员后即可生成。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    OutlinedButton(onClick = { nav.navigate(Routes.VIP) }) { Text("开通会员") }
                }
            }
            demoBaseUrl?.let { url ->
                Text("接口地址", style = MaterialTheme.typography.titleSmall)
                SelectionContainer { Text(url, fontFamily = FontFamily.Monospace) }
            }
        }
    }

    ErrorDialog(error, { error = null })
}
