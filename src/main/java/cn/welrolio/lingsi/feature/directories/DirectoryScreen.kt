/*
 * Shows a screen that lists directories fetched from the API, lets the user add a directory (using
 * / for nested levels) and delete non-system ones after a confirmation. All state lives in
 * remembered Compose variables: list holds the last fetched DirectoryList, pendingDelete drives
 * ConfirmDialog and error drives ErrorDialog. The first load runs once through LaunchedEffect. Add
 * and delete each launch a coroutine in the screen's scope and, on success, fetch the list again.
 * Tapping a row passes that directory's string to onOpenShare when one is given.
 */
package cn.welrolio.lingsi.feature.directories

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.model.DirectoryList
import cn.welrolio.lingsi.core.model.DirectoryName
import cn.welrolio.lingsi.core.network.addDirectory
import cn.welrolio.lingsi.core.network.deleteDirectory
import cn.welrolio.lingsi.core.network.directories
import cn.welrolio.lingsi.core.ui.ConfirmDialog
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.LocalContainer
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DirectoryScreen(nav: NavController, onOpenShare: ((String) -> Unit)? = null) {
    val c: AppContainer = LocalContainer.current
    val scope = rememberCoroutineScope()
    // Null means not loaded yet and shows the spinner below; if the first load fails, it stays
    // null and the spinner remains behind the error dialog.
    var list by remember { mutableStateOf<DirectoryList?>(null) }
    var newName by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // The directory waiting for delete confirmation; a non-null value shows ConfirmDialog.
    var pendingDelete by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Catches any failure so the effect's coroutine does not crash, and stores the throwable's
    // message in error instead.
    suspend fun load() {
        runCatching { c.api.directories() }.onSuccess { list = it }.onFailure { error = it.message }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // Trims each path segment and drops empty ones, so "a / /b" becomes "a/b"
    val trimmed = newName.split('/').map { it.trim() }.filter { it.isNotEmpty() }.joinToString("/")

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("目录管理") }, navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } })

        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newName,
                onValueChange = { newName = it },
                modifier = Modifier.weight(1f),
                label = { Text("目录名称") },
                supportingText = { Text("用 / 创建多级目录，例如 books/novel") },
                singleLine = true,
            )
            Button(
                onClick = {
                    if (DirectoryName.isSystem(trimmed)) {
                        error = "不能使用系统保留的目录名"
                    } else {
                        // Set before launching so the button is disabled while the request runs,
                        // which blocks duplicate submits.
                        saving = true
                        scope.launch {
                            runCatching { c.api.addDirectory(trimmed) }
                                .onSuccess {
                                    newName = ""
                                    // If the refetch fails, the current list is kept; the add
                                    // still counts as successful and the input is cleared.
                                    list = runCatching { c.api.directories() }.getOrDefault(list)
                                }
                                .onFailure { error = it.message }
                                .also { saving = false }
                        }
                    }
                },
                enabled = trimmed.isNotEmpty() && !saving,
                modifier = Modifier.padding(start = 12.dp),
            ) {
                if (saving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("新增")
            }
        }
        HorizontalDivider()

        // Copied into a local val so the null check smart-casts; a delegated var cannot be
        // smart-cast.
        val v = list
        if (v == null) {
            Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // LazyColumn keys must be unique, so each directory string is expected to appear
                // only once in the list.
                items(v.directories, key = { it }) { d ->
                    val sys = DirectoryName.isSystem(d)
                    ListItem(
                        headlineContent = { Text(DirectoryName.display(d)) },
                        supportingContent = { Text(if (sys) "系统目录 · 不可删除/重命名" else v.counts[d]?.let { "共 ${it.total} 个文件" } ?: "点击查看文件") },
                        leadingContent = { Icon(if (sys) Icons.Filled.Lock else Icons.Filled.Folder, null, tint = if (sys) MaterialTheme.colorScheme.onSurfaceVariant else LocalContentColor.current) },
                        trailingContent = {
                            if (!sys) IconButton(onClick = { pendingDelete = d }) { Icon(Icons.Filled.Delete, "删除目录", tint = MaterialTheme.colorScheme.error) }
                        },
                        modifier = Modifier.clickable { onOpenShare?.invoke(d) },
                    )
                    HorizontalDivider()
                }
            }
        }
    }

    pendingDelete?.let { d ->
        ConfirmDialog(
            "删除目录“${DirectoryName.display(d)}”？",
            "只删除目录本身，目录中的文件请先在文件列表中处理。",
            "删除目录",
            onConfirm = {
                scope.launch {
                    // Uses the same refetch fallback as adding: a failed refetch keeps the
                    // previous list.
                    runCatching { c.api.deleteDirectory(d) }.onSuccess { list = runCatching { c.api.directories() }.getOrDefault(list) }.onFailure { error = it.message }
                }
            },
            onDismiss = { pendingDelete = null },
        )
    }
    // Composed on every pass with the current error; closing it sets error back to null.
    ErrorDialog(error, { error = null })
}
