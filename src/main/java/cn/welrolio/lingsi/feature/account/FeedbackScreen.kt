package cn.welrolio.lingsi.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.AppConfig
import cn.welrolio.lingsi.core.network.submitFeedback
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.SubScreen
import kotlinx.coroutines.launch

/** 反馈类型：提交值与显示名。 */
private val feedbackTypes = listOf("bug" to "问题反馈", "suggestion" to "功能建议", "other" to "其他")

/**
 * 意见反馈：类型、内容（必填，≤2000 字）与可选联系方式，连同诊断信息提交；
 * 从智能客服跳转来时内容预填客服摘要（读后即清）。
 */
@Composable
fun FeedbackScreen(nav: NavController) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    var type by remember { mutableStateOf(feedbackTypes.first().first) }
    var content by remember { mutableStateOf(c.pendingSupportFeedback.orEmpty().also { c.pendingSupportFeedback = null }) }
    var contact by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf(false) }
    // Leaves from the composition's thread once the server took the feedback.
    LaunchedEffect(sent) { if (sent) nav.popBackStack() }

    SubScreen("意见反馈", onBack = { nav.popBackStack() }) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("反馈类型", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                feedbackTypes.forEach { (value, label) -> FilterChip(type == value, { type = value }, label = { Text(label) }) }
            }
            OutlinedTextField(
                content, { content = it.take(2000) }, Modifier.fillMaxWidth(), minLines = 5,
                label = { Text("反馈内容") }, supportingText = { Text("${content.length}/2000") },
            )
            OutlinedTextField(contact, { contact = it.trim() }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("联系方式（选填）") })
            Button(enabled = !sending, modifier = Modifier.fillMaxWidth(), onClick = {
                if (content.isBlank()) { error = "请填写反馈内容"; return@Button }
                sending = true
                scope.launch {
                    runCatching { c.api.submitFeedback(type, content.trim(), contact, AppConfig.USER_AGENT) }
                        .onSuccess { c.toast.show("感谢反馈，我们会尽快处理"); sent = true }
                        .onFailure { error = it.message }
                    sending = false
                }
            }) { Text(if (sending) "提交中..." else "提交") }
        }
    }
    ErrorDialog(error) { error = null }
}
