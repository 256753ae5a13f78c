/*
 * Presents NoticeScreen as a navigation destination, forwarding the NavHostController held since
 * construction each time invoke composes.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.notices.NoticeScreen

internal class NoticeRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The controller is the only value the screen receives, so any navigation it does runs
        // through this shared controller.
        NoticeScreen(navController)
    }
}
