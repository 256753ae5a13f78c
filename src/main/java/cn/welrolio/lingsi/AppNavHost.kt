/*
 * Builds the app's navigation graph, which opens on the upload screen. Most routes are served by
 * constructing a destination class with the nav controller and immediately invoking it with the
 * composable's animation scope and back stack entry. The login destination is the only one that
 * also gets the container, and the upload destination calls its screen directly. Routes that carry
 * a path value declare it as a string navigation argument, so the value reaches the destination
 * through the back stack entry.
 */
package cn.welrolio.lingsi

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import cn.welrolio.lingsi.core.network.ApiClient
import cn.welrolio.lingsi.core.storage.AppSettings
import cn.welrolio.lingsi.feature.upload.UploadQueue
import cn.welrolio.lingsi.feature.upload.UploadScreen
import cn.welrolio.lingsi.session.SessionStore

/** 导航图：每条 [Routes] 路由由包根下对应的目标类承载；页面从 [LocalContainer] 取依赖。 */
@Composable
fun AppNavHost(
    navController: NavHostController,
    session: SessionStore,
    settings: AppSettings,
    uploadTasks: UploadQueue,
    api: ApiClient,
    modifier: Modifier = Modifier,
) {
    // Read once per composition of the host. In this graph only LoginRoute receives it.
    val container = LocalContainer.current
    // Shared helper for string-typed arguments. It is used for the names id, record, path and mode
    // below.
    val stringArg = { name: String -> navArgument(name) { type = NavType.StringType } }

    // Because UPLOAD is the start destination, the login screen appears only when something
    // navigates to Routes.LOGIN.
    NavHost(navController, startDestination = Routes.UPLOAD, modifier = modifier) {
        // A fresh route object is created each time this content lambda runs. That is cheap
        // because it only holds references.
        composable(Routes.LOGIN) { LoginRoute(container, navController)(this, it) }
        // This destination has no route class; the screen composable is called directly and
        // ignores scope and entry.
        composable(Routes.UPLOAD) { UploadScreen(navController) }
        composable(Routes.GALLERIES) { GalleriesRoute(navController)(this, it) }
        // Declaring id as a StringType argument puts its value into the entry's arguments bundle,
        // which is passed on as it.
        composable(Routes.GALLERY, listOf(stringArg("id"))) { GalleryEditorRoute(navController)(this, it) }
        composable(Routes.DIRECTORIES) { DirectoryRoute(navController)(this, it) }
        composable(Routes.FILES) { FilesRoute(navController)(this, it) }
        composable(Routes.DETAIL, listOf(stringArg("record"))) { FileDetailRoute(navController)(this, it) }
        composable(Routes.CATEGORIES) { ImageCategoriesRoute(navController)(this, it) }
        // DirectoryRoute's share callback navigates here through Routes.directoryShare, filling
        // the path argument.
        composable(Routes.DIRECTORY_SHARE, listOf(stringArg("path"))) { DirectoryShareRoute(navController)(this, it) }
        composable(Routes.SHORT_STATS, listOf(stringArg("id"))) { ShortLinkStatsRoute(navController)(this, it) }
        composable(Routes.TOOLS) { ToolsRoute(navController)(this, it) }
        composable(Routes.BATCH_TOOL, listOf(stringArg("mode"))) { BatchToolRoute(navController)(this, it) }
        composable(Routes.NOTICES) { NoticeRoute(navController)(this, it) }
        composable(Routes.FEEDBACK) { FeedbackRoute(navController)(this, it) }
        composable(Routes.SUPPORT) { SupportRoute(navController)(this, it) }
        composable(Routes.AI) { AiConversationsRoute(navController)(this, it) }
        composable(Routes.AI_CHAT, listOf(stringArg("id"))) { AiChatRoute(navController)(this, it) }
        composable(Routes.USAGE) { UsageRoute(navController)(this, it) }
        composable(Routes.VIP) { VipCenterRoute(navController)(this, it) }
        // The VIP_SETTINGS route is hosted by AccountSettingsRoute, which shows
        // AccountSettingsScreen.
        composable(Routes.VIP_SETTINGS) { AccountSettingsRoute(navController)(this, it) }
        composable(Routes.API_TOKEN) { ApiTokenRoute(navController)(this, it) }
        composable(Routes.WATERMARK) { WatermarkRoute(navController)(this, it) }
        composable(Routes.VIDEO_GIF) { VideoToGifRoute(navController)(this, it) }
        composable(Routes.LOCAL_MEDIA) { LocalMediaRoute(navController)(this, it) }
        composable(Routes.IMAGE_SEARCH) { ImageSearchRoute(navController)(this, it) }
        composable(Routes.ACCOUNT) { AccountRoute(navController)(this, it) }
        composable(Routes.ENCRYPTED_LINKS) { EncryptedLinksRoute(navController)(this, it) }
    }
}
