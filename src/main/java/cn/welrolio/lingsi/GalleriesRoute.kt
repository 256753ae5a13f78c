/*
 * Routes the galleries destination to its screen and gives it a callback that opens one gallery by
 * its id.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.welrolio.lingsi.feature.galleries.GalleriesScreen

class GalleriesRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The lambda is remembered with the controller as key, so recomposition reuses it until
        // the controller changes; each call navigates to the route built by Routes.gallery(id).
        val onGallery: (String) -> Unit = remember(navController) { { id: String -> navController.navigate(Routes.gallery(id)) } }
        GalleriesScreen(navController, onGallery)
    }
}
