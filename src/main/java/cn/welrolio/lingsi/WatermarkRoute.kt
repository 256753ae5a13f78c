/*
 * Routes the watermark destination to its screen, handing over the navigation controller held by
 * this class.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.tools.WatermarkScreen

class WatermarkRoute(
    private val navController: NavHostController,
) {
    /**
     * Neither the animation scope nor the back stack entry is passed on to the screen.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) { WatermarkScreen(navController) }
}
