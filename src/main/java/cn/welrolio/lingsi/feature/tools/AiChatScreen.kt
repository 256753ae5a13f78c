/*
 * Runs one AI image conversation. It loads the messages and the capability, lets the user write a
 * prompt, pick reference images and options, and then submits a generation task. Submitting sets
 * task, which restarts the polling effect; that effect rereads the messages while the status is
 * pending or generating, reports any non-success end as an error, then reloads and clears task.
 * Several remembered holders are handed as holders to AiChatContent, so the input bar and this
 * screen share them, and AiMessageBubble draws each message.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.AiCapability
import cn.welrolio.lingsi.core.model.AiMessage
import cn.welrolio.lingsi.core.model.AiTemplate
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.aiCapability
import cn.welrolio.lingsi.core.network.aiGenerate
import cn.welrolio.lingsi.core.network.aiMessages
import cn.welrolio.lingsi.core.network.aiTaskStatus
import cn.welrolio.lingsi.core.network.aiTemplates
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.SubScreen
import cn.welrolio.lingsi.feature.galleries.ImagePickerDialog
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * AI 生图对话：消息（提示词与生成结果）、今日额度、提示词模板和底部输入栏（[AiChatContent]）。
 * 发送后轮询任务状态，直到出图或失败。
 */
@Composable
fun AiChatScreen(conversationId: String, navController: NavController) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    // Reference images chosen for the next send. The picker replaces them, and a successful submit
    // clears them.
    val inputs = remember { mutableStateListOf<UploadRecord>() }
    // Stays null until aiCapability succeeds. Until then the model name and picker limit use
    // fallbacks, and the quota line stays hidden.
    val capability = remember { mutableStateOf<AiCapability?>(null) }
    val showOptions = remember { mutableStateOf(false) }
    // The defaults are the capability's own fallbacks, so a send before it loads still names both.
    val size = remember { mutableStateOf("1024x1024") }
    val quality = remember { mutableStateOf("medium") }
    // Images requested per task; load() caps it at the capability's maxOutputsPerTask.
    val count = remember { mutableIntStateOf(1) }
    val picking = remember { mutableStateOf(false) }
    val prompt = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // null shows the loading row. load() turns a failure into an empty list, so the screen leaves
    // that state.
    var messages by remember { mutableStateOf<List<AiMessage>?>(null) }
    var templates by remember { mutableStateOf<List<AiTemplate>>(emptyList()) }
    // Id of the task being polled. It is non-null only between a successful submit and the end of
    // polling.
    var task by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Called on entry, after each send and after polling ends. A capability failure is ignored and
    // keeps the previous capability.
    suspend fun load() {
        runCatching { c.api.aiMessages(conversationId) }
            .onSuccess { messages = it }
            .onFailure { error = it.message; messages = messages ?: emptyList() }
        runCatching { c.api.aiCapability() }.onSuccess { cap ->
            capability.value = cap
            // Keeps the chosen options inside what the capability allows. A size or quality
            // missing from its lists falls back to the first entry, and a count of 4 with
            // maxOutputsPerTask 2 becomes 2.
            if (size.value !in cap.sizes) size.value = cap.sizes.first()
            if (quality.value !in cap.qualities) quality.value = cap.qualities.first()
            if (count.intValue > cap.maxOutputsPerTask) count.intValue = cap.maxOutputsPerTask
        }
    }

    // Keyed on conversationId, so a different conversation in the same composable reloads its
    // messages, capability and templates.
    LaunchedEffect(conversationId) {
        load()
        templates = c.api.aiTemplates()
    }
    // Polls the submitted task; the messages are read again each round, so the pending reply fills in.
    LaunchedEffect(task) {
        // With no task there is nothing to poll, and the effect ends at once.
        val id = task ?: return@LaunchedEffect
        while (true) {
            delay(1500)
            // A failed status request is treated as pending, so polling simply continues on the
            // next round.
            val (status, message) = runCatching { c.api.aiTaskStatus(id) }.getOrElse { "pending" to null }
            // Only pending and generating keep the loop going; any other status ends it.
            if (status == "pending" || status == "generating") {
                runCatching { c.api.aiMessages(conversationId) }.onSuccess { messages = it }
                continue
            }
            // success and completed end quietly. Any other status shows the server's message, or
            // 生成失败 when there is none.
            if (status != "success" && status != "completed") error = message ?: "生成失败"
            break
        }
        // Cleared last: a new key cancels this effect.
        load()
        task = null
    }

    // Submits the trimmed prompt, reference ids, count, size and quality. The model comes from the
    // capability, or is gpt-image-2 before the capability has loaded.
    fun send() {
        val cap = capability.value
        // Set before launching, so sending is true from the click on. It is reset after the
        // request whatever the outcome.
        sending.value = true
        scope.launch {
            runCatching {
                c.api.aiGenerate(
                    conversationId, prompt.value.trim(), inputs.map { it.id },
                    cap?.model ?: "gpt-image-2", count.intValue, size.value, quality.value,
                )
            }.onSuccess {
                // Prompt and inputs are cleared only on success, so a failed send keeps what the
                // user typed and picked.
                prompt.value = ""
                inputs.clear()
                // Setting task starts the polling effect for the new id.
                task = it
            }.onFailure { error = it.message }
            sending.value = false
            // Reloading here picks up the new message and a fresh capability before the first poll
            // round.
            load()
        }
    }

    SubScreen("AI 生图", onBack = { navController.popBackStack() }) {
        Column(Modifier.fillMaxSize().imePadding()) {
            // The quota line appears once the capability has loaded, and an unusable capability is
            // shown in the error colour.
            capability.value?.let { cap ->
                Text(
                    if (cap.usable) "今日剩余 ${cap.remaining} / ${cap.dailyLimit} 张" else "AI 生图暂不可用",
                    Modifier.padding(horizontal = 16.dp),
                    color = if (cap.usable) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // weight(1f) gives the message list whatever space the quota line, template chips and
            // input bar leave.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val list = messages
                if (list == null) item { Text("加载中...", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                else if (list.isEmpty()) item { Text("描述想要的画面，也可以添加云端图片作参考。", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                else items(list, key = { it.id }) { AiMessageBubble(it) }
            }
            // Template chips show only while the prompt is blank. Tapping one fills the prompt,
            // which hides the row.
            if (prompt.value.isBlank() && templates.isNotEmpty()) {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    templates.forEach { t -> SuggestionChip(onClick = { prompt.value = t.prompt }, label = { Text(t.name) }) }
                }
            }
            HorizontalDivider()
            // The holders are passed themselves rather than their values, so AiChatContent works
            // on the same state; ::send is its submit action.
            AiChatContent(inputs, capability, showOptions, size, quality, count, picking, prompt, sending, ::send)
        }
    }
    if (picking.value) {
        // Before the capability loads, the picker allows 4 images.
        val limit = capability.value?.maxInputImages ?: 4
        ImagePickerDialog("选择参考图（最多 $limit 张）", limit, { picking.value = false }, { picked ->
            picking.value = false
            // A pick replaces the earlier selection instead of adding to it, and take(limit) drops
            // any excess.
            inputs.clear()
            inputs.addAll(picked.take(limit))
        })
    }
    ErrorDialog(error) { error = null }
}

/** 一条消息：用户的提示词（及参考图）靠右；AI 的回复逐张显示结果图、生成中或失败原因。 */
@Composable
private fun AiMessageBubble(message: AiMessage) {
    val c = LocalContainer.current
    // User messages align to the end on primaryContainer; replies align to the start on
    // surfaceVariant.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.isUser) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            color = if (message.isUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            shape = RoundedCornerShape(12.dp),
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reference images are drawn as 56dp cropped thumbnails, with their URLs built
                // through mediaUrl.
                if (message.images.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        message.images.forEach {
                            AsyncImage(c.api.mediaUrl(it), "参考图", Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
                        }
                    }
                }
                if (message.content.isNotBlank()) Text(message.content)
                // Each generated entry is in one of three states: pending, finished with a button
                // that copies its URL, or failed with its reason or 未知原因.
                message.generated.forEach { image ->
                    when {
                        image.isPending -> Text("生成中...", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        image.url != null -> {
                            AsyncImage(c.api.mediaUrl(image.url), "生成结果", Modifier.size(220.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Fit)
                            TextButton(onClick = { c.toast.copy(image.url, "已复制图片链接") }) { Text(image.url, maxLines = 1) }
                        }
                        else -> Text("生成失败：${image.errorMessage ?: "未知原因"}", color = MaterialTheme.colorScheme.error)
                    }
                }
                // A reply that has no generated entries yet but is still pending gets one
                // placeholder, so it does not show as an empty bubble.
                if (!message.isUser && message.generated.isEmpty() && message.isPending) {
                    Text("生成中...", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
