/*
 * Renders the local media screen for its navigation destination and forwards the navigation
 * controller stored when this route was created.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.welrolio.lingsi.feature.tools.LocalMediaScreen

internal class LocalMediaRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LocalMediaScreen(navController)
    }
}
