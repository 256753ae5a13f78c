/*
 * Renders the image search screen when its destination is shown and forwards the navigation
 * controller given to the constructor.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.welrolio.lingsi.feature.tools.ImageSearchScreen

internal class ImageSearchRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ImageSearchScreen(navController)
    }
}
