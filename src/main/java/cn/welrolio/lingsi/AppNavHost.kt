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
    val container = LocalContainer.current
    val text = { name: String -> navArgument(name) { type = NavType.StringType } }

    NavHost(navController, startDestination = Routes.UPLOAD, modifier = modifier) {
        composable(Routes.LOGIN) { LoginRoute(container, navController)(this, it) }
        composable(Routes.UPLOAD) { UploadScreen(navController) }
        composable(Routes.VIP) { VipCenterComposable(navController)(this, it) }
    }
}
