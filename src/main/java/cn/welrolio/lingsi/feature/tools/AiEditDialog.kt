/*
 * Runs an AI edit of one image record inside a full-screen dialog. It loads the edit capability
 * and shows either the quota or why editing is unavailable. It then takes a prompt and an optional
 * transparent background, and submits and polls the task in one coroutine until the task leaves
 * the waiting statuses. A successful task yields a new record with buttons to open or copy it, and
 * any failure becomes error. running locks the inputs and dismissal while a task is in flight, and
 * the capability is reloaded after each attempt.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.model.AiEditCapability
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.ApiException
import cn.welrolio.lingsi.core.network.aiEditCapability
import cn.welrolio.lingsi.core.network.aiEditTask
import cn.welrolio.lingsi.core.network.submitAiEdit
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.FullScreenDialog
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * AI 改图（文件详情页的图片）。
 *
 * 载入今日额度后输入提示词（可选透明背景）提交任务；每 1.5 秒查询一次任务，成功后显示结果图，
 * 结果是一条新的文件记录，可打开其详情或复制链接。额度用完或不可用时不能提交。
 */
@Composable
fun AiEditDialog(record: UploadRecord, nav: NavController, onDismiss: () -> Unit) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    var capability by remember { mutableStateOf<AiEditCapability?>(null) }
    var prompt by remember { mutableStateOf("") }
    var transparent by remember { mutableStateOf(false) }
    // True from the click until the task ends. It disables the prompt, the switch and dismissal,
    // and replaces the button with a progress bar.
    var running by remember { mutableStateOf(false) }
    // The record made by the last successful edit; it is cleared when a new edit starts.
    var result by remember { mutableStateOf<UploadRecord?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Used on open and after every attempt. On failure the old capability is kept and the message
    // is shown.
    suspend fun loadCapability() {
        runCatching { c.api.aiEditCapability() }.onSuccess { capability = it }.onFailure { error = it.message }
    }
    LaunchedEffect(Unit) { loadCapability() }

    val cap = capability
    // Editing needs a loaded capability that is enabled, eligible and has at least one use left;
    // remaining 0 disables the button.
    val usable = cap != null && cap.enabled && cap.eligible && cap.remaining > 0

    // Passing !running as dismissEnabled keeps the dialog open while a task is in flight.
    FullScreenDialog(title = "AI 改图", onDismiss = onDismiss, dismissEnabled = !running) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The source image is fitted within 200dp of height rather than cropped.
            AsyncImage(record.url, record.displayName, Modifier.fillMaxWidth().heightIn(max = 200.dp), contentScale = ContentScale.Fit)
            // The checks run in order: loading, then unavailable, then used up, and only then the
            // remaining count.
            when {
                cap == null -> Text("加载中...", color = MaterialTheme.colorScheme.onSurfaceVariant)
                !cap.enabled || !cap.eligible -> Text("AI 改图暂不可用", color = MaterialTheme.colorScheme.error)
                cap.remaining <= 0 -> Text("今日 AI 改图次数已用完（每日 ${cap.dailyLimit} 次）", color = MaterialTheme.colorScheme.error)
                else -> Text(
                    "今日剩余 ${cap.remaining} / ${cap.dailyLimit} 次",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OutlinedTextField(
                prompt,
                { prompt = it },
                label = { Text("描述要怎么改") },
                enabled = !running,
                modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
            )
            // Offered only when the capability says the server can give a transparent background.
            if (cap?.transparentBackgroundAvailable == true) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("透明背景", Modifier.weight(1f))
                    Switch(transparent, { transparent = it }, enabled = !running)
                }
            }

            if (running) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("改图中，请稍候...")
            } else Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = usable && prompt.isNotBlank(),
                onClick = {
                    running = true
                    result = null
                    scope.launch {
                        // A CancellationException, such as when the scope ends, is not reported;
                        // every other failure becomes error with the 改图失败 prefix.
                        runCatching {
                            // The task is queried at once, then every 1.5 seconds while its status
                            // is pending, queued, processing or running; any other status ends the
                            // loop.
                            val id = c.api.submitAiEdit(record.id, prompt.trim(), transparent)
                            var task = c.api.aiEditTask(id)
                            while (task.first in listOf("pending", "queued", "processing", "running")) {
                                delay(1500)
                                task = c.api.aiEditTask(id)
                            }
                            // The final task splits into status, edited record and code.
                            val (status, edited, code) = task
                            // Any final status other than success or completed fails with the
                            // code, or with 未知原因 when there is none. A success without a record
                            // fails as an invalid response, so a success result is never null.
                            if (status != "success" && status != "completed") throw ApiException.Server(code ?: "未知原因")
                            edited ?: throw ApiException.InvalidResponse()
                        }.onSuccess { result = it }
                            .onFailure { if (it !is CancellationException) error = "改图失败：${it.message}" }
                        // running is reset and the capability reloaded after success and failure
                        // alike, so the quota reflects the attempt.
                        running = false
                        loadCapability()
                    }
                },
            ) { Text("开始改图") }

            // Shown after a successful edit and kept until the next edit starts.
            result?.let { edited ->
                AsyncImage(edited.url, "改图结果", Modifier.fillMaxWidth().heightIn(max = 320.dp), contentScale = ContentScale.Fit)
                Text("已存为新文件：${edited.displayName}", style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The dialog is dismissed before navigating to the new record's detail route.
                    Button(onClick = { onDismiss(); nav.navigate(Routes.detail(edited)) }) { Text("查看新文件") }
                    OutlinedButton(onClick = { c.toast.copy(edited.url, "已复制图片链接") }) { Text("复制链接") }
                }
            }

            Text(
                "改图在服务器完成，结果另存为新文件，原图不变。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Failures from loading the capability and from editing both land in error; dismissing clears
    // it.
    ErrorDialog(error, onDismiss = { error = null })
}
