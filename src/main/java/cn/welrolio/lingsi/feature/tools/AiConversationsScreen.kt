/*
 * Lists the user's AI image conversations and lets them be created, opened, renamed or deleted.
 * Each change goes through run, which launches the API call, turns a failure into error and then
 * reloads the list, so the screen ends on the server's list either way. Creating a conversation
 * stores its id in opening, and an effect keyed on opening navigates to that chat. The rename and
 * delete dialogs are driven by the renaming and deleting holders, which hold the conversation
 * being acted on.
 */
package cn.welrolio.lingsi.feature.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.model.AiCapability
import cn.welrolio.lingsi.core.model.AiConversation
import cn.welrolio.lingsi.core.model.DisplayFormat
import cn.welrolio.lingsi.core.network.aiCapability
import cn.welrolio.lingsi.core.network.aiConversations
import cn.welrolio.lingsi.core.network.createAiConversation
import cn.welrolio.lingsi.core.network.deleteAiConversation
import cn.welrolio.lingsi.core.network.renameAiConversation
import cn.welrolio.lingsi.core.ui.ConfirmDialog
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.SubScreen
import kotlinx.coroutines.launch

/** AI 生图的对话列表：新建（随即打开）、打开、重命名、删除。 */
@Composable
fun AiConversationsScreen(navController: NavController) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    // null until the first load ends; a failed first load becomes an empty list.
    var items by remember { mutableStateOf<List<AiConversation>?>(null) }
    // The conversation whose rename dialog is open. title holds the edited text, prefilled from
    // it.
    var renaming by remember { mutableStateOf<AiConversation?>(null) }
    var title by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf<AiConversation?>(null) }
    // Id of a conversation just created. It is set inside run and consumed by the effect below.
    var opening by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var capability by remember { mutableStateOf<AiCapability?>(null) }

    suspend fun load() {
        runCatching { c.api.aiConversations() }
            .onSuccess { items = it }
            .onFailure { error = it.message; items = items ?: emptyList() }
    }
    // load() runs after the block whether the block succeeded or failed.
    fun run(block: suspend () -> Unit) {
        scope.launch { runCatching { block() }.onFailure { error = it.message }; load() }
    }

    LaunchedEffect(Unit) {
        load()
        // A capability failure leaves it null, which hides the quota line without showing an error
        // dialog.
        capability = runCatching { c.api.aiCapability() }.getOrNull()
    }
    // A created conversation opens from the composition's thread.
    LaunchedEffect(opening) { opening?.let { opening = null; navController.navigate(Routes.aiChat(it)) } }

    // 新对话 creates a conversation and records its id in opening, and run then reloads the list.
    SubScreen("AI 生图", onBack = { navController.popBackStack() }, actions = {
        TextButton(onClick = { run { opening = c.api.createAiConversation().id } }) { Text("新对话") }
    }) {
        capability?.let {
            Text(
                if (it.usable) "今日剩余 ${it.remaining} / ${it.dailyLimit} 张" else "AI 生图暂不可用",
                Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Binding items to list lets the branches use it as non-null.
        when (val list = items) {
            null -> Text("加载中...", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> if (list.isEmpty()) {
                Text("还没有对话，点右上角「新对话」开始生成图片。", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // A conversation without updatedAt gets no supporting line; otherwise
                    // DisplayFormat.dateTime formats it. Tapping a row opens that conversation.
                    items(list, key = { it.id }) { conv ->
                        ListItem(
                            headlineContent = { Text(conv.title) },
                            supportingContent = conv.updatedAt?.let { { Text(DisplayFormat.dateTime(it)) } },
                            trailingContent = {
                                Row {
                                    // Opening the rename dialog copies the current title, so
                                    // editing starts from it.
                                    IconButton(onClick = { renaming = conv; title = conv.title }) { Icon(Icons.Outlined.Edit, "重命名") }
                                    IconButton(onClick = { deleting = conv }) { Icon(Icons.Outlined.Delete, "删除对话") }
                                }
                            },
                            modifier = Modifier.clickable { navController.navigate(Routes.aiChat(conv.id)) },
                        )
                    }
                }
            }
        }
    }
    // Save is enabled only for a non-blank title and sends it trimmed. It closes the dialog before
    // the request, so a failure appears through ErrorDialog.
    renaming?.let { conv ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("重命名对话") },
            text = { OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("对话名称") }) },
            confirmButton = {
                TextButton(enabled = title.isNotBlank(), onClick = {
                    renaming = null
                    run { c.api.renameAiConversation(conv.id, title.trim()) }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("取消") } },
        )
    }
    // onConfirm deletes through run, which reloads the list afterwards; deleting is reset through
    // onDismiss.
    deleting?.let { conv ->
        ConfirmDialog("删除对话", "删除「${conv.title}」及其中的生成记录？", "删除", onConfirm = {
            run { c.api.deleteAiConversation(conv.id) }
        }, onDismiss = { deleting = null })
    }
    // error collects failures from load and run; dismissing the dialog clears it.
    ErrorDialog(error) { error = null }
}
