/*
 * Builds the account page. It collects the session and three settings flows from LocalContainer,
 * and keeps local state for the storage and usage snapshots, the dialog flags, the pending update
 * check and the download flag. One effect reloads the profile, storage and usage whenever the
 * session generation changes, and a second effect stores each app update event. The LazyColumn
 * shows sections in a fixed order, and some appear only after login. Child sections get setter
 * lambdas rather than state, so the dialogs at the bottom of AccountScreen show whatever those
 * setters last wrote.
 */
package cn.welrolio.lingsi.feature.account

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.DataUsage
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import cn.welrolio.lingsi.LocalContainer
import cn.welrolio.lingsi.Routes
import cn.welrolio.lingsi.core.model.AppUpdateCheck
import cn.welrolio.lingsi.core.model.StorageStat
import cn.welrolio.lingsi.core.model.UploadUsage
import cn.welrolio.lingsi.core.model.formatBytes
import cn.welrolio.lingsi.core.network.storageStat
import cn.welrolio.lingsi.core.network.uploadUsage
import cn.welrolio.lingsi.core.ui.ConfirmDialog
import cn.welrolio.lingsi.core.ui.ErrorDialog
import cn.welrolio.lingsi.core.ui.LabeledRow
import kotlinx.coroutines.launch

/**
 * Callers may add their own sections through extraSections, which are placed between the storage
 * block and the account actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    nav: NavController,
    /** 额外分组，默认为空 */
    extraSections: @Composable () -> Unit = {},
) {
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values update only while the screen is visible.
    val session by c.session.state.collectAsStateWithLifecycle()
    val copyFormat by c.settings.copyFormatName.flow.collectAsStateWithLifecycle()
    val autoCopyAfterUpload by c.settings.autoCopyAfterUpload.flow
        .collectAsStateWithLifecycle()
    val randomPath by c.settings.randomPath.flow
        .collectAsStateWithLifecycle()
    // A null value here means either not loaded yet or the request failed, and storageAndUsage
    // shows the same fallback for both.
    var storage by remember { mutableStateOf<StorageStat?>(null) }
    var usage by remember { mutableStateOf<UploadUsage?>(null) }
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmDeletion by remember { mutableStateOf(false) }
    var formatMenu by remember { mutableStateOf(false) }
    // Holds a (title, message) pair for ErrorDialog. Any section can set it, and dismissing the
    // dialog resets it to null.
    var result by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Holds the latest update check until it is dismissed. The dialog below appears only when
    // updateAvailable is true and release is non-null.
    var update by remember { mutableStateOf<AppUpdateCheck?>(null) }
    var checkingUpdate by remember { mutableStateOf(false) }
    // While this is true the update dialog cannot be dismissed and both of its buttons are
    // disabled.
    var downloadingUpdate by remember { mutableStateOf(false) }

    // Keyed on generation, so the block reruns each time the session generation changes.
    // isLoggedIn is read from the session value current when the block starts.
    LaunchedEffect(session.generation) {
        // 未登录时清空存储与用量快照
        if (!session.isLoggedIn) {
            storage = null
            usage = null
            return@LaunchedEffect
        }
        // The profile refresh finishes before the storage request starts, and the two fetches
        // below also run one after the other.
        c.session.refreshProfile()
        // 按 generation 重新拉取存储与用量，失败时置空
        storage = runCatching { c.api.storageStat() }.getOrNull()
        usage = runCatching { c.api.uploadUsage() }.getOrNull()
    }
    // Keyed on Unit, so collection starts once and lasts while the screen stays in composition.
    // Every emission replaces update, and a check without an available update hides the dialog.
    LaunchedEffect(Unit) { c.appUpdateEvents.collect { update = it } }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("账号") })
        LazyColumn(Modifier.fillMaxSize()) {
            item { Spacer(Modifier.height(8.dp)) }
            item { userCard(c, session, nav) }
            // Storage and usage only make sense for a signed-in user, so the header and the block
            // are both left out when logged out.
            if (session.isLoggedIn) {
                item { sectionHeader("存储与用量") }
                item {
                    storageAndUsage(storage, usage)
                }
            }
            // All caller-supplied sections are composed inside this one lazy item.
            item { extraSections() }
            item { sectionHeader("账号管理") }
            item { accountActions(nav, session.isLoggedIn) }
            item { sectionHeader("偏好设置") }
            item {
                // The format menu's open state lives here; preferences receives both the value and
                // its setter.
                preferences(
                    c,
                    formatMenu,
                    { formatMenu = it },
                    copyFormat,
                    autoCopyAfterUpload,
                    randomPath,
                )
            }
            item { sectionHeader("关于") }
            item {
                // The about section can change the checking flag, the pending update and the
                // result dialog only through these three setters.
                aboutSection(
                    context,
                    scope,
                    c,
                    checkingUpdate,
                    { checkingUpdate = it },
                    { update = it },
                    { result = it },
                )
            }
            // These lambdas only raise the confirmation flags; the dialogs below do the actual
            // logout or deletion.
            if (session.isLoggedIn) {
                item { dangerZone({ confirmLogout = true }, { confirmDeletion = true }) }
            }
        }
    }

    // Logout runs in rememberCoroutineScope, whose jobs are cancelled when AccountScreen leaves
    // composition.
    if (confirmLogout) {
        ConfirmDialog(title = "确定退出登录？", message = null, confirmText = "退出登录", onConfirm = {
            scope.launch { performLogout(c) }
        }, onDismiss = { confirmLogout = false })
    }
    if (confirmDeletion) {
        // deleteAccount reports its outcome through setResult, which the ErrorDialog below then
        // shows.
        ConfirmDialog(
            title = "确认注销账号？",
            message = "提交后将由管理员处理账号及相关数据删除。",
            confirmText = "提交注销申请",
            onConfirm = { scope.launch { deleteAccount(c, setResult = { result = it }) } },
            onDismiss = { confirmDeletion = false },
        )
    }
    // The pair is (title, message), while ErrorDialog takes message first and title as a named
    // argument.
    result?.let {
        val (title, message) = it
        ErrorDialog(message, onDismiss = { result = null }, title = title)
    }
    update?.takeIf { it.updateAvailable && it.release != null }?.let { check ->
        val release = checkNotNull(check.release)
        AlertDialog(
            onDismissRequest = { if (!check.mandatory && !downloadingUpdate) update = null },
            title = { Text(release.title) },
            text = {
                Column {
                    Text("版本 ${release.versionName} (${release.versionCode})")
                    // Release notes that are missing or blank are left out, so the dialog then
                    // shows only the version line.
                    release.releaseNotes?.takeIf { it.isNotBlank() }?.let {
                        Text(it, modifier = Modifier.padding(top = 8.dp))
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // downloadUpdate receives setters for the downloading flag, the
                            // pending update and the result dialog.
                            downloadUpdate(
                                c,
                                release,
                                context,
                                { downloadingUpdate = it },
                                { update = it },
                                { result = it },
                            )
                        }
                    },
                    enabled = !downloadingUpdate,
                ) { Text(if (downloadingUpdate) "下载中…" else "立即更新") }
            },
            dismissButton = {
                if (!check.mandatory) {
                    // Only an optional update offers a cancel button, and it is disabled while
                    // downloading.
                    TextButton(onClick = { update = null }, enabled = !downloadingUpdate) { Text("取消") }
                }
            },
        )
    }
}

/* ---------- 分组 ---------- */

@Composable
internal fun sectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** 已用空间，有配额时带上配额与占比，例如 "1.5 MB / 1 GB（0.1%）"。 */
internal fun storageText(stat: StorageStat): String =
    formatBytes(stat.totalSize) +
        (stat.maxStorageSize?.let { " / " + formatBytes(it) } ?: "") +
        (stat.usagePercent?.let { "（%.1f%%）".format(it) } ?: "")

/** 存储与今日上传的摘要；取不到的一项显示“暂时无法获取”。 */
@Composable
private fun LazyItemScope.storageAndUsage(storage: StorageStat?, usage: UploadUsage?) {
    Column {
        // storageText appends the quota only when maxStorageSize is set, and the percentage only
        // when usagePercent is set. With neither, only the used size is shown.
        LabeledRow("已用空间", storage?.let(::storageText) ?: "暂时无法获取")
        // This row only carries the label; the upload figures come from UploadCard, which receives
        // usage even when it is null.
        LabeledRow("今日上传", "")
        UploadCard(usage)
    }
}

/** 去往各账号页面的入口；需要登录的页面只在登录后列出。 */
@Composable
private fun accountActions(nav: NavController, loggedIn: Boolean) {
    Column {
        // These destinations need an account, so they are listed only when logged in; the three
        // rows after the block always show.
        if (loggedIn) {
            NavRow("使用情况", Icons.Outlined.DataUsage) { nav.navigate(Routes.USAGE) }
            NavRow("我的图集", Icons.Outlined.PhotoLibrary) { nav.navigate(Routes.GALLERIES) }
            NavRow("目录管理", Icons.Outlined.Folder) { nav.navigate(Routes.DIRECTORIES) }
            NavRow("加密链接", Icons.Outlined.Lock) { nav.navigate(Routes.ENCRYPTED_LINKS) }
            NavRow("上传设置", Icons.Outlined.Tune) { nav.navigate(Routes.VIP_SETTINGS) }
            NavRow("API Token", Icons.Outlined.Key) { nav.navigate(Routes.API_TOKEN) }
        }
        NavRow("公告", Icons.Outlined.Campaign) { nav.navigate(Routes.NOTICES) }
        NavRow("智能客服", Icons.Outlined.SupportAgent) { nav.navigate(Routes.SUPPORT) }
        NavRow("意见反馈", Icons.Outlined.Feedback) { nav.navigate(Routes.FEEDBACK) }
    }
}

/* ---------- 行组件 ---------- */

@Composable
fun NavRow(
    title: String,
    icon: ImageVector,
    destructive: Boolean = false,
    trailing: String? = null,
    onClick: () -> Unit,
) {
    // When destructive is true, both the title and the icon switch to the error colour. The
    // trailing text slot is filled only when trailing is non-null, and the whole row is clickable.
    ListItem(
        headlineContent = {
            Text(title, color = if (destructive) MaterialTheme.colorScheme.error else Color.Unspecified)
        },
        leadingContent = {
            Icon(
                icon,
                null,
                tint = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
        },
        trailingContent = trailing?.let {
            {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * SwitchRow keeps no state of its own. Tapping the row calls onChange(!checked), and the switch
 * calls it directly, so the caller must update checked for the switch to move.
 */
@Composable
fun SwitchRow(title: String, icon: ImageVector, checked: Boolean, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        leadingContent = { Icon(icon, null) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onChange) },
        modifier = Modifier.clickable { onChange(!checked) },
    )
}
