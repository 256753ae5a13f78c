/*
 * Routes the batch tool destination to its screen, turning the "mode" navigation argument into a
 * flag for compress mode.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.tools.BatchToolScreen

class BatchToolRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing bundle or key gives null, which does not equal "compress", so every other
        // mode, and an absent one, passes false.
        val mode = backStackEntry.arguments?.getString("mode")
        BatchToolScreen(mode == "compress", navController)
    }
}
