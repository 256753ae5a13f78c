/*
 * Routes the directory share destination to its screen, passing the "path" navigation argument and
 * the controller given at construction.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.directories.DirectoryShareScreen

class DirectoryShareRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // When there is no arguments bundle or no "path" key, an empty string is used, so the
        // screen always gets a non-null path.
        val path = backStackEntry.arguments?.getString("path") ?: ""
        DirectoryShareScreen(path, navController)
    }
}
