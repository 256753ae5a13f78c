/*
 * Builds the app's top-level screen: a scaffold with a four-tab bottom bar, the navigation host
 * and a snackbar host, with dialogs for privacy consent, modal notices and device-limit warnings
 * drawn over it. Effects keyed on Unit collect flows from the container (toasts, requests to show
 * uploads, device-limit hits) and turn them into local Compose state. The startup work of update
 * check, profile refresh, config load and notice fetch waits until privacy consent is given. Both
 * bottom-bar taps and outside requests to show uploads change tabs through switchTab, so each tab
 * keeps its own saved back stack.
 */
package cn.welrolio.lingsi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import cn.welrolio.lingsi.core.model.Notice
import cn.welrolio.lingsi.core.network.notices
import cn.welrolio.lingsi.core.network.checkAppUpdate
import cn.welrolio.lingsi.core.ui.openInBrowser
import cn.welrolio.lingsi.feature.notices.NoticeModal
import kotlinx.coroutines.flow.SharedFlow

/** 向下层页面提供 AppContainer。 */
val LocalContainer = staticCompositionLocalOf<AppContainer> { error("AppContainer not provided") }

/** 底部标签：路由、标题、图标。 */
private data class Tab(val route: String, val title: String, val icon: ImageVector)

/**
 * The list order sets the order of the bottom-bar items, and an item is selected when its route
 * equals the current destination route.
 */
private val tabs = listOf(
    Tab(Routes.UPLOAD, "上传", Icons.Outlined.CloudUpload),
    Tab(Routes.FILES, "文件", Icons.Outlined.PhotoLibrary),
    Tab(Routes.TOOLS, "工具", Icons.Outlined.Construction),
    Tab(Routes.ACCOUNT, "我的", Icons.Outlined.AccountCircle),
)

/**
 * The caller supplies showUploads, which triggers a switch to the upload tab, and
 * onDeclinePrivacy, which runs when the consent dialog is refused.
 */
@Composable
fun LingsiAppRoot(
    container: AppContainer,
    showUploads: SharedFlow<Unit>,
    onDeclinePrivacy: () -> Unit,
) {
    val navController = rememberNavController()
    val backStack by navController.currentBackStackEntryAsState()
    /**
     * This is null until the nav graph has a current destination, so no tab shows as selected in
     * that state.
     */
    val route = backStack?.destination?.route
    val sessionState by container.session.state.collectAsStateWithLifecycle()
    val privacyAccepted by container.settings.privacyAccepted.flow.collectAsStateWithLifecycle()
    val uploads by container.uploads.items.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    /**
     * Only one notice is held at a time, and the NoticeModal dismiss callback clears it.
     */
    var modalNotice by remember { mutableStateOf<Notice?>(null) }

    // 将全局提示消息显示为 Snackbar。
    LaunchedEffect(Unit) {
        // showSnackbar suspends until the snackbar goes away, so this collect shows queued
        // messages one after another instead of overlapping them.
        container.toast.messages.collect { snackbar.showSnackbar(it) }
    }
    // 收到打开上传页的请求时切换到上传标签。
    LaunchedEffect(Unit) {
        // Keying on Unit starts this collector once and keeps it across recompositions.
        showUploads.collect { navController.switchTab(Routes.UPLOAD) }
    }

    // 记录上传时触发的设备数量限制提示，以弹窗显示。
    var deviceLimit by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Only the latest message is kept, so a new hit replaces the text of a dialog that is
        // already open.
        container.uploads.deviceLimitHits.collect { deviceLimit = it }
    }

    /**
     * The effect restarts when privacyAccepted changes. While it is false the effect returns at
     * once, so accepting in the dialog is what starts the startup work.
     */
    LaunchedEffect(privacyAccepted) {
        if (!privacyAccepted) return@LaunchedEffect
        // 每天最多检查一次应用更新。
        val now = System.currentTimeMillis()
        // The threshold is 24 × 60 × 60,000 = 86,400,000 ms. For example, with a last check at 0,
        // a time of 86,399,999 skips the check and 86,400,000 runs it.
        if (now - container.settings.lastAppUpdateCheck.value >= 24 * 60 * 60_000L) {
            // The timestamp is saved before the request, so a failed check still waits a full day
            // before the next try.
            container.settings.lastAppUpdateCheck.set(now)
            // A failed request becomes null and emits nothing. The result of tryEmit is ignored.
            runCatching { container.api.checkAppUpdate() }.getOrNull()
                ?.takeIf { it.updateAvailable }
                ?.let(container.appUpdateEvents::tryEmit)
        }
        container.session.refreshProfile()
        container.session.loadConfig()
        // 显示一条尚未显示过的弹窗公告，并记住其 id。
        val shownIds = container.settings.shownModalNotices.value.split(",").toSet()
        // A failed fetch counts as no notices. Only the first modal notice not yet shown is
        // picked, and any others wait for a later run.
        val modal = runCatching { container.api.notices() }.getOrElse { emptyList() }
            .firstOrNull { it.isModal && it.id !in shownIds }
        modalNotice = modal
        if (modal != null) {
            // The id is recorded when the notice is picked, not when it is dismissed. Empty
            // entries from the split are filtered out, so a stored "" plus id c is saved as "c".
            container.settings.shownModalNotices.set((shownIds + modal.id).filter(String::isNotEmpty).joinToString(","))
        }
    }

    // 会话要求登录时跳转到登录页。
    LaunchedEffect(sessionState.loginRequested) {
        // The route check stops a second login page from being pushed on top of one already shown.
        // The effect runs again only when loginRequested changes.
        if (sessionState.loginRequested && route != Routes.LOGIN) {
            navController.navigate(Routes.LOGIN)
        }
    }

    /**
     * Everything inside, including AppNavHost and the dialogs, can read LocalContainer. Reading it
     * outside this provider throws.
     */
    CompositionLocalProvider(LocalContainer provides container) {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    tabs.forEach { tab ->
                        NavigationBarItem(
                            selected = route == tab.route,
                            onClick = { navController.switchTab(tab.route) },
                            icon = {
                                // 上传标签上显示未完成或失败的任务数。
                                val count = if (tab.route == "upload") {
                                    // The count includes tasks that are unfinished and tasks that
                                    // finished with an error.
                                    uploads.count { !it.done || it.error != null }
                                } else {
                                    0
                                }
                                BadgedBox(badge = { if (count > 0) Badge { Text("$count") } }) {
                                    Icon(tab.icon, contentDescription = null)
                                }
                            },
                            label = { Text(tab.title) },
                        )
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { padding ->
            AppNavHost(
                navController = navController,
                session = container.session,
                settings = container.settings,
                uploadTasks = container.uploads,
                api = container.api,
                modifier = Modifier.padding(padding),
            )
        }

        // 尚未同意用户服务协议与隐私政策时显示，同意后才可使用。
        if (!privacyAccepted) {
            // The dialog's dismiss request does nothing, so it stays until the flag is set to true
            // or the user declines.
            PrivacyConsentDialog(
                onAccept = { container.settings.privacyAccepted.set(true) },
                onDecline = onDeclinePrivacy,
            )
        }

        modalNotice?.let { NoticeModal(it) { modalNotice = null } }

        // Confirming clears the message and goes to login, while dismissing only clears it.
        deviceLimit?.let { message ->
            AlertDialog(
                onDismissRequest = { deviceLimit = null },
                confirmButton = {
                    TextButton(onClick = {
                        deviceLimit = null
                        navController.navigate(Routes.LOGIN)
                    }) { Text("去登录") }
                },
                dismissButton = {
                    TextButton(onClick = { deviceLimit = null }) { Text("知道了") }
                },
                title = { Text("设备数量已达上限") },
                text = { Text(message) },
            )
        }
    }
}

/**
 * Pops to the start destination while saving that stack. launchSingleTop prevents a duplicate
 * entry, and restoreState brings back the target tab's saved stack. For example, leaving Files
 * with a detail page open and later returning to Files shows the detail page again.
 */
fun NavController.switchTab(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
private fun PrivacyConsentDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    // The context is captured here because the click lambdas below run outside composition and
    // cannot read LocalContext.
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = onAccept) { Text("同意") }
        },
        dismissButton = {
            TextButton(onClick = onDecline) { Text("不同意") }
        },
        title = { Text("用户服务协议与隐私政策") },
        text = {
            Column {
                // The bold span only styles text and is not clickable. The two buttons below open
                // the documents.
                Text(text = buildAnnotatedString {
                    append("欢迎使用图床小镇。我们会处理你上传的文件内容、设备标识、App 与系统版本和账号信息，用于提供图床服务和统计同时在线的设备。")
                    append("请阅读并同意")
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("《用户服务协议》和《隐私政策》") }
                    append("后开始使用。")
                })
                // 分别在浏览器中打开用户服务协议与隐私政策。
                TextButton(onClick = { openInBrowser(ctx, "https://legal.example/terms.html") }) { Text("《用户服务协议》") }
                TextButton(onClick = { openInBrowser(ctx, "https://legal.example/privacy.html") }) { Text("《隐私政策》") }
            }
        },
    )
}
