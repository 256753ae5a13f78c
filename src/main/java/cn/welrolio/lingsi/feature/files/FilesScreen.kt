package cn.welrolio.lingsi.feature.files

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.model.DirectoryName
import cn.welrolio.lingsi.core.model.DisplayFormat
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.ui.ConfirmDialog
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.FileThumbnail
import cn.welrolio.lingsi.core.ui.LoadingOverlay
import cn.welrolio.lingsi.core.ui.ReviewBadge
import cn.welrolio.lingsi.core.ui.TagLabel
import cn.welrolio.lingsi.feature.galleries.CreateGalleryDialog
import cn.welrolio.lingsi.feature.upload.DirectoryMenu
import kotlinx.coroutines.launch

/** 文件标签页：按目录与关键词筛选、分页浏览上传记录；多选后批量删除、移动或交给批量工具。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesScreen(nav: NavController) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    val session by c.session.state.collectAsStateWithLifecycle()
    val completedUploads by c.uploads.completedCount.collectAsStateWithLifecycle()
    val model: FilesViewModel = viewModel { FilesViewModel(c) }
    val state by model.state.collectAsStateWithLifecycle()
    var confirmDelete by remember { mutableStateOf(false) }
    var moving by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var galleryImages by remember { mutableStateOf<List<String>?>(null) } // 创建图集的图片 URL
    var error by remember { mutableStateOf<String?>(null) }

    // A new session generation reloads everything; a finished upload only reloads the list.
    LaunchedEffect(session.generation, completedUploads) { model.onAppear(session.generation, completedUploads) }
    BackHandler(state.selecting) { model.setSelecting(false) }

    // Runs one batch action on the selection; its message becomes a toast and selection mode ends.
    fun batch(action: suspend (Set<Int>) -> String) {
        val ids = state.selection
        working = true
        scope.launch {
            runCatching { action(ids) }
                .onSuccess { c.toast.show(it); model.setSelecting(false) }
                .onFailure { error = it.message }
            working = false
        }
    }
    fun toTool(compress: Boolean) {
        c.setPendingToolRecords(state.selectedRecords)
        model.setSelecting(false)
        nav.navigate(Routes.batchTool(compress))
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            if (state.selecting) {
                TopAppBar(
                    title = { Text("已选 ${state.selection.size} 项") },
                    navigationIcon = {
                        IconButton(onClick = { model.setSelecting(false) }) { Icon(Icons.Outlined.Close, contentDescription = "退出多选") }
                    },
                    actions = {
                        TextButton(onClick = model::selectAll) { Text("全选") }
                        TextButton(onClick = model::invertSelection) { Text("反选") }
                    },
                )
            } else {
                TopAppBar(
                    title = { Text("文件") },
                    actions = {
                        IconButton(onClick = { model.setSelecting(true) }) { Icon(Icons.Outlined.Checklist, contentDescription = "多选") }
                    },
                )
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                DirectoryMenu(state.directory, state.directories, includeAll = true, onSelect = model::setDirectory)
                Spacer(Modifier.weight(1f))
                Text(
                    "共 ${state.total} 个文件",
                    Modifier.padding(end = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            OutlinedTextField(
                state.keyword, model::setKeyword,
                placeholder = { Text("搜索文件名或备注") },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            )
            PullToRefreshBox(
                isRefreshing = state.isLoading && state.records.isNotEmpty(),
                onRefresh = model::reload,
                modifier = Modifier.weight(1f),
            ) {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(state.records, key = { it.id }) { record ->
                        FileRow(
                            record,
                            showDirectory = DirectoryName.isAll(state.directory),
                            selecting = state.selecting,
                            selected = record.id in state.selection,
                            onClick = {
                                if (state.selecting) model.toggle(record.id) else nav.navigate(Routes.detail(record))
                            },
                            // A long press starts selection mode with this record selected.
                            onLongClick = {
                                if (!state.selecting) model.setSelecting(true)
                                model.toggle(record.id)
                            },
                        )
                        HorizontalDivider()
                    }
                    // Footer: the first load's spinner, the next page (loaded as soon as the footer shows), or the empty text.
                    item {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            when {
                                state.isLoadingMore || (state.isLoading && state.records.isEmpty()) ->
                                    CircularProgressIndicator(Modifier.size(24.dp))
                                state.canLoadMore -> {
                                    LaunchedEffect(state.records.size) { model.loadMore() }
                                    TextButton(onClick = model::loadMore) { Text("加载更多") }
                                }
                                state.hasLoaded && state.records.isEmpty() -> Text(
                                    if (state.keyword.isBlank()) "还没有文件" else "没有找到匹配的文件",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
            if (state.selecting) SelectionBar(
                enabled = state.selection.isNotEmpty() && !working,
                onDelete = { confirmDelete = true },
                onMove = { moving = true },
                onTool = ::toTool,
                // Only the images of the selection go into a gallery; with none the item is disabled.
                onGallery = state.selectedRecords.filter { it.isImage }.map { it.url }.takeIf { it.isNotEmpty() }
                    ?.let { urls -> { galleryImages = urls; model.setSelecting(false) } },
            )
        }
        LoadingOverlay(working)
    }

    if (confirmDelete) {
        ConfirmDialog(
            title = "删除选中的 ${state.selection.size} 个文件？",
            message = "删除后链接立即失效，且无法恢复。",
            confirmText = "永久删除",
            onConfirm = { batch(model::delete) },
            onDismiss = { confirmDelete = false },
        )
    }
    if (moving) {
        AlertDialog(
            onDismissRequest = { moving = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { moving = false }) { Text("取消") } },
            title = { Text("移动到目录") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    state.directories.forEach { dir ->
                        Text(
                            DirectoryName.display(dir),
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    moving = false
                                    batch { ids -> model.move(ids, dir) }
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
            },
        )
    }
    galleryImages?.let { CreateGalleryDialog(it, onDismiss = { galleryImages = null }) }
    ErrorDialog(state.error, model::clearError)
    ErrorDialog(error, { error = null })
}

/** 一条文件记录：缩略图、名称、大小与时间、目录 / 保存周期 / 审核标签；多选时带勾选框。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FileRow(
    record: UploadRecord,
    showDirectory: Boolean,
    selecting: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selecting) Checkbox(checked = selected, onCheckedChange = { onClick() })
        FileThumbnail(record, Modifier.size(56.dp).clip(MaterialTheme.shapes.small), width = 200)
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(record.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            Text(
                listOfNotNull(record.displaySize, record.time?.let(DisplayFormat::dateTime)).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (showDirectory) TagLabel(record.directoryName, MaterialTheme.colorScheme.primary)
                record.storage?.let { TagLabel(it.shortLabel, MaterialTheme.colorScheme.outline) }
                ReviewBadge(record)
            }
        }
    }
}

/** 多选底栏：删除、移动，更多里是批量压缩、格式转换与创建图集（选中有图片时）。 */
@Composable
private fun SelectionBar(
    enabled: Boolean,
    onDelete: () -> Unit,
    onMove: () -> Unit,
    onTool: (compress: Boolean) -> Unit,
    onGallery: (() -> Unit)?,
) {
    var more by remember { mutableStateOf(false) }
    HorizontalDivider()
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
        TextButton(onClick = onDelete, enabled = enabled) { Text("删除", color = if (enabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline) }
        TextButton(onClick = onMove, enabled = enabled) { Text("移动") }
        Box {
            TextButton(onClick = { more = true }, enabled = enabled) { Text("更多") }
            DropdownMenu(expanded = more, onDismissRequest = { more = false }) {
                DropdownMenuItem(text = { Text("批量压缩") }, onClick = { more = false; onTool(true) })
                DropdownMenuItem(text = { Text("格式转换") }, onClick = { more = false; onTool(false) })
                DropdownMenuItem(text = { Text("创建图集") }, onClick = { more = false; onGallery?.invoke() }, enabled = onGallery != null)
            }
        }
    }
}
