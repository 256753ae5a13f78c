/*
 * Compose dialogs for acting on one UploadRecord: showing and saving its QR code, moving it to a
 * directory, editing its remark, setting its expiry date and switching its domain, plus a
 * full-screen image viewer and an ExoPlayer-backed media player. The remark and domain dialogs
 * share SavingDialog, which runs a suspend save block, closes on success and shows the failure
 * message inline. The move and expiry dialogs call the API from their own coroutine scope instead.
 * Each editing dialog hands back a changed copy of the record through its callback and keeps only
 * local UI state; network calls go through extension functions on the container's api.
 */
package cn.welrolio.lingsi.feature.detail

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.DirectoryName
import cn.welrolio.lingsi.core.model.HostOption
import cn.welrolio.lingsi.core.model.HostSpeed
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.batchMove
import cn.welrolio.lingsi.core.network.directories
import cn.welrolio.lingsi.core.network.switchDomain
import cn.welrolio.lingsi.core.network.updateExpireTime
import cn.welrolio.lingsi.core.network.updateRemark
import cn.welrolio.lingsi.core.network.uploadHostOptions
import cn.welrolio.lingsi.core.network.uploadHostSpeeds
import cn.welrolio.lingsi.core.ui.HostSpeedNote
import cn.welrolio.lingsi.core.ui.MediaSaver
import cn.welrolio.lingsi.core.ui.QrCode
import coil.compose.AsyncImage
import java.net.URI
import java.util.Calendar
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wraps an AlertDialog around a suspend save block; the confirm click sets saving before
 * launching, so the disabled buttons and the ignored outside-dismiss block a second save or a
 * close while one is running.
 */
@Composable
private fun SavingDialog(
    title: String,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    save: suspend () -> Unit,
    content: @Composable () -> Unit,
) {
    // The scope belongs to this composition, so a save still running when the dialog leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    // Starting a new save does not clear this; the old message stays until the next failure
    // replaces it or a success closes the dialog.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton(onClick = {
                saving = true
                scope.launch { runSavingAction(save, onDismiss, { error = it }, { saving = it }) }
            }, enabled = confirmEnabled && !saving) { SavingConfirmLabel(saving) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { SavingCancelLabel() } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Caller content comes first so the error line always sits under the inputs.
                content()
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}

/**
 * Shows a QR code for text with title as a caption, and saves the bitmap to the gallery on
 * confirm.
 */
@Composable
fun QrDialog(text: String, title: String, onDismiss: () -> Unit) {
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on text, so the QR bitmap is rebuilt only when the encoded text changes, not on every
    // recomposition.
    val bitmap = remember(text) { QrCode.bitmap(text) }
    // The grant result is not used; the save below is launched in the same click without waiting
    // for the permission answer.
    val legacySaveAccess = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (MediaSaver.needsLegacyPermission) legacySaveAccess.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                scope.launch { saveQrBitmap(context, bitmap, c) }
            }) { QrDialogSaveLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { QrDialogCloseLabel() } },
        title = { QrDialogHeading() },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                // The white background with inner padding gives the code a light quiet zone even
                // under a dark theme.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(240.dp).background(Color.White).padding(8.dp),
                )
                // The caption is held to one line and cut with an ellipsis, so a long title cannot
                // push the dialog taller.
                Text(title, modifier = Modifier.padding(top = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}

/**
 * Lists the server's directories and moves the record into the tapped one; a null folder list
 * means it is still loading.
 */
@Composable
fun MoveDialog(record: UploadRecord, onDismiss: () -> Unit, onMoved: (UploadRecord) -> Unit) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    var folders by remember { mutableStateOf<List<String>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the directory list is fetched once each time the dialog enters
    // composition.
    LaunchedEffect(Unit) {
        runCatching { c.api.directories().directories }
            .onSuccess { folders = it }
            .onFailure { error = it.message }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { MoveDialogCloseLabel() } },
        title = { MoveDialogTitle() },
        text = {
            when {
                // A load failure and a failed move from a row both land here and replace the whole
                // list with the message.
                error != null -> Text(error!!, color = MaterialTheme.colorScheme.error)
                folders == null -> CircularProgressIndicator()
                else -> LazyColumn {
                    items(folders!!) { folder ->
                        MoveDialogItem(folder, scope, c, record, onMoved, onDismiss) { error = it }
                    }
                }
            }
        },
    )
}

/**
 * Edits the record's remark through SavingDialog.
 */
@Composable
fun RemarkDialog(record: UploadRecord, onDismiss: () -> Unit, onSaved: (UploadRecord) -> Unit) {
    val c = LocalContainer.current
    // A null remark opens as an empty field.
    var remark by remember { mutableStateOf(record.remark ?: "") }
    // The lambda reads remark when it runs, not when it is remembered, so it always saves the
    // latest text even though remark is not a key.
    val save = remember(c, record, onSaved) { suspend {
        // Trimming means a blank entry is sent as an empty string and stored locally as null; for
        // example "  " becomes "" and then remark = null.
        val value = remark.trim()
        c.api.updateRemark(record.id, value)
        onSaved(record.copy(remark = value.ifEmpty { null }))
        // The toast comes before the close, because runSavingAction calls onDismiss only after
        // this block returns.
        c.toast.show("备注已保存")
    } }
    SavingDialog(title = "备注", onDismiss = onDismiss, save = save) {
        // take(10) cuts typed or pasted text to its first 10 UTF-16 chars.
        OutlinedTextField(
            value = remark,
            onValueChange = { remark = it.take(10) },
            label = { RemarkFieldLabel() },
            supportingText = { RemarkFieldSupport() },
            singleLine = true,
        )
    }
}

/**
 * Lets the user pick a new expiry date and saves it straight away, closing only on success.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpireDialog(record: UploadRecord, onDismiss: () -> Unit, onSaved: (UploadRecord) -> Unit) {
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    // Local midnight at the start of the next day, computed once while the dialog stays in
    // composition.
    val tomorrow = remember {
        Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DATE, 1)
        }.timeInMillis
    }
    // An existing expiry is kept only if it lies after that midnight; otherwise the picker opens
    // at now plus 30 days (2,592,000,000 ms).
    val initial = record.expireTime?.takeIf { it > tomorrow } ?: (System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial,
        selectableDates = object : SelectableDates {
            // The picker passes UTC midnights, so the bound is tomorrow's local midnight less one
            // day; in UTC+8 that is 16:00 UTC the day before today, so today is allowed, while in
            // UTC-5 it is 05:00 UTC today and today's UTC midnight falls below it.
            override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis >= tomorrow - 86_400_000
        },
    )
    // Only this dialog's confirm button reads the flag; the cancel button stays enabled while a
    // save runs.
    var saving by remember { mutableStateOf(false) }
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val value = state.selectedDateMillis ?: return@TextButton
                saving = true
                scope.launch {
                    // The picker's UTC-midnight millis are sent as they are, with no shift to
                    // local time.
                    expireRecord(c, record, value, onSaved, onDismiss) { saving = it }
                }
            }, enabled = !saving && state.selectedDateMillis != null) { ExpireConfirmLabel() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { ExpireCloseLabel() } },
    ) { DatePicker(state = state, title = { ExpireDatePickerTitle() }) }
}

/**
 * Offers global and user-owned upload domains and rewrites the record's URL onto the chosen one.
 */
@Composable
fun DomainDialog(record: UploadRecord, onDismiss: () -> Unit, onSaved: (UploadRecord) -> Unit) {
    val c = LocalContainer.current
    val session by c.session.state.collectAsStateWithLifecycle()
    // Parsed once per url; a malformed URL gives null, so no option counts as current and any
    // choice counts as a change.
    val currentHost = remember(record.url) { runCatching { URI(record.url).host }.getOrNull() }
    var options by remember { mutableStateOf<List<HostOption>?>(null) }
    var speeds by remember { mutableStateOf<Map<String, HostSpeed>>(emptyMap()) }
    var selected by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // A failed fetch of global options falls back to an empty list, leaving only the profile's
        // own domains.
        val global = runCatching { c.api.uploadHostOptions() }.getOrDefault(emptyList())
        val user = session.profile?.domains.orEmpty().map { HostOption(it) }
        // distinctBy keeps the first entry with a value, so a global option wins over a user
        // domain with the same value.
        options = (global + user).distinctBy { it.value }
        // Preselects the current host when it is offered, else the first option; with no options
        // selected stays null and confirm stays disabled.
        selected = options!!.firstOrNull { it.value == currentHost }?.value ?: options!!.firstOrNull()?.value
    }
    // Speeds are fetched only for VIP sessions and again whenever isVip changes; a fetch failure
    // leaves an empty map.
    LaunchedEffect(session.isVip) {
        if (session.isVip) speeds = runCatching { c.api.uploadHostSpeeds() }.getOrDefault(emptyMap())
    }
    // Confirm is allowed only for a real change, so picking the host the URL already uses cannot
    // be saved.
    val changed = selected != null && selected != currentHost
    // As with the remark, selected is read when the save runs, so it is not a remember key.
    val save = remember(c, record, onSaved) { suspend save@{
        val domain = selected ?: return@save
        val newUrl = c.api.switchDomain(record.id, domain)
        val next = newUrl?.takeIf { it.isNotEmpty() } ?: runCatching {
            val uri = URI(record.url)
            URI(uri.scheme, uri.userInfo, domain, uri.port, uri.path, uri.query, uri.fragment).toString()
        }.getOrDefault(record.url)
        onSaved(record.copy(url = next, customDomain = domain))
        c.toast.show("域名已切换")
    } }
    SavingDialog(title = "切换域名", onDismiss = onDismiss, confirmEnabled = changed, save = save) {
        val current = options
        when {
            current == null -> CircularProgressIndicator()
            current.isEmpty() -> Text("没有可切换的域名")
            else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight with fill = false lets the list shrink inside the dialog so the speed
                // note below stays on screen.
                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    items(current) { option -> DomainOptionItem(option, selected, speeds) { selected = it } }
                }
                HostSpeedNote(speeds)
            }
        }
    }
}

/**
 * Full-screen black viewer for one image with pinch zoom, pan and double-tap reset.
 */
@Composable
fun ImageViewerDialog(url: String, onDismiss: () -> Unit) {
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Zoom is held between 1 and 5, so 4 times a 1.5 pinch gives 5; at scale 1 the offset is
    // forced back to zero, so pan only moves a zoomed image.
    val transform = rememberTransformableState { zoomChange, panChange, _ ->
        scale = (scale * zoomChange).coerceIn(1f, 5f)
        offset = if (scale == 1f) Offset.Zero else offset + panChange
    }
    // Turning off the platform default width lets the dialog cover the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // Gestures only update scale and offset; graphicsLayer applies them at draw time, so
            // layout keeps the fitted size.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Double tap resets zoom and pan
                        detectTapGestures(onDoubleTap = {
                            scale = 1f
                            offset = Offset.Zero
                        })
                    }
                    .transformable(transform)
                    .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y),
                contentScale = ContentScale.Fit,
            )
            // Drawn after the image in the Box, so the close button sits on top of it.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) { ImageViewerCloseIcon() }
        }
    }
}

@Composable
fun MediaPlayer(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // A new player is built for each url. Keying the effect on the player releases the old one
    // when the url changes or the composable leaves; update hands the new one to the view.
    val player = remember(url) {
        // prepare starts loading the media; playback waits for the user to press play in
        // PlayerView.
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(
        factory = { PlayerView(it).apply { this.player = player } },
        update = { it.player = player },
        modifier = modifier.background(Color.Black),
    )
}

/** 执行保存：成功后关闭，失败把原因交给 [setError]；两种结果都会结束保存状态。 */
private suspend fun runSavingAction(save: suspend () -> Unit, onDismiss: () -> Unit, setError: (String?) -> Unit, setSaving: (Boolean) -> Unit) {
    // Any exception from save, including CancellationException, becomes the shown message.
    runCatching { save() }.onSuccess { onDismiss() }.onFailure { setError(it.message) }
    // Runs after onDismiss on success too, so the flag is cleared on both paths.
    setSaving(false)
}

@Composable
private fun SavingConfirmLabel(saving: Boolean) {
    // While saving, a small spinner takes the place of the confirm label.
    if (saving) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("保存")
}

@Composable
private fun SavingCancelLabel() = Text("取消")

/** 把二维码图片存进相册（Pictures/Lingsi），结果用提示告知。 */
private suspend fun saveQrBitmap(context: Context, bitmap: Bitmap, c: AppContainer) {
    runCatching {
        // MediaStore insert and PNG compression run on the IO dispatcher, off the main thread.
        withContext(Dispatchers.IO) {
            val values = ContentValues().apply {
                // The file name carries the current time in milliseconds, so repeated saves get
                // distinct names.
                put(MediaStore.MediaColumns.DISPLAY_NAME, "qrcode_${System.currentTimeMillis()}.png")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                // RELATIVE_PATH is set only where the legacy storage permission is not needed; on
                // the legacy path no subfolder is given.
                if (!MediaSaver.needsLegacyPermission) put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Lingsi")
            }
            // A null insert is turned into an IOException so it reaches the failure toast.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IOException("无法写入相册")
            // A null output stream also throws, and use closes the stream after compress.
            context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: throw IOException("无法写入相册")
        }
    }.onSuccess { c.toast.show("二维码已保存到相册") }.onFailure { c.toast.show("保存失败：${it.message}") }
}

@Composable
private fun QrDialogSaveLabel() = Text("保存到相册")

@Composable
private fun QrDialogCloseLabel() = Text("关闭")

@Composable
private fun QrDialogHeading() = Text("二维码")

@Composable
private fun MoveDialogCloseLabel() = Text("取消")

@Composable
private fun MoveDialogTitle() = Text("移动到目录")

/** 目录列表的一行：点击把文件移到 [folder]，当前所在目录带选中标记。 */
@Composable
private fun MoveDialogItem(
    folder: String, scope: CoroutineScope, c: AppContainer, record: UploadRecord,
    onMoved: (UploadRecord) -> Unit, onDismiss: () -> Unit, onError: (String?) -> Unit,
) {
    // Both names go through DirectoryName.display, so two raw spellings with the same display form
    // count as the current directory; a null dir compares as "".
    val current = DirectoryName.display(record.dir.orEmpty()) == DirectoryName.display(folder)
    // The current directory's row is not clickable, so a record cannot be moved into the folder it
    // is already in.
    Row(Modifier.fillMaxWidth().clickable(enabled = !current) {
        scope.launch {
            // A move is a batch of one; on success the record takes the raw folder name, not the
            // display form.
            runCatching { c.api.batchMove(listOf(record.id), folder) }
                .onSuccess { onMoved(record.copy(dir = folder)); onDismiss() }
                .onFailure { onError(it.message) }
        }
    }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // With onClick null the radio only shows state and the row gets the tap.
        RadioButton(selected = current, onClick = null)
        Text(DirectoryName.display(folder), modifier = Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun RemarkFieldLabel() = Text("备注")

@Composable
private fun RemarkFieldSupport() = Text("最多 10 个字，留空则清除备注")

/** 保存到期时间：成功后交回新记录并关闭，失败只提示；两种结果都会结束保存状态。 */
private suspend fun expireRecord(
    c: AppContainer, record: UploadRecord, value: Long,
    onSaved: (UploadRecord) -> Unit, onDismiss: () -> Unit, setSaving: (Boolean) -> Unit,
) {
    // Unlike SavingDialog, a failure only shows a toast and leaves the dialog open for another
    // try.
    runCatching { c.api.updateExpireTime(record.id, value) }
        .onSuccess { onSaved(record.copy(expireTime = value)); c.toast.show("到期时间已更新"); onDismiss() }
        .onFailure { c.toast.show(it.message ?: "设置失败") }
    // Cleared on both paths so confirm is enabled again after a failure.
    setSaving(false)
}

@Composable
private fun ExpireConfirmLabel() = Text("确定")

@Composable
private fun ExpireCloseLabel() = Text("取消")

@Composable
private fun ExpireDatePickerTitle() = Text("选择到期日期", modifier = Modifier.padding(start = 24.dp, top = 16.dp))

/** 可切换的域名一行：单选 + 名称 + 测速结果（有时）。 */
@Composable
private fun DomainOptionItem(option: HostOption, selected: String?, speeds: Map<String, HostSpeed>, onSelect: (String) -> Unit) {
    // The row and its radio both select the same value, so a tap anywhere on the line picks it.
    Row(Modifier.fillMaxWidth().clickable { onSelect(option.value) }, verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = option.value == selected, onClick = { onSelect(option.value) })
        Column {
            Text(option.label)
            // A speed line appears only when the map holds a result keyed by this option's value.
            speeds[option.value]?.let { Text(it.text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

@Composable
private fun ImageViewerCloseIcon() = Icon(Icons.Default.Close, contentDescription = "关闭", tint = Color.White)
