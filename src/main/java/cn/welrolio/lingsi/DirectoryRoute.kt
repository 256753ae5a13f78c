/*
 * Serves DirectoryScreen as a navigation destination and gives it a share callback, so the screen
 * can navigate to the directory share route without building that route itself.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.directories.DirectoryScreen

internal class DirectoryRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // 分享回调按 navController 缓存，跳转到目录分享页
        val onShare: (String) -> Unit = remember(navController) {
            { navController.navigate(Routes.directoryShare(it)) }
        }
        // The screen gets both the controller and the callback; with the same controller,
        // recomposition passes the same lambda instance, and any string it is called with goes
        // straight into Routes.directoryShare.
        DirectoryScreen(navController, onShare)
    }
}
