/*
 * Lists the user's galleries and lets the user create, edit, share and delete them through the API
 * reached from LocalContainer. GalleriesScreen fetches the list and opens ImagePickerDialog, then
 * passes the chosen image URLs to CreateGalleryDialog, whose onCreated callback reloads the list.
 * GalleryEditorScreen copies one gallery's detail into local state, lets the user edit the fields
 * and the image list, and sends the whole snapshot back on save. Creation and editing use the same
 * GalleryFields inputs and the same validateGallery rules. GalleriesScreen, CreateGalleryDialog
 * and GalleryEditorScreen each put request failures into a local error string that ErrorDialog
 * shows.
 */
package cn.welrolio.lingsi.feature.galleries

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.DisplayFormat
import cn.welrolio.lingsi.core.model.Gallery
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.createGallery
import cn.welrolio.lingsi.core.network.deleteGallery
import cn.welrolio.lingsi.core.network.galleries
import cn.welrolio.lingsi.core.network.galleryDetail
import cn.welrolio.lingsi.core.network.updateGallery
import cn.welrolio.lingsi.core.ui.ConfirmDialog
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.SubScreen
import cn.welrolio.lingsi.core.ui.FullScreenDialog
import cn.welrolio.lingsi.core.ui.shareText
import cn.welrolio.lingsi.feature.detail.QrDialog
import cn.welrolio.lingsi.feature.files.FilesViewModel
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * 图集列表。新建经「选图 → 填写信息 → 创建」完成。
 */
@Composable
fun GalleriesScreen(nav: NavController, onOpen: (String) -> Unit) {
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null value means the first fetch has not finished, and the screen shows the spinner. An
    // empty list means the fetch is done and there are no galleries, and the screen shows the
    // empty-state text.
    var items by remember { mutableStateOf<List<Gallery>?>(null) }
    // Holds the id of the gallery whose overflow menu is open, so at most one DropdownMenu is
    // expanded at a time. Setting it to null closes the menu.
    var menuFor by remember { mutableStateOf<String?>(null) }
    var qrGallery by remember { mutableStateOf<Gallery?>(null) }
    var pendingDelete by remember { mutableStateOf<Gallery?>(null) }
    var picking by remember { mutableStateOf(false) }
    // A non-null value opens CreateGalleryDialog. The list is built from the picker's records
    // mapped to their url, and setting it back to null closes the dialog.
    var creating by remember { mutableStateOf<List<String>?>(null) } // 已选图片 URL
    var error by remember { mutableStateOf<String?>(null) }

    // 拉取图集列表；失败时保留已有列表（没有则置空列表以结束加载态）。
    suspend fun load() {
        runCatching { c.api.galleries() }
            .onSuccess { items = it }
            .onFailure { error = it.message; items = items ?: emptyList() }
    }

    // Keyed on Unit, so it runs once when the screen enters composition. Later refreshes come only
    // from CreateGalleryDialog's onCreated, which relaunches load in this screen's scope.
    LaunchedEffect(Unit) { load() }

    // The add action does not create anything directly. It opens the picker first, and the create
    // dialog follows from the picker's onDone.
    SubScreen("我的图集", onBack = { nav.popBackStack() }, actions = {
        IconButton(onClick = { picking = true }) {
            Icon(Icons.Default.Add, contentDescription = "选图创建图集")
        }
    }) {
        // The value is captured into list so the non-null smart cast holds inside the else branch.
        when (val list = items) {
            null -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
            else -> if (list.isEmpty()) {
                Text("还没有图集。在“文件”中多选图片后点“更多 › 创建图集”，"
                    + "或点右上角新建。", modifier = Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by gallery id, so each row keeps its identity across reloads
                    // and local deletion.
                    items(list, key = { it.id }) { g ->
                        ListItem(
                            headlineContent = { Text(g.title) },
                            supportingContent = {
                                Text("${g.imageCount} 张 · ${g.createTime?.let(DisplayFormat::date).orEmpty()}")
                            },
                            leadingContent = {
                                AsyncImage(c.api.mediaUrl(g.coverUrl),
                                    contentDescription = null, modifier = Modifier.size(44.dp),
                                    contentScale = ContentScale.Crop)
                            },
                            trailingContent = {
                                Box {
                                    IconButton(onClick = { menuFor = g.id }) { Icon(Icons.Default.MoreVert, contentDescription = "更多") }
                                    // Each row owns its own menu, which is expanded only when
                                    // menuFor matches this row's id. Every menu item closes it by
                                    // clearing menuFor.
                                    DropdownMenu(menuFor == g.id, onDismissRequest = { menuFor = null }) {
                                        // Copy and share do nothing when galleryUrl is null, but
                                        // the menu still closes.
                                        DropdownMenuItem(text = { Text("复制链接") }, onClick = {
                                            g.galleryUrl?.let { c.toast.copy(it, "链接已复制") }
                                            menuFor = null
                                        })
                                        DropdownMenuItem(text = { Text("分享") }, onClick = {
                                            g.galleryUrl?.let { shareText(context, it) }
                                            menuFor = null
                                        })
                                        DropdownMenuItem(text = { Text("显示二维码") }, onClick = { qrGallery = g; menuFor = null })
                                        // This only records the target gallery. The delete request
                                        // is sent only when ConfirmDialog's onConfirm fires.
                                        DropdownMenuItem(text = { Text("删除", color = MaterialTheme.colorScheme.error) },
                                            onClick = { pendingDelete = g; menuFor = null })
                                    }
                                }
                            },
                            modifier = Modifier.clickable { onOpen(g.id) },
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    // No limit is passed, so any number of images can be chosen for a new gallery.
    if (picking) ImagePickerDialog(
        title = "选择图集图片",
        onDismiss = { picking = false },
        onDone = { records -> picking = false; creating = records.map { it.url } },
    )

    // The dialog stays open after creation so it can show the result. onCreated only refreshes the
    // list behind it, and only onDismiss clears creating.
    creating?.let { urls ->
        CreateGalleryDialog(urls, onDismiss = { creating = null },
            onCreated = { scope.launch { load() } })
    }
    qrGallery?.let { g ->
        QrDialog(g.galleryUrl ?: "", g.title, onDismiss = { qrGallery = null })
    }

    pendingDelete?.let { g ->
        ConfirmDialog("删除图集“${g.title}”？", "图集链接将失效，图片文件本身不会被删除。", "删除",
            onConfirm = {
                scope.launch {
                    // On success the gallery is removed from the local list by id instead of
                    // refetching. orEmpty covers the case where items is still null.
                    runCatching { c.api.deleteGallery(g.id) }
                        .onSuccess { items = items.orEmpty().filterNot { x -> x.id == g.id } }
                        .onFailure { error = it.message }
                }
            }, onDismiss = { pendingDelete = null })
    }
    // Shows failures from both load and delete. The error is cleared through onDismiss.
    ErrorDialog(error, onDismiss = { error = null })
}

/** 图集四个字段 —— 新建与编辑完全一致。 */
@Composable
internal fun GalleryFields(
    title: String, onTitle: (String) -> Unit,
    banner: String, onBanner: (String) -> Unit,
    description: String, onDescription: (String) -> Unit,
    announcement: String, onAnnouncement: (String) -> Unit,
) {
    // Title and banner are single-line fields, while description and announcement show up to two
    // lines.
    OutlinedTextField(title, onTitle, label = { Text("图集标题（必填）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(banner, onBanner, label = { Text("封面图链接 bannerUrl（可选）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(description, onDescription, label = { Text("正文描述 description（可选）") }, maxLines = 2, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(announcement, onAnnouncement, label = { Text("公告栏 announcement（可选）") }, maxLines = 2, modifier = Modifier.fillMaxWidth())
}

/** 校验：标题必填；封面可填可空但填了必须以 http 开头。返回错误文案，合法为 null。 */
private fun validateGallery(title: String, banner: String): String? = when {
    // isBlank rejects empty and whitespace-only titles, so a title of three spaces fails here.
    title.isBlank() -> "请输入图集标题"
    // The banner is checked after trimming, so leading spaces are fine. Any value starting with
    // http passes, https included, while "ftp:x" returns the format message. A blank banner skips
    // the check entirely.
    banner.isNotBlank() && !banner.trim().startsWith("http") -> "封面链接格式不正确"
    else -> null
}

/**
 * 选图创建图集：标题必填；封面 / 正文描述 / 公告可选。`images` 是已选图片的 URL。
 */
@Composable
fun CreateGalleryDialog(
    images: List<String>,
    onDismiss: () -> Unit,
    onCreated: () -> Unit = {},
) {
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var banner by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var announcement by remember { mutableStateOf("") }
    // Holds the value returned by createGallery, which is later copied, shared and shown as the
    // gallery link. Once it is set, the create button and the form are replaced by the result
    // view.
    var created by remember { mutableStateOf<String?>(null) }
    // While true, the dialog cannot be dismissed and the create button is disabled and shows a
    // spinner, so a second request cannot start.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    FullScreenDialog("创建图集", onDismiss = onDismiss, dismissEnabled = !saving, actions = {
        if (created == null) {
            // The enabled flag already requires a non-blank title, so this validation mainly
            // catches a malformed banner before any request is sent.
            Button(onClick = {
                val msg = validateGallery(title, banner)
                if (msg != null) { error = msg; return@Button }
                saving = true; error = null
                scope.launch {
                    // Text fields are sent trimmed, so blank optional fields go as empty strings.
                    // images is passed in the order it was received from the picker.
                    runCatching {
                        c.api.createGallery(
                            title = title.trim(),
                            bannerUrl = banner.trim(),
                            description = description.trim(),
                            announcement = announcement.trim(),
                            images = images,
                        )
                    }.onSuccess { res ->
                        saving = false
                        created = res
                        // Called only after success, so the parent reloads its list while this
                        // dialog switches to the result view.
                        onCreated()
                    }.onFailure { error = it.message; saving = false }
                }
            }, enabled = !saving && title.isNotBlank()) {
                if (saving) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text("创建（${images.size} 张）")
            }
        }
    }) {
        // The column scrolls so the four fields and the count stay reachable on short screens.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A local copy gives a smart-cast non-null url for the result branch.
            val url = created
            if (url != null) {
                Text("图集已创建", style = MaterialTheme.typography.titleMedium)
                SelectionContainer { Text(url) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { c.toast.copy(url, "图集链接已复制") }) { Text("复制") }
                    OutlinedButton(onClick = { shareText(context, url) }) { Text("分享") }
                    // Done uses the same onDismiss as closing the dialog, so the parent clears its
                    // state in the same way.
                    Button(onClick = onDismiss) { Text("完成") }
                }
            } else {
                GalleryFields(title, { title = it }, banner, { banner = it },
                    description, { description = it }, announcement, { announcement = it })
                Text("已选择 ${images.size} 张图片",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    ErrorDialog(error, onDismiss = { error = null })
}

/**
 * 图集编辑器：拉详情 → 编辑标题/简介/公告 → 删除单图 / 追加图片（选图）→ 保存。
 * 二维码弹窗显示图集链接。
 */
@Composable
fun GalleryEditorScreen(galleryId: String, nav: NavController) {
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var gallery by remember { mutableStateOf<Gallery?>(null) }
    var title by remember { mutableStateOf("") }
    var banner by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var announcement by remember { mutableStateOf("") }
    // A snapshot-state list, so additions and removals recompose the count header and the rows. It
    // starts empty and is filled from the detail response.
    val images = remember { mutableStateListOf<String>() }
    var picking by remember { mutableStateOf(false) }
    var showQr by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs once and copies each field into editable state. Null optional fields become empty
    // strings, so the text fields and validation always get strings. If the request fails, gallery
    // stays null and only the error is set.
    LaunchedEffect(Unit) {
        runCatching { c.api.galleryDetail(galleryId) }.onSuccess { (g, imgs) ->
            gallery = g
            title = g.title
            banner = g.bannerUrl ?: ""
            description = g.description ?: ""
            announcement = g.announcement ?: ""
            // The list is cleared before addAll so it mirrors the server's image list exactly, in
            // the server's order.
            images.clear(); images.addAll(imgs)
        }.onFailure { error = it.message }
    }

    SubScreen("编辑图集", onBack = { nav.popBackStack() }, actions = {
        // 保存：校验标题与封面格式后提交。
        TextButton(enabled = !saving && title.isNotBlank(), onClick = {
            val msg = validateGallery(title, banner)
            if (msg != null) { error = msg; return@TextButton }
            saving = true; error = null
            scope.launch {
                // Sends the full edited state, including a plain copy of the current image list.
                // Removals and additions made since loading are saved together in this one
                // request.
                runCatching {
                    c.api.updateGallery(galleryId, title.trim(),
                        bannerUrl = banner.trim(), description = description.trim(),
                        announcement = announcement.trim(), images = images.toList())
                }.onSuccess { c.toast.show("已保存") }
                    .onFailure { error = it.message }
                // This sits after runCatching, so the button is re-enabled after both success and
                // failure.
                saving = false
            }
        }) { Text(if (saving) "保存中…" else "保存") }
    }) {
        // Until the detail arrives, only the spinner is drawn, and the early return skips the list
        // below.
        if (gallery == null) {
            CircularProgressIndicator(modifier = Modifier.padding(24.dp)); return@SubScreen
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {

            // The link card appears only when the loaded gallery has a galleryUrl.
            gallery?.galleryUrl?.let { gu ->
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
                        Column(Modifier.padding(14.dp)) {
                            Text("图集链接", style = MaterialTheme.typography.labelLarge)
                            SelectionContainer { Text(gu) }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = { c.toast.copy(gu, "图集链接已复制") }) { Text("复制") }
                                OutlinedButton(onClick = { shareText(context, gu) }) { Text("分享") }
                                OutlinedButton(onClick = { showQr = true }) { Text("二维码") }
                            }
                        }
                    }
                }
            }

            // The same four fields used for creation, bound here to the editor's state.
            item {
                GalleryFields(title, { title = it }, banner, { banner = it },
                    description, { description = it }, announcement, { announcement = it })
            }

            // The header count reads images directly, so it updates as soon as an image is added
            // or removed.
            item {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("图片（${images.size}）", style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f))
                    OutlinedButton(onClick = { picking = true },
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) { Text("添加图片") }
                }
            }
            // Rows are keyed by the URL itself, and LazyColumn requires keys to be unique. The
            // append path below skips URLs already present, so it never adds a duplicate key.
            items(images.toList(), key = { it }) { url ->
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)) {
                    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        AsyncImage(url, contentDescription = null,
                            modifier = Modifier.size(52.dp).clip(MaterialTheme.shapes.small),
                            contentScale = ContentScale.Crop)
                        Spacer(Modifier.width(8.dp))
                        // Shows only the last path segment, capped at 36 characters. For example,
                        // a/b/photo.jpg shows as photo.jpg, and a URL with no slash shows in full
                        // up to the cap.
                        Text(url.substringAfterLast('/').take(36),
                            style = MaterialTheme.typography.bodySmall, maxLines = 1,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.weight(1f))
                        // Removes the image locally only. The server sees the change on the next
                        // save.
                        IconButton(onClick = { images.remove(url) }) {
                            Icon(Icons.Default.Close, contentDescription = "删除该图",
                                tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }

    // 追加图片：多选，不设上限，已在图集中的 URL 跳过。
    if (picking) ImagePickerDialog(
        title = "添加图片", onDismiss = { picking = false },
        onDone = { records ->
            picking = false
            records.map { it.url }.filterNot { images.contains(it) }.forEach { images.add(it) }
        },
    )

    if (showQr) {
        // The dialog caption uses the current edited title, not the title last saved.
        gallery?.galleryUrl?.let { gu -> QrDialog(gu, title, onDismiss = { showQr = false }) }
    }
    ErrorDialog(error, onDismiss = { error = null })
}

/**
 * 选图多选对话框：文件网格 + 搜索，确定后把选中的上传记录交给调用方。
 *
 * @param limit 选取上限；为 null 时不限。
 */
@Composable
fun ImagePickerDialog(
    title: String,
    limit: Int? = null,
    onDismiss: () -> Unit,
    onDone: (List<UploadRecord>) -> Unit,
) {
    val c = LocalContainer.current
    // The session is read as state so its generation can be passed to the view model when the
    // dialog first appears.
    val session by c.session.state.collectAsStateWithLifecycle()
    // 独立 key 的 FilesViewModel。
    val model: FilesViewModel = viewModel(
        key = "image-picker",
        initializer = { FilesViewModel(c, imagesOnly = true) },
    )
    // The raw State is kept as stateHolder to pass to the grid's final item. state is the
    // delegated read used for the keyword and the records.
    val stateHolder = model.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // Selection holds UploadRecord objects in tap order and is compared by id. It is handed to
    // onDone as a copy.
    val selected = remember { mutableStateListOf<UploadRecord>() }

    // Runs once when the dialog first composes. It passes the session generation and the completed
    // upload count as they are at that moment.
    LaunchedEffect(Unit) { model.onAppear(session.generation, c.uploads.completedCount.value) }

    // The title shows the selection count once anything is picked, for example "已选 2 张" after two
    // taps.
    FullScreenDialog(
        title = if (selected.isEmpty()) title else "已选 ${selected.size} 张",
        onDismiss = onDismiss,
        actions = {
            TextButton(onClick = { onDone(selected.toList()) }, enabled = selected.isNotEmpty()) { Text("确定") }
        },
    ) {
        OutlinedTextField(
            state.keyword, model::setKeyword,
            placeholder = { Text("搜索图片") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        )
        // Adaptive columns fit as many cells of at least 96dp as the width allows.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(96.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Cells are keyed by record id, the same field used to compare selections.
            itemsIndexed(state.records, key = { _, r -> r.id }) { _, r ->
                val on = selected.any { it.id == r.id }
                // With limit 3 and three images already selected, taps on unselected cells do
                // nothing, but tapping a selected cell still removes it. A null limit never blocks
                // selection.
                val full = limit != null && selected.size >= limit
                Box(Modifier.aspectRatio(1f)
                    .clip(MaterialTheme.shapes.small)
                    .clickable { if (on) selected.removeAll { it.id == r.id } else if (!full) selected.add(r) }) {
                    // Uses the thumbnail when thumbnailUrl returns one and falls back to the
                    // record url otherwise, then passes the result through mediaUrl.
                    AsyncImage(c.api.mediaUrl(r.thumbnailUrl() ?: r.url), contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop)
                    // Selected cells get a translucent primary overlay with a check icon on top of
                    // the image.
                    if (on) Box(Modifier.fillMaxSize()
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)),
                        contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Check, contentDescription = "已选", tint = MaterialTheme.colorScheme.onPrimary)
                    }
                }
            }
            // A final item that spans the full row width, placed after all the record cells.
            item(span = { GridItemSpan(maxLineSpan) }) { ImagePickerDialogItemContent(model, stateHolder)(this) }
        }
    }
}
