package cn.welrolio.lingsi.feature.links

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.core.model.DisplayFormat
import cn.welrolio.lingsi.core.model.EncryptedLink
import cn.welrolio.lingsi.core.model.UploadRecord
import cn.welrolio.lingsi.core.network.createEncryptedLink
import cn.welrolio.lingsi.core.network.deleteEncryptedLink
import cn.welrolio.lingsi.core.network.encryptedLinks
import cn.welrolio.lingsi.core.network.updateEncryptedLink
import cn.welrolio.lingsi.core.ui.ConfirmDialog
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.FullScreenDialog
import cn.welrolio.lingsi.core.ui.SubScreen
import cn.welrolio.lingsi.core.ui.shareText
import cn.welrolio.lingsi.session.SessionState
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Builds the form fields for an encrypted link (masked password, remark, optional expiry date,
 * footer switch) and checks what was entered. LinkFields holds no values itself except whether the
 * date dialog is open: each field shows what the caller passes in, and each edit is reported back
 * through the matching callback. validate takes the same password, expiry flag and expiry time and
 * returns an error message, or null when they pass.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun LinkFields(passwordHint: String, password: String, onPassword: (String) -> Unit, remark: String, onRemark: (String) -> Unit, expires: Boolean, onExpires: (Boolean) -> Unit, expireAt: Long, onExpireAt: (Long) -> Unit, hideFooter: Boolean, onHideFooter: (Boolean) -> Unit, isVip: Boolean) {
    // Only this dialog-open flag lives here, so it resets if the composable leaves the
    // composition.
    var pickDate by remember { mutableStateOf(false) }
    OutlinedTextField(value = password, onValueChange = onPassword, modifier = Modifier.fillMaxWidth(), label = { Text(passwordHint) }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
    OutlinedTextField(value = remark, onValueChange = onRemark, modifier = Modifier.fillMaxWidth(), label = { Text("备注") }, singleLine = true)
    Row(verticalAlignment = Alignment.CenterVertically) { Text("设置过期时间", Modifier.weight(1f)); Switch(checked = expires, onCheckedChange = onExpires) }
    // The date button shows only while expiry is switched on, and shows the current expireAt
    // through DisplayFormat.date.
    if (expires) OutlinedButton(onClick = { pickDate = true }) { Text("过期日期：" + DisplayFormat.date(expireAt)) }
    // The switch shows on only when hideFooter and isVip are both true, so for non-members it is
    // disabled and shows off even if hideFooter is true.
    Row(verticalAlignment = Alignment.CenterVertically) { Column(modifier = Modifier.weight(1f)) { Text("隐藏页脚"); Text(if (isVip) "访问页面不显示图床小镇页脚。" else "隐藏页脚仅对会员开放。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }; Switch(checked = hideFooter && isVip, onCheckedChange = onHideFooter, enabled = isVip) }
    // The picker gives UTC midnight, so with a cutoff of now minus 86,400,000 ms (24 h) today
    // stays selectable; confirming adds 86,399,000 ms, giving 23:59:59 UTC that day.
    if (pickDate) {
        // Dates from one day back onward are selectable
        val state = rememberDatePickerState(initialSelectedDateMillis = expireAt, selectableDates = object : SelectableDates { override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis >= System.currentTimeMillis() - 86_400_000 })
        // The chosen day expires at its last second
        DatePickerDialog(onDismissRequest = { pickDate = false }, confirmButton = { TextButton(onClick = { state.selectedDateMillis?.let { onExpireAt(it + 86_399_000) }; pickDate = false }) { Text("确定") } }, dismissButton = { TextButton(onClick = { pickDate = false }) { Text("取消") } }) { DatePicker(state = state) }
    }
}

/**
 * The checks run in order, so only the first failing message is returned.
 */
private fun validate(password: String, expires: Boolean, expireAt: Long): String? = when {
    // An empty password is allowed; "abc" fails here and "abcd" passes.
    password.isNotEmpty() && password.length < 4 -> "密码长度不能少于 4 位"
    // The expiry time is checked only when expiry is on, and a value equal to now also fails.
    expires && expireAt <= System.currentTimeMillis() -> "过期时间必须晚于当前时间"
    else -> null
}

/*
 * Shows a full-screen dialog that collects a password, remark, optional expiry and footer option
 * for one upload record, asks the API for an encrypted link, and then switches to a result view.
 * All form and status values live in remembered Compose state, so they reset when the dialog
 * leaves composition. The Create action validates first, then launches a coroutine that checks the
 * session token and sends the request, which answers with the finished public URL. Any
 * failure is stored in `error`, which the ErrorDialog at the end shows until it is cleared. Once
 * `created` holds a URL, the form and the Create action give way to copy, share and done buttons.
 */
// Dialog for creating an encrypted link from an upload record.
@Composable
fun CreateEncryptedLinkDialog(record: UploadRecord, onDismiss: () -> Unit) {
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The session is collected with lifecycle awareness. The token and VIP flag are read inside
    // the coroutine, so the request uses the values current when Create is pressed.
    val session by c.session.state.collectAsStateWithLifecycle()
    var password by remember { mutableStateOf("") }
    var remark by remember { mutableStateOf("") }
    var expires by remember { mutableStateOf(false) }
    // Default expiry: one week from now
    var expireAt by remember { mutableLongStateOf(System.currentTimeMillis() + 604_800_000L) }
    var hideFooter by remember { mutableStateOf(false) }
    // Null keeps the form on screen. A non-null value is the finished link and switches both the
    // action slot and the body into result mode.
    var created by remember { mutableStateOf<String?>(null) }
    // While true, the dialog cannot be dismissed and the button shows a spinner, so a second
    // request cannot start while one is in flight.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    FullScreenDialog(
        "加密链接",
        onDismiss,
        !saving,
        {
            // The Create action exists only before success, so a created link cannot be submitted
            // again from the same dialog.
            if (created == null) {
                TextButton(
                    onClick = {
                        val problem = validate(password, expires, expireAt)
                        if (problem != null) {
                            error = problem
                        } else {
                            saving = true
                            scope.launch {
                                try {
                                    val token = session.idInfo
                                    // A null or blank token stops here with a login prompt, and no
                                    // request is sent.
                                    if (token.isNullOrBlank()) {
                                        error = "未登录，请先登录后再加密"
                                        saving = false
                                        return@launch
                                    }
                                    // A blank password or remark is left out of the request. `expireAt`
                                    // is in milliseconds (sent as ISO time). Non-VIP sessions always send
                                    // `hideFooter` as false, whatever the checkbox says.
                                    created = c.api.createEncryptedLink(
                                        uploadId = record.id,
                                        password = password.takeIf { it.isNotBlank() }.orEmpty(),
                                        remark = remark.takeIf { it.isNotBlank() }.orEmpty(),
                                        expireAt = if (expires) expireAt else null,
                                        hideFooter = if (session.isVip) hideFooter else false,
                                    )
                                } catch (t: Throwable) { error = "创建失败：${t.humanMessage("请稍后重试")}" } finally { saving = false }
                            }
                        }
                    },
                    enabled = !saving,
                ) {
                    if (saving) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Text("创建")
                }
            }
        },
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The value is copied into a local val so the smart cast to a non-null String works on
            // the delegated state.
            val url = created
            if (url != null) {
                Text("加密链接已创建", style = MaterialTheme.typography.titleMedium)
                SelectionContainer {
                    Text(
                        url,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Copy and share both act on the same finished URL.
                    OutlinedButton(onClick = { c.toast.copy(url, "加密链接已复制") }) { Text("复制") }
                    OutlinedButton(onClick = { shareText(context, url) }) { Text("分享") }
                    Button(onClick = onDismiss) { Text("完成") }
                }
            } else {
                Text("文件：" + record.fileName, style = MaterialTheme.typography.bodyMedium)
                // Each field value is passed together with its setter. The VIP flag decides
                // whether the footer option is offered.
                LinkFields(
                    "访问密码（至少 4 位，留空则免密访问）",
                    password, { password = it },
                    remark, { remark = it },
                    expires, { expires = it },
                    expireAt, { expireAt = it },
                    hideFooter, { hideFooter = it },
                    session.isVip,
                )
                Text(
                    "同一文件可以创建多个加密链接，分别设置不同的密码和有效期。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // The dialog is shown while `error` is non-null. Dismissing it resets `error` to null and
    // leaves the form open for another try.
    ErrorDialog(error, { error = null })
}

/*
 * Wraps the create-link dialog's Compose state holders in plain getter and setter functions, each
 * getter returning the holder's current value and each setter replacing it. Reads made during
 * composition subscribe the caller to that holder, so a later setter call schedules recomposition
 * of whoever read it.
 */
// ── 创建链接对话框 ───────────────────────────

// Read and write accessors for the state values held by the create-link dialog.

@Suppress("FUNCTION_PARAMETER_NAME")
fun sessionFromDialog(session: State<SessionState>) = session.value

@Suppress("FUNCTION_PARAMETER_NAME")
fun passwordFromDialog(password: MutableState<String>) = password.value

/**
 * Kept private, so only code in this file can change the password; the other field setters below
 * follow the same rule except those for created, saving and error.
 */
@Suppress("FUNCTION_PARAMETER_NAME")
private fun setDialogPassword(password: MutableState<String>, value: String) { password.value = value }

@Suppress("FUNCTION_PARAMETER_NAME")
fun remarkFromDialog(remark: MutableState<String>) = remark.value

@Suppress("FUNCTION_PARAMETER_NAME")
private fun setDialogRemark(remark: MutableState<String>, value: String) { remark.value = value }

@Suppress("FUNCTION_PARAMETER_NAME")
fun expiresFromDialog(expires: MutableState<Boolean>) = expires.value

@Suppress("FUNCTION_PARAMETER_NAME")
private fun setDialogExpires(expires: MutableState<Boolean>, value: Boolean) { expires.value = value }

/**
 * Reads longValue of a MutableLongState, so the value stays a primitive Long without boxing.
 */
@Suppress("FUNCTION_PARAMETER_NAME")
fun expireAtFromDialog(expireAt: MutableLongState) = expireAt.longValue

@Suppress("FUNCTION_PARAMETER_NAME")
private fun setDialogExpireAt(expireAt: MutableLongState, value: Long) { expireAt.longValue = value }

@Suppress("FUNCTION_PARAMETER_NAME")
fun hideFooterFromDialog(hideFooter: MutableState<Boolean>) = hideFooter.value

@Suppress("FUNCTION_PARAMETER_NAME")
private fun setDialogHideFooter(hideFooter: MutableState<Boolean>, value: Boolean) { hideFooter.value = value }

@Suppress("FUNCTION_PARAMETER_NAME")
private fun createdFromDialog(created: MutableState<String?>) = created.value

/**
 * Nullable: passing null clears the stored value rather than being rejected.
 */
@Suppress("FUNCTION_PARAMETER_NAME")
fun setDialogCreated(created: MutableState<String?>, value: String?) { created.value = value }

@Suppress("FUNCTION_PARAMETER_NAME")
fun savingFromDialog(saving: MutableState<Boolean>) = saving.value

@Suppress("FUNCTION_PARAMETER_NAME")
fun setDialogSaving(saving: MutableState<Boolean>, value: Boolean) { saving.value = value }

@Suppress("FUNCTION_PARAMETER_NAME")
private fun errorFromDialog(error: MutableState<String?>) = error.value

/**
 * Any String or null is written unchanged; no validation happens here.
 */
@Suppress("FUNCTION_PARAMETER_NAME")
fun setDialogError(error: MutableState<String?>, value: String?) { error.value = value }

/*
 * Shows a paged list of encrypted links fetched through the container's API client. While the
 * first page is loading it shows a spinner, and an empty result shows a hint text instead. All
 * screen state lives in remembered Compose state: the loaded rows, the server total, the last
 * fetched page, the open row menu, the dialog targets and the error text. The first page loads
 * once on entry, and later pages are appended when the last row is composed. A saved edit reloads
 * from page one, while a delete removes the row locally and any failure fills error.
 */
/*
 * Lists the encrypted links, loading further pages as the list is scrolled,
 * and offers editing and deleting them.
 */
@Composable
fun EncryptedLinksScreen(nav: NavController) {
    val container = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null means the first page has not arrived yet, unlike an empty list. If that first load
    // fails, links stays null and the spinner remains behind the error dialog.
    var links by remember { mutableStateOf<List<EncryptedLink>?>(null) }
    var total by remember { mutableIntStateOf(0) }
    // Holds the last page number fetched, so the next request asks for page + 1.
    var page by remember { mutableIntStateOf(1) }
    var loadingMore by remember { mutableStateOf(false) }
    // Stores a row index rather than an id, so at most one row's menu is open at a time.
    var menuFor by remember { mutableStateOf<Int?>(null) }
    var editing by remember { mutableStateOf<EncryptedLink?>(null) }
    var pendingDelete by remember { mutableStateOf<EncryptedLink?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Loads the first page again and replaces the list with it.
    suspend fun reload() {
        runCatching { container.api.encryptedLinks(1) }
            .onSuccess {
                links = it.items
                total = it.total
                page = 1
            }
            .onFailure { error = it.message }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    SubScreen("加密链接", { nav.popBackStack() }) {
        val list = links
        when {
            list == null -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
            list.isEmpty() -> Text(
                "还没有加密链接，可在图片或视频的详情页创建。",
                modifier = Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                itemsIndexed(list, key = { _, item -> item.id }) { index, item ->
                    // Fetch the next page once the last row is composed.
                    if (index == list.lastIndex && list.size < total && !loadingMore) {
                        LaunchedEffect(index) {
                            loadingMore = true
                            runCatching { container.api.encryptedLinks(page + 1) }
                                .onSuccess {
                                    // Builds the new list from the list captured in this
                                    // composition plus the fetched items.
                                    links = list + it.items
                                    total = it.total
                                    page += 1
                                }
                                .onFailure { error = it.message }
                            loadingMore = false
                        }
                    }
                    LinkRow(
                        link = item,
                        context = context,
                        menuOpen = menuFor == index,
                        onOpenMenu = { menuFor = index },
                        onDismissMenu = { menuFor = null },
                        onEdit = { menuFor = null; editing = item },
                        onDelete = { menuFor = null; pendingDelete = item },
                    )
                }
                // Adds a spinner row under the list while a further page is loading.
                if (loadingMore) item { CircularProgressIndicator(modifier = Modifier.padding(8.dp)) }
            }
        }
    }

    editing?.let { link ->
        EditEncryptedLinkDialog(
            link = link,
            onDismiss = { editing = null },
            onSaved = { scope.launch { reload() } },
        )
    }

    pendingDelete?.let { link ->
        ConfirmDialog(
            title = "删除这个加密链接？",
            message = "链接立即失效，原文件不受影响。",
            confirmText = "删除",
            onDismiss = { pendingDelete = null },
            onConfirm = {
                scope.launch {
                    runCatching { container.api.deleteEncryptedLink(link.linkCode) }
                        .onSuccess {
                            // Deletes locally instead of refetching, and lowers total so the size
                            // < total check for more pages stays in step.
                            links = links?.filter { it.id != link.id }
                            total -= 1
                        }
                        .onFailure { error = it.humanMessage("删除失败") }
                }
            },
        )
    }

    // Dismissing the dialog sets error back to null.
    ErrorDialog(error, onDismiss = { error = null })
}

/*
 * Shows a paged list of encrypted links. It loads page 1 once on entry, then appends later pages
 * as the user scrolls near the end. All list, count, page, loading and error values live in
 * Compose state created in the composable. The private helpers below read and write that state
 * directly, so any UI reading these states redraws when a helper changes them. Deleting a link is
 * reported to the API first, then the link is removed from the local list and the total is
 * lowered.
 */
@Composable
fun EncryptedLinksScreen(
    container: AppContainer,
    onBack: () -> Unit,
) {
    // A null list means the first page has not arrived yet, and loadMore returns without doing
    // anything until reload fills it.
    val links = remember { mutableStateOf<List<EncryptedLink>?>(null) }
    val total = remember { mutableIntStateOf(0) }
    val page = remember { mutableIntStateOf(1) }
    val loadingMore = remember { mutableStateOf(false) }
    val menuFor = remember { mutableStateOf<Int?>(null) }
    val editing = remember { mutableStateOf<EncryptedLink?>(null) }
    val pendingDelete = remember { mutableStateOf<EncryptedLink?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        reload(container, links, total, page, error)
    }

    val listState = rememberLazyListState()
    // Recomputes on scroll or when the list or total changes, but only reports when the boolean
    // flips. For example, with 20 loaded of 50, a last visible index of 17 gives 17 >= 17, so it
    // is true.
    val shouldLoadMore = remember {
        derivedStateOf {
            val info = listState.layoutInfo
            val loaded = (readLinks(links) ?: emptyList()).size
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible >= loaded - 3 && loaded < readTotal(total)
        }
    }
    // Keyed on the flag, so a new page load starts only when the flag turns true, not on every
    // scroll frame.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) loadMore(links, total, loadingMore, container, page, error)
    }

}

private fun readLinks(state: MutableState<List<EncryptedLink>?>): List<EncryptedLink>? = state.value

private fun writeLinks(state: MutableState<List<EncryptedLink>?>, value: List<EncryptedLink>?) {
    state.value = value
}

private fun readTotal(state: MutableIntState): Int = state.intValue

private fun writeTotal(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readPage(state: MutableIntState): Int = state.intValue

private fun writePage(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readLoadingMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoadingMore(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private suspend fun reload(
    container: AppContainer,
    links: MutableState<List<EncryptedLink>?>,
    total: MutableIntState,
    page: MutableIntState,
    error: MutableState<String?>,
) {
    // Always fetches page 1 and replaces the whole list, so earlier appended pages are dropped.
    runCatching { container.api.encryptedLinks(1) }
        .onSuccess { data ->
            writeLinks(links, data.items)
            writeTotal(total, data.total)
            writePage(page, 1)
        }
        .onFailure {
            // Keeps any list already shown, so a failed refresh does not clear what the user sees.
            writeError(error, it.message)
            // 失败时保证列表不为 null。
            if (readLinks(links) == null) writeLinks(links, emptyList())
        }
}

/** 在协程作用域中重新加载第一页。 */
private fun reloadAction(
    scope: CoroutineScope,
    container: AppContainer,
    links: MutableState<List<EncryptedLink>?>,
    total: MutableIntState,
    page: MutableIntState,
    error: MutableState<String?>,
) {
    // Lets callers that cannot suspend start a reload.
    scope.launch { reload(container, links, total, page, error) }
}

/** 滚到底部时追加下一页；已全部加载或正在加载则忽略。 */
private suspend fun loadMore(
    links: MutableState<List<EncryptedLink>?>,
    total: MutableIntState,
    loadingMore: MutableState<Boolean>,
    container: AppContainer,
    page: MutableIntState,
    error: MutableState<String?>,
) {
    val current = readLinks(links) ?: return
    // The loadingMore check keeps a second page request from starting while one is still running.
    if (current.size >= readTotal(total) || readLoadingMore(loadingMore)) return
    writeLoadingMore(loadingMore, true)
    val next = readPage(page) + 1
    runCatching {
        container.api.encryptedLinks(next)
    }.onSuccess { data ->
        // 按 id 去重。
        val shown = current.map { it.id }.toSet()
        writeLinks(links, current + data.items.filter { it.id !in shown })
        // An empty page sets the total to the loaded count. For example, 40 loaded with an empty
        // reply gives a total of 40, so shouldLoadMore stays false.
        writeTotal(total, if (data.items.isEmpty()) current.size else data.total)
        // The page only moves forward on success, so after a failure the next trigger asks for the
        // same page again.
        writePage(page, readPage(page) + 1)
    }.onFailure { writeError(error, it.message) }
    // Runs after either outcome because runCatching has already caught the error, so paging can
    // start again.
    writeLoadingMore(loadingMore, false)
}

private fun deleteAction(
    scope: CoroutineScope,
    container: AppContainer,
    link: EncryptedLink,
    links: MutableState<List<EncryptedLink>?>,
    total: MutableIntState,
    error: MutableState<String?>,
) {
    scope.launch {
        // The API call is awaited before any local change, so a failed delete leaves the list as
        // it was.
        runCatching { container.api.deleteEncryptedLink(link.linkCode) }
            .onSuccess {
                // 本地就地移除并把总数减一。
                writeLinks(links, readLinks(links)?.filter { it.id != link.id })
                // Clamped so a total of 0 stays at 0 instead of becoming -1.
                writeTotal(total, (readTotal(total) - 1).coerceAtLeast(0))
                writeError(error, null)
            }
            .onFailure { writeError(error, it.message) }
    }
}

/*
 * Shows a full-screen dialog for editing one encrypted link. Its password, remark, expiry and
 * footer settings are held as local Compose state seeded from the link and edited through
 * LinkFields. The save action runs validate first, then hands every value to saveEncryptedLink in
 * a coroutine. While a save runs, the button is disabled, and any failure message is shown by
 * ErrorDialog.
 */
@Composable
private fun EditEncryptedLinkDialog(link: EncryptedLink, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val c = LocalContainer.current; val scope = rememberCoroutineScope(); val session by c.session.state.collectAsStateWithLifecycle()
    // The password always starts empty, never with a stored value. clearPassword only has an
    // effect for protected links, because its switch is shown only then.
    var password by remember { mutableStateOf("") }; var clearPassword by remember { mutableStateOf(false) }
    var remark by remember { mutableStateOf(link.remark ?: "") }
    // A missing or already passed expiry starts one week from now
    var expires by remember { mutableStateOf(link.expireTime != null) }; var expireAt by remember { mutableLongStateOf(link.expireTime?.takeIf { it > System.currentTimeMillis() } ?: (System.currentTimeMillis() + 7 * 86_400_000L)) }
    var hideFooter by remember { mutableStateOf(link.hideFooter) }
    var saving by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    // A validation message goes to error without setting saving. Only a null result sets saving
    // before the launch, so enabled = !saving blocks repeat taps. The error and saving setters let
    // saveEncryptedLink report failures and reset the flag.
    FullScreenDialog("编辑加密链接", onDismiss, !saving, { TextButton({ val validationError = validate(password, expires, expireAt); if (validationError != null) error = validationError else { saving = true; scope.launch { saveEncryptedLink(c, link, clearPassword, password, remark, expires, expireAt, session, hideFooter, onSaved, onDismiss, { error = it }, { saving = it }) } } }, enabled = !saving) { SaveButtonLabel(saving) } }) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("文件：${link.fileName}"); SelectionContainer { EncryptedLinkUrl(link) }
        // An empty field keeps the current password on a protected link, but means free access on
        // an unprotected one.
        val passwordLabel = if (link.passwordProtected) "留空则保留当前密码" else "访问密码（至少 4 位，留空则免密访问）"
        LinkFields(passwordLabel, password, { password = it }, remark, { remark = it }, expires, { expires = it }, expireAt, { expireAt = it }, hideFooter, { hideFooter = it }, session.isVip)
        if (link.passwordProtected) Row(verticalAlignment = Alignment.CenterVertically) { Text("取消密码，改为免密访问", modifier = Modifier.weight(1f)); Switch(clearPassword, { clearPassword = it }) } }
    }
    // Dismissing the dialog sets error back to null.
    ErrorDialog(error) { error = null }
}

/*
 * Reads and writes Compose state holders that are passed in as parameters, and forwards composable
 * calls unchanged to the link dialogs, the links screen and the shared link field form. Each
 * accessor takes its holder as a parameter instead of capturing it, so the caller owns the state
 * and each getter and setter pair must be given the same holder object. The composable functions
 * add no state, remember calls or side effects of their own. They only pass their arguments
 * through in the same order.
 */
// State accessors for the edit dialog's delegated fields, and wrappers that
// re-invoke the dialogs, the screen and LinkFields on recomposition.

internal fun editDialogSession(session: State<SessionState>): SessionState {
    // When this is called during composition, reading value subscribes the calling composable, so
    // it recomposes whenever the session changes.
    return session.value
}

internal fun editPassword(password: MutableState<String>): String {
    return password.value
}

private fun setEditPassword(password: MutableState<String>, value: String) {
    password.value = value
}

internal fun editClearPassword(clearPassword: MutableState<Boolean>): Boolean {
    return clearPassword.value
}

private fun setEditClearPassword(clearPassword: MutableState<Boolean>, value: Boolean) {
    clearPassword.value = value
}

internal fun editRemark(remark: MutableState<String>): String {
    return remark.value
}

private fun setEditRemark(remark: MutableState<String>, value: String) {
    remark.value = value
}

internal fun editExpires(expires: MutableState<Boolean>): Boolean {
    return expires.value
}

private fun setEditExpires(expires: MutableState<Boolean>, value: Boolean) {
    expires.value = value
}

/**
 * MutableLongState keeps a primitive long through longValue, which avoids boxing. No check is
 * applied, so any Long, including zero or a negative value, passes through.
 */
internal fun editExpireAt(expireAt: MutableLongState): Long {
    return expireAt.longValue
}

private fun setEditExpireAt(expireAt: MutableLongState, value: Long) {
    expireAt.longValue = value
}

internal fun editHideFooter(hideFooter: MutableState<Boolean>): Boolean {
    return hideFooter.value
}

private fun setEditHideFooter(hideFooter: MutableState<Boolean>, value: Boolean) {
    hideFooter.value = value
}

internal fun editSaving(saving: MutableState<Boolean>): Boolean {
    return saving.value
}

internal fun setEditSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

/**
 * A null stored value is returned as is, and setEditError also accepts null.
 */
private fun editError(error: MutableState<String?>): String? {
    return error.value
}

internal fun setEditError(error: MutableState<String?>, value: String?) {
    error.value = value
}

@Composable
fun linkFieldsPublic(passwordHint: String, password: String, onPassword: (String) -> Unit, remark: String, onRemark: (String) -> Unit, expires: Boolean, onExpires: (Boolean) -> Unit, expireAt: Long, onExpireAt: (Long) -> Unit, hideFooter: Boolean, onHideFooter: (Boolean) -> Unit, isVip: Boolean) {
    // The arguments are positional and several share a type, so remark must stay between onPassword
    // and onRemark, and isVip must stay last. A reorder still compiles but sends values to the
    // wrong LinkFields parameter.
    linkFieldsWrapper(passwordHint, password, onPassword, remark, onRemark, expires, onExpires, expireAt, onExpireAt, hideFooter, onHideFooter, isVip)
}

@Composable
private fun createEncryptedLinkDialogWrapper(record: UploadRecord, onDismiss: () -> Unit) {
    // Both arguments pass straight through, and this wrapper never calls onDismiss itself.
    CreateEncryptedLinkDialog(record, onDismiss)
}

@Composable
private fun editEncryptedLinkDialogWrapper(link: EncryptedLink, onDismiss: () -> Unit, onSaved: () -> Unit) {
    EditEncryptedLinkDialog(link, onDismiss, onSaved)
}

@Composable
private fun encryptedLinksScreenWrapper(controller: NavController) {
    EncryptedLinksScreen(controller)
}

@Composable
private fun linkFieldsWrapper(passwordHint: String, password: String, onPassword: (String) -> Unit, remark: String, onRemark: (String) -> Unit, expires: Boolean, onExpires: (Boolean) -> Unit, expireAt: Long, onExpireAt: (Long) -> Unit, hideFooter: Boolean, onHideFooter: (Boolean) -> Unit, isVip: Boolean) {
    LinkFields(passwordHint, password, onPassword, remark, onRemark, expires, onExpires, expireAt, onExpireAt, hideFooter, onHideFooter, isVip)
}

/** 列表中的一条加密链接：文件名 / 备注、链接、访问次数与有效期，右侧菜单可复制、分享、编辑、删除。 */
@Composable
private fun LinkRow(
    link: EncryptedLink,
    context: Context,
    menuOpen: Boolean,
    onOpenMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val c = LocalContainer.current
    ListItem(
        headlineContent = { Text(link.remark ?: link.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = {
            Column {
                Text(link.url, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOf(
                        "访问 ${link.accessCount} 次",
                        if (link.passwordProtected) "密码访问" else "免密访问",
                        if (link.expired) "已过期" else link.expireTime?.let(DisplayFormat::expiry) ?: "永久有效",
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        leadingContent = {
            AsyncImage(link.thumbnailUrl, contentDescription = null, modifier = Modifier.size(44.dp), contentScale = ContentScale.Crop)
        },
        trailingContent = {
            Box {
                IconButton(onClick = onOpenMenu) { Icon(Icons.Default.MoreVert, contentDescription = "更多") }
                DropdownMenu(menuOpen, onDismissRequest = onDismissMenu) {
                    DropdownMenuItem(text = { Text("复制链接") }, onClick = { onDismissMenu(); c.toast.copy(link.url, "加密链接已复制") })
                    DropdownMenuItem(text = { Text("分享") }, onClick = { onDismissMenu(); shareText(context, link.url) })
                    DropdownMenuItem(text = { Text("编辑") }, onClick = onEdit)
                    DropdownMenuItem(text = { Text("删除", color = MaterialTheme.colorScheme.error) }, onClick = onDelete)
                }
            }
        },
    )
    HorizontalDivider()
}

/**
 * 提交编辑：留空的密码不改（除非取消密码），隐藏页脚只对会员提交；成功后提示、通知刷新并关闭，
 * 失败时把原因交给 [setError]。两种结果都会结束保存状态。
 */
private suspend fun saveEncryptedLink(
    c: AppContainer, link: EncryptedLink, clearPassword: Boolean, password: String, remark: String,
    expires: Boolean, expireAt: Long, session: SessionState, hideFooter: Boolean,
    onSaved: () -> Unit, onDismiss: () -> Unit, setError: (String?) -> Unit, setSaving: (Boolean) -> Unit,
) {
    runCatching {
        c.api.updateEncryptedLink(
            code = link.linkCode,
            password = password.takeIf { it.isNotBlank() },
            clearPassword = clearPassword,
            remark = remark.trim(),
            expireAt = if (expires) expireAt else null,
            hideFooter = if (session.isVip) hideFooter else null,
        )
    }.onSuccess { c.toast.show("已保存"); onSaved(); onDismiss() }
        .onFailure { setError(it.humanMessage("保存失败")) }
    setSaving(false)
}

@Composable
private fun SaveButtonLabel(saving: Boolean) {
    if (saving) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) else Text("保存")
}

@Composable
private fun EncryptedLinkUrl(link: EncryptedLink) {
    Text(link.url, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.primary)
}

/** 失败原因：异常自带的说明，没有时用 [fallback]。 */
private fun Throwable.humanMessage(fallback: String): String = message?.takeIf { it.isNotBlank() } ?: fallback
