/*
 * Connects a navigation destination to the image categories screen, passing it the navigation
 * controller supplied when this route was constructed.
 */
package cn.welrolio.lingsi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.welrolio.lingsi.feature.tools.ImageCategoriesScreen

internal class ImageCategoriesRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ImageCategoriesScreen(navController)
    }
}
