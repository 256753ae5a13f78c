/*
 * Builds the detail screen for one upload record: a preview, link rows, actions, a delete entry
 * and the dialogs they open. `FileDetailScreen` keeps its state in remembered `MutableState`
 * holders and passes the holders themselves to the row items, so rows and async work read current
 * values and write back into the same state. Record edits go through `applyRecord`, which updates
 * local state and then publishes a `FileChange.Updated` on the container. In-place re-upload
 * follows a fixed order: `startReupload` checks login, fetches the policy and sets the allowed
 * extensions, then opens the picker, whose callback runs the upload. `runWork` wraps suspend work
 * with a busy flag and error reporting, and `Preview`, `LinkRow`, `ActionRow` and `VipRow` are the
 * building blocks the rows use.
 */
package cn.welrolio.lingsi.feature.detail

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.FileChange
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.links.LinkFormatter
import cn.welrolio.lingsi.core.links.LinkVariant
import cn.welrolio.lingsi.core.model.ShortLink
import cn.welrolio.lingsi.core.model.StorageType
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.reuploadPolicy
import cn.welrolio.lingsi.core.ui.ConfirmDialog
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.LoadingOverlay
import cn.welrolio.lingsi.core.ui.fileIcon
import cn.welrolio.lingsi.core.ui.openInBrowser
import cn.welrolio.lingsi.core.ui.shareText
import cn.welrolio.lingsi.feature.links.CreateEncryptedLinkDialog
import cn.welrolio.lingsi.feature.tools.AiEditDialog
import coil.compose.SubcomposeAsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 文件详情：预览、各类链接、文件操作与永久删除。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileDetailScreen(initial: UploadRecord, nav: NavController) {
    val container = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The holder is kept alongside the delegated `session` so it can be passed to items and read
    // at call time, while `session` is read directly during composition here.
    val sessionState = container.session.state.collectAsStateWithLifecycle()
    val session by sessionState

    // `remember` has no key, so `initial` is read only once. Later updates come from
    // `applyRecord`, not from a new `initial`.
    // The holders themselves are handed to the row items below (preview, info, actions, delete),
    // which read and write them directly.
    val recordState = remember { mutableStateOf(initial) }
    var record by recordState
    val dialogState = remember { mutableStateOf<DetailDialog?>(null) }
    var dialog by dialogState
    // These four are handed out only as values plus setter lambdas, so no holder object is kept
    // for them.
    var shortLink by remember { mutableStateOf<ShortLink?>(null) }
    var shortLinkLoading by remember { mutableStateOf(false) }
    var updatingStats by remember { mutableStateOf(false) }
    var showThumbnails by remember { mutableStateOf(false) }
    val viewerState = remember { mutableStateOf(false) }
    var viewer by viewerState
    val deleteConfirmState = remember { mutableStateOf<Int?>(null) }   // 关联的售卖链接数；null 时不显示删除确认
    var deleteConfirm by deleteConfirmState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // 原位覆盖上传的进度(0..1);非 null 时等待遮罩显示百分比。
    val reuploadProgressState = remember { mutableStateOf<Float?>(null) }
    val reuploadProgress by reuploadProgressState
    // 原位覆盖后递增,用作链接 `_v` 查询参数,强制图片预览刷新为新内容。
    val previewTickState = remember { mutableIntStateOf(0) }
    val previewTick by previewTickState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val reuploadExtensionsState = remember { mutableStateOf<List<String>>(emptyList()) }

    // The result callback is empty, so the grant outcome is not acted on here; the launcher is
    // only handed to the actions item.
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // 随机路径用 1080 缩略图预览；`_v` 大于 0 时追加，用于绕过图片缓存。
    val previewUrl = remember(record.url, previewTick) {
        var value = if (LinkFormatter.isRandomPath(record.url)) {
            LinkFormatter.thumbnail(record.url, 1080)
        } else {
            record.url
        }
        if (previewTick > 0) value = LinkFormatter.appendQuery(value, "_v=$previewTick")
        value
    }
    // The picker returns null when the user backs out without choosing a file, so nothing is
    // uploaded. The upload reads `record` and `reuploadExtensions` through their holders, so it
    // sees their values at call time rather than at composition.
    val reuploadPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // `rememberCoroutineScope` ties the upload to this screen's composition, so leaving the
        // screen cancels it.
        scope.launch {
            reuploadPickedFile(context, uri, errorState, reuploadExtensionsState, reuploadProgressState, container, recordState, previewTickState)
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(record.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            },
            actions = {
                IconButton(onClick = { shareText(context, record.url) }) {
                    Icon(Icons.Default.Share, contentDescription = "分享")
                }
            },
        )

        // `weight(1f)` gives the list the height left under the top bar, so the loading overlay
        // inside this Box covers the list but not the app bar.
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize()) {
                item { with(FileDetailScreenPreviewItem(previewUrl, recordState, viewerState)) { Content() } }
                item { HorizontalDivider() }
                item { with(FileDetailScreenInfoItem(recordState)) { Content() } }
                item { HorizontalDivider() }
                // Keys come from each variant's `id`, and LazyColumn requires keys to be unique
                // across all items in the list.
                items(LinkVariant.variants(record, session.httpLinkConfig), key = { it.id }) { variant ->
                    LinkRow(variant.title, variant.value)
                }

                // The toggle row appears only when there is at least one thumbnail;
                // `showThumbnails` then adds the rows. Their ids share the key space with the link
                // variants above, so the two sets must not collide.
                val thumbnails = LinkVariant.thumbnails(record)
                if (thumbnails.isNotEmpty()) {
                    item {
                        ActionRow(
                            title = "缩略图链接",
                            icon = Icons.AutoMirrored.Filled.List,
                            onClick = { showThumbnails = !showThumbnails },
                        )
                    }
                    if (showThumbnails) {
                        items(thumbnails, key = { it.id }) { LinkRow(it.title, it.value) }
                    }
                }

                item {
                    // Receives snapshot values read at composition plus setters, so it recomposes
                    // when any of those values change.
                    fileDetailLinkItem(
                        record, shortLink, session, shortLinkLoading, updatingStats, nav, scope, container,
                        setShortLink = { shortLink = it }, setError = { error = it },
                        setLinking = { shortLinkLoading = it }, setUpdatingStats = { updatingStats = it },
                    )
                }
                item { HorizontalDivider() }
                // The item's `content` lambda is passed directly rather than wrapped in another
                // lambda.
                item(content = FileDetailActionsItem(
                    storagePermission, scope, context, container, reuploadPicker, dialogState, recordState,
                    busyState, errorState, reuploadExtensionsState, sessionState,
                ).content)
                item { FileDetailItemContent(nav, sessionState, dialogState, recordState) }
                // `this` is the LazyItemScope of this item.
                item { DeleteItem(this, scope, sessionState, container, recordState, deleteConfirmState, busyState, errorState) }
                item { Spacer(Modifier.height(24.dp)) }
            }

            // The overlay shows while `busy` or while a re-upload progress value exists; the label
            // appears only for progress. For example, progress 0.456 gives "正在覆盖上传 45%" because
            // `toInt` truncates.
            LoadingOverlay(
                busy || reuploadProgress != null,
                label = reuploadProgress?.let { "正在覆盖上传 ${(it * 100).toInt()}%" },
            )
        }
    }

    // Every branch dismisses by setting `dialog` back to null. MOVE, REMARK, EXPIRE, DOMAIN and
    // PERMANENT send their result through `applyRecord`; TEXT, ENCRYPTED and AI_EDIT have no
    // result callback, so they change nothing on `record` here.
    when (dialog) {
        null -> Unit
        DetailDialog.QR -> QrDialog(text = record.url, title = record.displayName) { dialog = null }
        DetailDialog.MOVE -> MoveDialog(record, onDismiss = { dialog = null }) { applyRecord(container, { record = it }, it) }
        DetailDialog.REMARK -> RemarkDialog(record, onDismiss = { dialog = null }) { applyRecord(container, { record = it }, it) }
        DetailDialog.EXPIRE -> ExpireDialog(record, onDismiss = { dialog = null }) { applyRecord(container, { record = it }, it) }
        DetailDialog.DOMAIN -> DomainDialog(record, onDismiss = { dialog = null }) { applyRecord(container, { record = it }, it) }
        DetailDialog.TEXT -> TextEditorDialog(record, onDismiss = { dialog = null })
        DetailDialog.ENCRYPTED -> CreateEncryptedLinkDialog(record, onDismiss = { dialog = null })
        DetailDialog.AI_EDIT -> AiEditDialog(record, nav, onDismiss = { dialog = null })
        // The summary is merged into the current record with `copy`, keeping every other field as
        // it is.
        DetailDialog.PERMANENT -> PermanentSaveDialog(record, onDismiss = { dialog = null }) { summary ->
            applyRecord(container, { record = it }, record.copy(permanentSave = summary))
        }
    }

    // With 3 sale links the message starts with the sale-link warning followed by the
    // irreversibility sentence; with 0 only the second sentence is shown.
    deleteConfirm?.let { saleLinks ->
        val message = buildString {
            if (saleLinks > 0) {
                append("此文件关联 ")
                append(saleLinks)
                append(" 个售卖链接，删除后买家将无法访问。")
            }
            append("删除后链接立即失效，且无法恢复。")
        }
        ConfirmDialog(
            title = "永久删除这个文件？",
            message = message,
            confirmText = "永久删除",
            onConfirm = {
                runWork(scope, { busy = it }, { error = it }) { deleteRecord(container, nav, recordState) }
            },
            onDismiss = { deleteConfirm = null },
        )
    }

    // The viewer loads `record.url`, the full original, not the 1080 thumbnail or cache-busted
    // `previewUrl` used by the inline preview.
    if (viewer) {
        ImageViewerDialog(url = record.url, onDismiss = { viewer = false })
    }

    // Composed on every pass with the current `error`; dismissing clears it to null.
    ErrorDialog(message = error, onDismiss = { error = null })
}

/**
 * Fetches the re-upload policy, decides which extensions the chosen file may have, then opens the
 * document picker. It does nothing when `requireLogin` returns false. The policy request runs
 * inside `runWork`, so `working` is set while it is in flight and any failure goes to `error`.
 */
internal fun startReupload(
    container: AppContainer,
    reuploadPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    record: MutableState<UploadRecord>,
    reuploadExtensions: MutableState<List<String>>,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    if (!container.session.requireLogin()) return
    runWork(scope, working, error) {
        val policy = container.api.reuploadPolicy()
        if (record.value.storage == StorageType.TEMPORARY && !policy.temporaryAllowed) {
            // Thrown inside the work, so the message reaches the error dialog and the picker
            // never opens.
            throw IllegalStateException("临时文件不支持覆盖上传")
        }
        // With `sameExtensionRequired` and an extension of "png", only "png" is allowed. If the
        // record has an empty extension, the policy's own `allowedExtensions` apply even when the
        // same extension is required.
        reuploadExtensions.value = if (policy.sameExtensionRequired && record.value.fileExtension.isNotEmpty()) {
            listOf(record.value.fileExtension)
        } else {
            policy.allowedExtensions
        }
        // The picker accepts any type. The allowed list is checked by `reuploadPickedFile` once a file
        // is chosen. `launch` returns immediately, so `busy` clears here, and upload progress is
        // shown through `reuploadProgress` instead.
        reuploadPicker.launch(arrayOf("*/*"))
    }
}

/**
 * Sets the local record first so the screen shows the change immediately, then publishes
 * `FileChange.Updated` through the container with the same record.
 */
internal fun applyRecord(
    container: AppContainer,
    set: (UploadRecord) -> Unit,
    updated: UploadRecord,
) {
    set(updated)
    container.publish(FileChange.Updated(updated))
}

/** [runWork] with the screen's state holders, as the row items call it. */
internal fun runWork(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) = runWork(scope, { working.value = it }, { error.value = it }, block)

/** 在 `busy` 状态下运行 `block`;失败时把异常信息交给 `setError`,结束后复位 `busy`。 */
private fun runWork(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    block: suspend () -> Unit,
) {
    // The busy flag is set synchronously before launching, so the overlay appears at once. The
    // reset after `runCatching` runs whether `block` succeeds or throws.
    setBusy(true)
    scope.launch {
        // Only the exception message is kept; an exception with a null message passes null to
        // `setError`.
        runCatching { block() }.onFailure { setError(it.message) }
        setBusy(false)
    }
}

/**
 * Chooses among three layouts. A non-violating image shows an async image that opens the viewer on
 * tap. Video or audio shows a player. Everything else, including an image marked as a violation,
 * shows a type icon and, unless it is a violation, a button to open the URL in a browser.
 */
@Composable
internal fun Preview(record: UploadRecord, previewUrl: String, onOpen: () -> Unit) {
    val context = LocalContext.current
    when {
        // Images load `previewUrl`, so they pick up the thumbnail and the `_v` cache-buster; the
        // media player below uses `record.url` directly.
        record.kind == UploadRecord.Kind.IMAGE && !record.isViolation -> {
            SubcomposeAsyncImage(
                model = previewUrl,
                contentDescription = record.displayName,
                contentScale = ContentScale.Fit,
                loading = {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Shown in place of the image until loading completes.
                        CircularProgressIndicator()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 200.dp, max = 360.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(onClick = onOpen),
            )
        }
        record.kind == UploadRecord.Kind.VIDEO || record.kind == UploadRecord.Kind.AUDIO -> {
            MediaPlayer(
                url = record.url,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (record.kind == UploadRecord.Kind.AUDIO) 90.dp else 240.dp),
            )
        }
        else -> Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                fileIcon(record),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // A violating record gets the icon only, with no way to open its URL from here.
            if (!record.isViolation) {
                OutlinedButton(onClick = { openInBrowser(context, record.url) }) { Text("直接访问") }
            }
        }
    }
}

/** 含短标题和完整链接的行;点击复制链接,长按分享。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LinkRow(title: String, value: String) {
    val container = LocalContainer.current
    val context = LocalContext.current
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(value, maxLines = 2, overflow = TextOverflow.Ellipsis, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) },
        trailingContent = { Icon(Icons.Default.Share, contentDescription = null) },
        modifier = Modifier.combinedClickable(
            onClick = { container.toast.copy(value, "已复制$title") },
            onLongClick = { shareText(context, value) },
        ),
    )
}

/** 带图标的操作行;`loading` 时显示进度圈,否则可在末尾显示 `trailing` 文本。 */
@Composable
fun ActionRow(
    title: String,
    icon: ImageVector,
    loading: Boolean = false,
    enabled: Boolean = true,
    trailing: String? = null,
    onClick: () -> Unit,
) {
    // Clicks are disabled when `enabled` is false or while `loading`; only `enabled` greys the
    // title and icon with the outline color, so a loading row keeps its normal colors.
    ListItem(
        headlineContent = { Text(title, color = if (enabled) Color.Unspecified else MaterialTheme.colorScheme.outline) },
        modifier = Modifier.clickable(enabled = enabled && !loading, onClick = onClick),
        leadingContent = {
            Icon(
                icon,
                contentDescription = null,
                tint = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
            )
        },
        trailingContent = {
            when {
                // Loading takes precedence: the trailing text is hidden while the spinner shows.
                loading -> CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                trailing != null -> Text(trailing, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}

/** 会员功能行:会员点击执行 `onClick`;否则显示"开通会员"并执行 `onUpgrade`。 */
@Composable
internal fun VipRow(
    title: String,
    icon: ImageVector,
    isVip: Boolean,
    onUpgrade: () -> Unit,
    onClick: () -> Unit,
) {
    // A non-member row stays enabled, so its click is routed to `onUpgrade` instead of being
    // blocked, and it shows the upgrade label as trailing text.
    ActionRow(
        title = title,
        icon = icon,
        trailing = if (isVip) null else "开通会员",
        onClick = if (isVip) onClick else onUpgrade,
    )
}
