/*
 * Builds the upload tab: it collects files from the photo picker, document picker, camera or
 * clipboard, stages them, and hands them to the shared upload queue with the currently selected
 * directory and random-path setting. Picker and clipboard results go through stageUris, which
 * copies content on the IO dispatcher and then calls enqueue. The camera and clipboard paths call
 * enqueue directly once their single staged file exists. Clipboard text made only of http(s) links
 * opens the URL sheet, which queues remote uploads through enqueueRemote. Queue items come from a
 * flow and are drawn by UploadItemRow, whose buttons call retry, remove, cancel, copy or navigate
 * to the detail screen.
 */
package cn.welrolio.lingsi.feature.upload

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.links.LinkFormatter
import cn.welrolio.lingsi.core.model.DirectoryName
import cn.welrolio.lingsi.core.model.DisplayFormat
import cn.welrolio.lingsi.core.model.Notice
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.directories
import cn.welrolio.lingsi.core.network.notices
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.feature.notices.noticeColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadScreen(nav: NavController) {
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session by c.session.state.collectAsStateWithLifecycle()
    val uploadItems by c.uploads.items.collectAsStateWithLifecycle()
    val directory by c.settings.uploadDirectory.flow.collectAsStateWithLifecycle()
    val randomPath by c.settings.randomPath.flow.collectAsStateWithLifecycle()
    val privacyAccepted by c.settings.privacyAccepted.flow.collectAsStateWithLifecycle()
    val pendingLinks by c.pendingLinkUpload.collectAsStateWithLifecycle()
    // Starts with only the default directory so the menu has an entry before the network list
    // arrives or if fetching it fails.
    var directoryOptions by remember { mutableStateOf(listOf(DirectoryName.DEFAULT)) }
    var notice by remember { mutableStateOf<Notice?>(null) }
    // Number of URIs currently being copied; any value above zero shows the progress row below the
    // card.
    var importing by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // Saved with the activity, so a photo taken while the activity is recreated still finds its file.
    var cameraTarget by rememberSaveable { mutableStateOf<StagedFile?>(null) }
    // Kept as a MutableState object, not only a delegate, so UploadScreenContent can open the link
    // sheet by writing the same state this screen reads.
    val linkSheet = remember { mutableStateOf<String?>(null) }
    var linkSheetText by linkSheet

    // Reruns whenever the session generation changes or privacy acceptance flips, so the list
    // follows login changes. A failed request keeps the previous options. If the saved directory
    // is missing from a fresh list, the setting falls back to the list's first entry.
    LaunchedEffect(session.generation, privacyAccepted) {
        if (!privacyAccepted) return@LaunchedEffect
        runCatching { c.api.directories().directories }.onSuccess {
            directoryOptions = it
            if (!it.contains(directory)) c.settings.uploadDirectory.set(it.first())
        }
    }
    LaunchedEffect(privacyAccepted) {
        if (privacyAccepted) {
            // A failed request or an empty notice list both leave notice null, which hides the
            // notice card.
            notice = runCatching { c.api.notices().firstOrNull() }.getOrNull()
        }
    }
    // One-shot handoff: pending link text is copied into the sheet state and the shared value is
    // cleared, so the sheet does not reopen when this screen is composed again.
    LaunchedEffect(pendingLinks) {
        pendingLinks?.let {
            linkSheetText = it
            c.pendingLinkUpload.value = null
        }
    }

    // The result is ignored, so uploads never wait on the permission answer.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    // Reads directory and randomPath when called, so files go to the directory selected at enqueue
    // time, not the one selected when picking began.
    fun enqueue(files: List<StagedFile>) {
        if (files.isEmpty()) return
        // From API 33, notifications need a runtime grant. The request is launched on every
        // enqueue while it is still not granted, and queuing continues in the same call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        c.uploads.enqueue(files, directory, randomPath)
    }
    fun stageUris(uris: List<Uri>, prefix: String) {
        if (uris.isEmpty()) return
        // Set before the coroutine starts, so the progress row appears while the copy is still
        // running.
        importing = uris.size
        scope.launch {
            val staged = withContext(Dispatchers.IO) { stageUrisToFiles(uris, context, prefix) }
            importing = 0
            enqueue(staged)
            // Failures are counted, not named. For example, 5 URIs with 3 staged gives the message
            // that 2 files failed to read.
            if (staged.size < uris.size) error = "有 ${uris.size - staged.size} 个文件读取失败"
        }
    }
    // The system picker caps a single selection at 20 items.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(20)
    ) { stageUris(it, "image") }
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { stageUris(it, "file") }
    val camera = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { saved ->
        val target = cameraTarget ?: return@rememberLauncherForActivityResult
        cameraTarget = null
        // A zero-length file counts as no photo even when the camera reports success, and the
        // staged file is discarded.
        if (saved && target.file.length() > 0) enqueue(listOf(target)) else UploadStaging.discard(target.file)
    }
    fun openCamera() {
        // The file is reserved and remembered before launching, because the camera writes into it
        // through the content URI and the result callback only gets a boolean.
        val target = UploadStaging.reserve(context, UploadStaging.timestampedName("camera", "jpg"))
        cameraTarget = target
        // The authority string has to match a FileProvider declared for this package with the
        // ".files" suffix; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", target.file)
        // launch throws when no activity handles the capture intent. The pending target is dropped
        // and an error is shown instead.
        runCatching { camera.launch(uri) }.onFailure {
            cameraTarget = null
            error = "没有找到可用的相机应用"
        }
    }
    fun pasteFromClipboard() {
        scope.launch {
            when (val content = readClipboard(context)) {
                is ClipContent.Uris -> stageUris(content.uris, "paste")
                is ClipContent.Text -> {
                    val tokens = content.text.split(Regex("\\s+")).filter { it.isNotEmpty() }
                    if (tokens.isNotEmpty() && tokens.all {
                            it.startsWith("http://") || it.startsWith("https://")
                        }) {
                        // The sheet gets the original text with its separators, not the token
                        // list.
                        linkSheetText = content.text
                    } else {
                        val file = withContext(Dispatchers.IO) {
                            stageClipboardItem(context, content)
                        }
                        enqueue(listOf(file))
                    }
                }
                null -> c.toast.show("剪贴板中没有可上传的内容")
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("灵思相册") })
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The notice card, when present, comes first in the list.
            notice?.let { item { NoticeItem(it, nav) } }
            if (!session.isLoggedIn) item { LoginPrompt(c) }
            item {
                Card {
                    Column(Modifier.padding(16.dp)) {
                        // UploadScreenContent returns a composable function that is invoked
                        // immediately. Values are passed as State wrappers so it reads the latest
                        // directory, options and session on each recomposition.
                        UploadScreenContent(
                            c, rememberUpdatedState(directory), rememberUpdatedState(randomPath),
                            rememberUpdatedState(directoryOptions), photoPicker, filePicker, linkSheet,
                            rememberUpdatedState(session), ::openCamera, ::pasteFromClipboard,
                        )()
                    }
                }
            }
            if (importing > 0) item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    // Shows the URI count taken when the import started, not a live count of
                    // finished copies.
                    Text("正在读取 ${importing} 个文件…")
                }
            }
            if (uploadItems.isNotEmpty()) item {
                Column {
                    uploadItems.forEach { item ->
                        UploadItemRow(item) { record ->
                            nav.navigate(Routes.detail(record)) {
                                launchSingleTop = true
                                restoreState = true
                                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                            }
                        }
                        HorizontalDivider()
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Only finished entries are cleared; the queue decides which statuses
                        // count as finished.
                        TextButton(onClick = { c.uploads.clearFinished() }) { Text("清除已完成") }
                    }
                }
            }
        }
    }
    // The sheet stays composed while linkSheetText is non-null, so dismissing or confirming it
    // means setting that value back to null.
    linkSheetText?.let { initial ->
        val profile = session.profile
        // A missing profile, for example when logged out, counts as AI fetching not allowed.
        val aiAvailable = profile?.enableAiUrlFetch == true
        UrlUploadSheet(
            initialText = initial,
            directory = directory,
            aiAllowed = aiAvailable,
            onDismiss = { linkSheetText = null },
        ) { urls, mode ->
            c.uploads.enqueueRemote(urls, directory, randomPath, mode)
            linkSheetText = null
        }
    }
    // The dismiss callback resets error to null.
    ErrorDialog(error, { error = null })
}

@Composable
internal fun SourceButton(
    title: String,
    icon: ImageVector,
    modifier: Modifier,
    prominent: Boolean = false,
    onClick: () -> Unit,
) {
    // Both branches use the same content; prominent only switches between a filled and a tonal
    // button.
    if (prominent) {
        Button(onClick = onClick, modifier = modifier) {
            ButtonContent(title, icon)
        }
    } else {
        FilledTonalButton(onClick = onClick, modifier = modifier) {
            ButtonContent(title, icon)
        }
    }
}

@Composable
private fun ButtonContent(title: String, icon: ImageVector) {
    // The icon has no content description, so the title text alone describes the button to
    // accessibility services.
    Icon(icon, null, Modifier.size(ButtonDefaults.IconSize))
    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
    Text(title)
}

/**
 * Generic directory picker: the selected value and callback are owned by the caller, and only the
 * open state lives here.
 */
@Composable
fun DirectoryMenu(
    selected: String,
    options: List<String>,
    includeAll: Boolean = false,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Row {
        TextButton(onClick = { expanded = true }) {
            Icon(Icons.Outlined.Folder, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(DirectoryName.display(selected), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            (if (includeAll) listOf(DirectoryName.ALL) + options else options).forEach { name ->
                DropdownMenuItem(
                    text = { Text(if (name == DirectoryName.ALL) "全部记录" else DirectoryName.display(name)) },
                    onClick = {
                        expanded = false
                        onSelect(name)
                    },
                )
            }
        }
    }
}

@Composable
private fun UploadItemRow(item: UploadQueue.Item, onOpen: (UploadRecord) -> Unit) {
    val c = LocalContainer.current
    val status = item.status
    // The row has three parts: a fixed-width status slot, a weighted text column that takes the
    // remaining width, and trailing actions chosen by status.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        StatusIconSlot {
            when (status) {
                UploadQueue.Status.Waiting -> Icon(Icons.Outlined.Schedule, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                is UploadQueue.Status.Uploading -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                is UploadQueue.Status.Done -> Icon(Icons.Outlined.CheckCircle, null, tint = Color(0xFF34C759))
                is UploadQueue.Status.Failed -> Icon(Icons.Outlined.ErrorOutline, null, tint = MaterialTheme.colorScheme.error)
            }
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            when (status) {
                UploadQueue.Status.Waiting -> Text("等待上传", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                is UploadQueue.Status.Uploading -> {
                    // The progress is used both as the bar fraction and, scaled by 100, as the
                    // percent label.
                    LinearProgressIndicator(progress = { status.progress }, modifier = Modifier.fillMaxWidth())
                    // toInt truncates, so a progress of 0.456 shows as 45%.
                    Text("${(status.progress * 100).toInt()}%", style = MaterialTheme.typography.labelSmall)
                }
                is UploadQueue.Status.Done -> {
                    Text(
                        status.record.url,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The storage line appears only when the record has a storage value. The
                    // expiry suffix is added only when expireTime is also present, and is
                    // otherwise an empty string.
                    status.record.storage?.let {
                        val expiry = status.record.expireTime?.let { value -> " · 到期：${DisplayFormat.expiry(value)}" }.orEmpty()
                        Text(
                            "保存周期：${it.label}$expiry",
                            color = MaterialTheme.colorScheme.primary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                is UploadQueue.Status.Failed -> {
                    Text(status.message, color = MaterialTheme.colorScheme.error, maxLines = 3, style = MaterialTheme.typography.bodySmall)
                    // The trace ID is shown next to the error message so a failure can be matched
                    // against the item.
                    Text("追踪 ID：${item.traceId}", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        when (status) {
            is UploadQueue.Status.Done -> Row {
                // The copied text follows the copy-format setting, which may combine the URL and
                // file name, rather than always being the bare URL.
                IconButton(onClick = { c.toast.copy(LinkFormatter.format(c.settings.copyFormat, status.record.url, status.record.fileName), "链接已复制") }) {
                    Icon(Icons.Outlined.ContentCopy, null)
                }
                IconButton(onClick = { onOpen(status.record) }) { Icon(Icons.Outlined.OpenInNew, null) }
            }
            is UploadQueue.Status.Failed -> Row {
                IconButton(onClick = { c.uploads.retry(item.id) }) { Icon(Icons.Outlined.Refresh, null) }
                IconButton(onClick = { c.uploads.remove(item.id) }) { Icon(Icons.Outlined.Close, null) }
            }
            else -> IconButton(onClick = { c.uploads.cancel(item.id) }) { Icon(Icons.Outlined.Close, null) }
        }
    }
}

@Composable
private fun StatusIconSlot(content: @Composable () -> Unit) {
    // A fixed 28dp box keeps the text column aligned whether the slot holds a 24dp icon or a 20dp
    // spinner.
    Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
        content()
    }
}

private fun readClipboard(context: Context): ClipContent? {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // An empty clipboard gives null, which the paste path reports with a toast.
    val clip = clipboard.primaryClip ?: return null
    // If any clip item carries a URI, the text of all items is ignored.
    val uris = (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
    if (uris.isNotEmpty()) return ClipContent.Uris(uris)
    // Text from several items is joined with newlines and trimmed; all-blank text gives null
    // rather than an empty Text.
    val text = (0 until clip.itemCount)
        .mapNotNull { clip.getItemAt(it).coerceToText(context)?.toString() }
        .joinToString("\n")
        .trim()
    return text.takeIf { it.isNotEmpty() }?.let(ClipContent::Text)
}

/** 逐个暂存；读取失败的 Uri 被跳过，由调用方按数量报告。 */
private fun stageUrisToFiles(uris: List<Uri>, context: Context, prefix: String): List<StagedFile> =
    uris.mapNotNull { runCatching { UploadStaging.stage(context, it, prefix) }.getOrNull() }

/** 剪贴板里不全是链接的文本存为 .txt 上传。 */
private fun stageClipboardItem(context: Context, content: ClipContent.Text): StagedFile =
    UploadStaging.stage(context, content.text.toByteArray(Charsets.UTF_8), UploadStaging.timestampedName("paste", "txt"))

/** 首条公告；点开公告页。 */
@Composable
private fun NoticeItem(notice: Notice, nav: NavController) {
    // Tapping anywhere on the card opens the full notice list, not this notice alone.
    Card(Modifier.fillMaxWidth().clickable { nav.navigate(Routes.NOTICES) }) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Info, null, tint = noticeColor(notice.level))
            Spacer(Modifier.width(8.dp))
            Column {
                Text(notice.title, style = MaterialTheme.typography.titleSmall)
                // The body is clipped to two lines because the card is a preview.
                Text(notice.content, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** 未登录时的登录入口。 */
@Composable
private fun LoginPrompt(c: AppContainer) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text takes the remaining width so the login button stays at the end of the row.
            Text("登录后上传的文件会保存到你的账号", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = { c.session.requestLogin() }) { Text("登录") }
        }
    }
}
