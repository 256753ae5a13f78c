package cn.welrolio.lingsi.feature.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.HostOption
import cn.welrolio.lingsi.core.network.updateSettings
import cn.welrolio.lingsi.core.network.uploadHostOptions
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.SubScreen
import kotlinx.coroutines.launch

/**
 * 账户上传设置：默认上传域名、文件保存天数与上传预热。
 * 显示的是账号资料里的当前值；保存后刷新资料，页面随之显示服务端保存的值。
 */
@Composable
fun AccountSettingsScreen(nav: NavController) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    val session by c.session.state.collectAsStateWithLifecycle()
    val profile = session.profile
    var options by remember { mutableStateOf<List<HostOption>>(emptyList()) }
    // Keyed on the profile, so a refreshed profile replaces whatever was typed.
    var host by remember(profile) { mutableStateOf(profile?.host) }
    var days by remember(profile) { mutableStateOf(profile?.lifecycleDays?.toString().orEmpty()) }
    var prewarm by remember(profile) { mutableStateOf(profile?.enableUploadPrewarm == true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        c.session.refreshProfile()
        // A failed fetch of global options leaves only the profile's domains.
        val global = runCatching { c.api.uploadHostOptions() }.getOrDefault(emptyList())
        options = (global + c.session.current.profile?.domains.orEmpty().map { HostOption(it) }).distinctBy { it.value }
    }

    SubScreen("上传设置", onBack = { nav.popBackStack() }) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item { sectionHeader("默认上传域名") }
            items(options) { option ->
                ListItem(
                    headlineContent = { Text(option.label) },
                    leadingContent = { RadioButton(selected = host == option.value, onClick = { host = option.value }) },
                    modifier = Modifier.clickable { host = option.value },
                )
            }
            item { sectionHeader("文件保存") }
            item {
                OutlinedTextField(
                    value = days,
                    onValueChange = { v -> days = v.filter(Char::isDigit).take(4) },
                    label = { Text("保存天数") },
                    supportingText = { Text("新上传的文件保存这么多天，留空使用默认") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                )
            }
            item { SwitchRow("上传预热", Icons.Outlined.Bolt, prewarm) { prewarm = it } }
            item {
                Button(
                    onClick = {
                        scope.launch {
                            saving = true
                            error = runCatching {
                                c.api.updateSettings(host, days.toIntOrNull(), prewarm)
                                c.session.refreshProfile()
                                c.toast.show("设置已保存")
                            }.exceptionOrNull()?.let { it.message ?: "设置保存失败" }
                            saving = false
                        }
                    },
                    enabled = !saving && profile != null,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                ) { Text(if (saving) "保存中…" else "保存") }
            }
        }
    }

    ErrorDialog(error, { error = null })
}
