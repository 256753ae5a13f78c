/*
 * Routes the gallery editor destination to its screen, passing the "id" navigation argument and
 * the controller given at construction.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.galleries.GalleryEditorScreen

class GalleryEditorRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // When there is no arguments bundle or no "id" key, an empty string is used, so the screen
        // always gets a non-null id.
        val id = backStackEntry.arguments?.getString("id") ?: ""
        GalleryEditorScreen(id, navController)
    }
}
